/*
 * Puts a vertical LinearLayout inside a ScrollView, with the header FrameLayout as its first child
 * and at most one content view after it. The base class grows the header only while the ScrollView
 * is at its top. setHeaderView and setZoomView rebuild the header's children, and
 * setHeaderViewSize sets the rest height that the shrink animation returns to.
 */
package com.valnerex.www.mjaclock.UI.PullToZoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A ScrollView holding a header (the zoom view with the header view on top) followed by the
 * content view. The three views are set from code.
 */
public class PullToZoomScrollViewEx extends PullToZoomBase<ScrollView> {
    // Both are set by initHeader while the base constructor runs, so they have no initializer.
    private FrameLayout mHeaderContainer;
    private LinearLayout mRootContainer;
    private View mContentView;

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRootView(Context context, AttributeSet attrs) {
        ScrollView scrollView = new ScrollView(context, attrs);
        // Keeps this view's own id unique in the layout.
        scrollView.setId(View.NO_ID);
        return scrollView;
    }

    @Override
    protected void initHeader() {
        mRootContainer = new LinearLayout(getContext());
        mRootContainer.setOrientation(LinearLayout.VERTICAL);
        mHeaderContainer = new FrameLayout(getContext());
        // Places any views given by layout attributes; the setters call this again later.
        updateHeaderView();
        mRootContainer.addView(mHeaderContainer);
        mRootView.addView(mRootContainer);
    }

    @Override
    protected View getHeaderContainer() {
        return mHeaderContainer;
    }

    private void updateHeaderView() {
        // Clearing first lets a replaced view leave the header, and adding the zoom view first
        // keeps the header view drawn on top of it.
        mHeaderContainer.removeAllViews();
        if (mZoomView != null)
            mHeaderContainer.addView(mZoomView);
        if (mHeaderView != null)
            mHeaderContainer.addView(mHeaderView);
    }

    public void setHeaderView(View headerView) {
        // Null is ignored, so these setters can replace a view but never remove one.
        if (headerView != null) {
            mHeaderView = headerView;
            updateHeaderView();
        }
    }

    public void setZoomView(View zoomView) {
        if (zoomView != null) {
            mZoomView = zoomView;
            updateHeaderView();
        }
    }

    public void setScrollContentView(View contentView) {
        if (contentView != null) {
            // The previous content view is taken out, so only one view ever follows the header.
            if (mContentView != null)
                mRootContainer.removeView(mContentView);
            mContentView = contentView;
            mRootContainer.addView(mContentView);
        }
    }

    public void setHeaderViewSize(int width, int height) {
        ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
        lp.width = width;
        lp.height = height;
        mHeaderContainer.setLayoutParams(lp);
        // Also fixes the rest height, so onLayout no longer measures it and pulls start from this
        // value.
        mHeaderHeight = height;
    }

    @Override
    protected boolean isReadyForPullStart() {
        // Any scroll offset at all disables the pull.
        return mRootView.getScrollY() == 0;
    }
}
