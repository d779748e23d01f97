/*
 * Turns a downward drag into a taller header: onInterceptTouchEvent decides when a drag begins,
 * onTouchEvent passes each move to pullEvent, which sets the header container's height, and on
 * release ScalingRunnable animates that height back to mHeaderHeight. Subclasses supply the
 * scrolling view, build the header and report when the scroll is at its top. The constructor calls
 * createRootView and then initHeader, so both run before any subclass field initializer or
 * constructor body. mIsBeingDragged is the state both touch methods share, and mHeaderHeight is
 * measured at the first layout unless a subclass sets it.
 */
package com.valnerex.www.mjaclock.UI.PullToZoom;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.valnerex.www.mjaclock.R;

/**
 * A scrolling view (mRootView) whose header holds a zoom view. Dragging down while the scrolling
 * view is at its top makes the header taller by half the drag, and on release the header shrinks
 * back to its size. Modelled on the Apache-2.0 PullZoomView library (com.ecloud.pulltozoomview).
 */
public abstract class PullToZoomBase<T extends View> extends LinearLayout {
    /**
     * Divides the finger's travel, so a drag of 100 px past the down point gives a scroll value of
     * -50 in pullEvent.
     */
    private static final float FRICTION = 2.0f;

    protected T mRootView;
    protected View mHeaderView;
    protected View mZoomView;
    protected boolean isParallax = true;
    /**
     * The header height when not pulled, in px.
     */
    protected int mHeaderHeight = 0;

    /**
     * Minimum downward travel in px before a move counts as a pull, taken from the platform's
     * scaled touch slop.
     */
    private int mTouchSlop;
    /**
     * Becomes true only in onInterceptTouchEvent, once a move passes the slop, and is cleared by
     * up or cancel in either touch method.
     */
    private boolean mIsBeingDragged = false;
    private float mLastMotionY;
    private float mLastMotionX;
    /**
     * Stays at the down position while the last-motion fields move, so the pull amount is measured
     * from where the finger first touched, slop included.
     */
    private float mInitialMotionY;
    private OnPullZoomListener onPullZoomListener;
    /**
     * A single instance is reused; abortAnimation stops a running shrink as soon as a new pull
     * moves the header.
     */
    private ScalingRunnable mScalingRunnable = new ScalingRunnable();

    public interface OnPullZoomListener {
        /**
         * newScrollValue is in px, 0 or negative while pulling down.
         */
        void onPullZooming(int newScrollValue);

        void onPullZoomEnd();
    }

    public PullToZoomBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // These two abstract calls run inside this constructor, before the subclass constructor
        // body, so their implementations must not rely on subclass field initializers.
        mRootView = createRootView(context, attrs);
        if (attrs != null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToZoomView);
            int zoomViewResId = a.getResourceId(R.styleable.PullToZoomView_zoomView, 0);
            // A zero id means the attribute is absent; the view then stays null, and initHeader
            // has to allow for that.
            if (zoomViewResId > 0)
                mZoomView = inflater.inflate(zoomViewResId, null, false);
            int headerViewResId = a.getResourceId(R.styleable.PullToZoomView_headerView, 0);
            if (headerViewResId > 0)
                mHeaderView = inflater.inflate(headerViewResId, null, false);
            isParallax = a.getBoolean(R.styleable.PullToZoomView_isHeaderParallax, true);
            a.recycle();
        }
        initHeader();
        addView(mRootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setOnPullZoomListener(OnPullZoomListener onPullZoomListener) {
        this.onPullZoomListener = onPullZoomListener;
    }

    public T getPullRootView() {
        return mRootView;
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public View getZoomView() {
        return mZoomView;
    }

    protected abstract T createRootView(Context context, AttributeSet attrs);

    /**
     * Builds the header from mZoomView and mHeaderView, which may still be null.
     */
    protected abstract void initHeader();

    /**
     * The view whose height grows while pulling.
     */
    protected abstract View getHeaderContainer();

    protected abstract boolean isReadyForPullStart();

    /**
     * Called when the header is back to its size after a pull.
     */
    protected void onZoomFinished() {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Set once, by the first layout with a non-zero header height; later layouts, including
        // those during a pull when the header is taller, leave it alone, so the rest height is
        // never replaced by a pulled height.
        if (mHeaderHeight == 0 && getHeaderContainer() != null)
            mHeaderHeight = getHeaderContainer().getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Masking drops the pointer-index bits, so multi-touch variants of down and up compare as
        // their base action.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        // Once a drag has started, every later event of the gesture is taken without testing
        // again.
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged)
            return true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A down is never intercepted; it only records the start point that following
                // moves are measured against.
                if (isReadyForPullStart()) {
                    mLastMotionY = mInitialMotionY = event.getY();
                    mLastMotionX = event.getX();
                    mIsBeingDragged = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isReadyForPullStart()) {
                    float y = event.getY();
                    float x = event.getX();
                    float diff = y - mLastMotionY;
                    // Only a mostly vertical drag downwards starts a pull.
                    if (diff > mTouchSlop && diff > Math.abs(x - mLastMotionX)) {
                        // Until a pull starts, the last point is not updated, so diff is measured
                        // from the down point and a slow drag still adds up. With a slop of 16 px,
                        // a move from y=100 to y=120 with an x change of 5 starts a pull; a move
                        // to y=110, or one with an x change of 30, does not.
                        mLastMotionY = y;
                        mLastMotionX = x;
                        mIsBeingDragged = true;
                    }
                }
                break;
        }
        // Returning true takes the rest of the gesture away from the list and sends it to
        // onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down keeps the later events of the gesture coming to this method.
                if (isReadyForPullStart()) {
                    mLastMotionY = mInitialMotionY = event.getY();
                    mLastMotionX = event.getX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a drag that onInterceptTouchEvent has started resizes the header.
                if (mIsBeingDragged) {
                    mLastMotionY = event.getY();
                    mLastMotionX = event.getX();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // The shrink takes 200 ms from the current height; the listener hears
                    // onPullZoomEnd at release, before the animation finishes.
                    mScalingRunnable.startAnimation(200L);
                    if (onPullZoomListener != null)
                        onPullZoomListener.onPullZoomEnd();
                    return true;
                }
                break;
        }
        return false;
    }

    private void pullEvent() {
        // Down at y=300 and now at y=500 gives min(-200, 0) = -200, halved to -100, so the header
        // becomes mHeaderHeight + 100. A finger above the down point gives 0, never a positive
        // value, so a pull never makes the header shorter than its rest height.
        int newScrollValue = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
        pullHeaderToZoom(newScrollValue);
        if (onPullZoomListener != null)
            onPullZoomListener.onPullZooming(newScrollValue);
    }

    private void pullHeaderToZoom(int newScrollValue) {
        // A new pull stops a running shrink, so the two don't both set the height.
        mScalingRunnable.abortAnimation();
        setHeaderHeight(Math.abs(newScrollValue) + mHeaderHeight);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = getHeaderContainer().getLayoutParams();
        lp.height = height;
        getHeaderContainer().setLayoutParams(lp);
    }

    /**
     * Shrinks the header from its pulled height back to mHeaderHeight.
     */
    private class ScalingRunnable implements Runnable {
        /**
         * Makes the shrink fast at first and slow near the end.
         */
        private DecelerateInterpolator mInterpolator = new DecelerateInterpolator();
        private long mDuration;
        /**
         * True while idle; run checks it first, so an aborted animation's pending post does
         * nothing.
         */
        private boolean mIsFinished = true;
        private int mStartHeight;
        private long mStartTime;

        public void abortAnimation() {
            mIsFinished = true;
        }

        public void startAnimation(long duration) {
            mStartTime = SystemClock.uptimeMillis();
            mDuration = duration;
            // Starts from the current laid-out height, which the last pull move has set.
            mStartHeight = getHeaderContainer().getHeight();
            mIsFinished = false;
            // Each run posts itself again, so the height is updated once per turn of the view's
            // message queue until the time is up.
            post(this);
        }

        @Override
        public void run() {
            if (mIsFinished)
                return;
            // f is the elapsed fraction. At 100 ms of 200, f is 0.5 and the decelerate curve gives
            // 0.75, so going from 400 to a rest height of 300 the header is 400 - 75 = 325.
            float f = (SystemClock.uptimeMillis() - mStartTime) / (float) mDuration;
            if (f < 1.0f) {
                float k = mInterpolator.getInterpolation(f);
                setHeaderHeight(mStartHeight - (int) ((mStartHeight - mHeaderHeight) * k));
                post(this);
            } else {
                // The last step sets exactly mHeaderHeight, because the interpolated steps may
                // stop short of it, and then notifies the subclass.
                mIsFinished = true;
                setHeaderHeight(mHeaderHeight);
                onZoomFinished();
            }
        }
    }
}
