/*
 * Uses an ExpandableListView as the pulled view; its first header row is the FrameLayout built in
 * initHeader, and the base class changes that row's height during a pull. As the list scrolls,
 * onScroll shifts the header's content for a parallax effect and calls the OnPullScrollListener.
 * The same listener is also called when a pull's shrink animation ends, so one callback covers
 * both list scrolling and header resizing.
 */
package com.valnerex.www.mjaclock.UI.PullToZoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

/**
 * An ExpandableListView whose first header, mHeaderContainer, holds the zoom view with the header
 * view on top. Both views come from the layout attributes headerView and zoomView.
 */
public class PullToZoomExpandListViewEx extends PullToZoomBase<ExpandableListView> implements AbsListView.OnScrollListener {
    // Set by initHeader while the base constructor runs, so it must have no initializer here.
    public FrameLayout mHeaderContainer;
    private OnPullScrollListener mOnPullScrollListener;

    public interface OnPullScrollListener {
        void OnPullScroll();
    }

    public PullToZoomExpandListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This makes the list's scroll listener this view; setting another directly on the list
        // would replace it and stop the parallax and the scroll callback.
        mRootView.setOnScrollListener(this);
    }

    public void setOnPullScrollListener(OnPullScrollListener l) {
        mOnPullScrollListener = l;
    }

    @Override
    protected ExpandableListView createRootView(Context context, AttributeSet attrs) {
        ExpandableListView lv = new ExpandableListView(context, attrs);
        // Keeps this view's own id unique in the layout.
        lv.setId(android.R.id.list);
        return lv;
    }

    @Override
    protected void initHeader() {
        mHeaderContainer = new FrameLayout(getContext());
        if (mZoomView != null)
            mHeaderContainer.addView(mZoomView);
        if (mHeaderView != null)
            mHeaderContainer.addView(mHeaderView);
        // As the first header, the container is list position 0, which isReadyForPullStart relies
        // on.
        mRootView.addHeaderView(mHeaderContainer);
    }

    @Override
    protected View getHeaderContainer() {
        return mHeaderContainer;
    }

    public void setHeaderViewSize(int width, int height) {
        ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
        // Before the container has been attached to the list it has no params, so new ones of the
        // type the list uses for its rows are made.
        if (lp == null)
            lp = new AbsListView.LayoutParams(width, height);
        lp.width = width;
        lp.height = height;
        mHeaderContainer.setLayoutParams(lp);
        // With mHeaderHeight set here to a non-zero height, onLayout won't measure it, so this
        // height becomes the rest height that pulls start from and shrink back to.
        mHeaderHeight = height;
    }

    /**
     * Ready when the header row is the first row and its top is visible.
     */
    @Override
    protected boolean isReadyForPullStart() {
        if (mRootView.getFirstVisiblePosition() != 0)
            return false;
        View first = mRootView.getChildAt(0);
        // A list with no child yet counts as ready; otherwise the header's top must not be above
        // the list's top edge.
        return first == null || first.getTop() >= 0;
    }

    @Override
    protected void onZoomFinished() {
        // The list itself does not scroll while the header shrinks back, so the listener is also
        // told here.
        if (mOnPullScrollListener != null)
            mOnPullScrollListener.OnPullScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mZoomView != null && isParallax) {
            // Moves the header's content down at part of the scroll speed while it scrolls away.
            float f = mHeaderHeight - mHeaderContainer.getBottom();
            // f is how far the header's bottom is above its rest height. With a rest height of 600
            // and a bottom at 400, f is 200 and the content scrolls to -130. When the header is
            // fully shown, pulled taller or scrolled away, the reset branch clears any leftover
            // offset.
            if (f > 0 && f < mHeaderHeight)
                mHeaderContainer.scrollTo(0, -(int) (0.65 * f));
            else if (mHeaderContainer.getScrollY() != 0)
                mHeaderContainer.scrollTo(0, 0);
        }
        if (mOnPullScrollListener != null)
            mOnPullScrollListener.OnPullScroll();
    }
}
