/*
 * A LinearLayout that inflates a close label and lets the user drag itself up and down. Each move
 * shifts the view by the finger offset and swaps the label's background once the finger passes a
 * threshold line. On release above that line the finish listener fires; otherwise the top margin
 * is reset and the normal background returns. The threshold is computed once, on the first touch,
 * as the view's screen top minus 300 px. A Scroller with computeScroll offers a separate, animated
 * content scroll driven from the gesture listener.
 */
package com.valnerex.www.mjaclock.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.valnerex.www.mjaclock.R;

public class PagerLayout extends LinearLayout {
    Context mContext = null;
    TextView mtv_close = null;

    private Scroller mScroller = null;
    private GestureDetector mGestureDetector = null;
    /**
     * Local y at ACTION_DOWN; every ACTION_MOVE measures its offset from this value.
     */
    float mDownY = 0;
    /**
     * Threshold in screen coordinates; -1 marks it as not yet computed.
     */
    int iTopDis = -1;
    GradientDrawable mGDNor;
    GradientDrawable mGDFire;

    public PagerLayout(Context context) {
        super(context);
        initInternal(context);
    }

    public PagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInternal(context);
    }

    public PagerLayout(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        initInternal(context);
    }

    public interface OnFinishListener {
        void OnFinished();
    }

    OnFinishListener mOnFinishListener;

    public void setOnFinishListener(OnFinishListener listener) {
        this.mOnFinishListener=listener;
    }

    /**
     * Shared by all three constructors, so every instance is set up the same way.
     */
    private void initInternal(Context context) {
        mContext = context;

        mScroller = new Scroller(mContext);
        mGestureDetector = new GestureDetector(mContext, new GestureListenerImpl());

        // Inflating with this as root attaches the layout and returns this, so findViewById
        // searches the new content.
        mtv_close = (TextView) inflate(context, R.layout.view_paperlayout, this)
                .findViewById(R.id.tv_close);

        //背景
        mGDNor = new GradientDrawable();
        mGDNor.setColor(ContextCompat.getColor(mContext, R.color.colorRingBgNor));
        // Both drawables use a 60 px corner radius.
        mGDNor.setCornerRadius(60);
        mtv_close.setBackground(mGDNor);

        // Not applied here; onTouchEvent switches to it while the finger is above the threshold.
        mGDFire = new GradientDrawable();
        mGDFire.setColor(ContextCompat.getColor(mContext, R.color.colorRingBgFire));
        mGDFire.setCornerRadius(60);
    }

    public void SetText(String str) {
        mtv_close.setText(str);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Computed lazily because the screen location is only known after layout. For example, a
        // view whose top is at screen y 1500 gets a threshold of 1200.
        if (iTopDis == -1) {
            int[] position = new int[2];
            this.getLocationOnScreen(position);
            iTopDis = position[1] - 300;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true claims the gesture, so the later MOVE and UP events are delivered
                // here.
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // A larger raw y means the finger is released below the line, so the view springs
                // back rather than closing.
                if (event.getRawY() > iTopDis) {    //弹回去
                    // Setting the top margin to 0 and reapplying the params triggers a relayout,
                    // which discards the offsets that toY applied through layout().
                    resetPos(0, 0);
                    mtv_close.setBackground(mGDNor);
                } else {         //关闭
                    mOnFinishListener.OnFinished();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // getY is relative to the view, which itself moves. Press at local y 100 and move
                // 10 px up: dy is -10, and the view moves up 10. Move 10 more: local y is again
                // 90, so dy is -10 again, and the view keeps following the finger.
                int dy = (int) (y - mDownY);
                if (event.getRawY() < iTopDis) {
                    mtv_close.setBackground(mGDFire);
                } else {
                    mtv_close.setBackground(mGDNor);
                }
                toY(dy);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void resetPos(int x, int y) {
        LinearLayout.LayoutParams LP = (LayoutParams) this.getLayoutParams();
        LP.topMargin = y;
        this.setLayoutParams(LP);
    }

    private void toY(int dy) {
        // layout() moves the view's bounds directly without touching its LayoutParams, so the next
        // layout pass puts it back.
        this.layout(getLeft() + 0, getTop() + dy, getRight() + 0, getBottom() + dy);
    }

    class GestureListenerImpl implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Halves the scroll distance: distanceY 10.5 gives (10.0 / 2.0), which is 5 px.
            beginScroll(0, (int) ((distanceY - 0.5) / 2.0));
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

    }

    /**
     * 重写computeScroll()方法
     */
    @Override
    public void computeScroll() {
        //判断Scroller是否执行完毕：
        if (mScroller.computeScrollOffset()) {
            // scrollTo moves the content inside the view, not the view itself.
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            ///通知View重绘-invalidate()->onDraw()->computeScroll()
            postInvalidate();
        }
        super.computeScroll();
    }

    private void prepareScroll(int x, int y) {
        // Converts a target position into a delta from where the previous scroll ends.
        int dx = x - mScroller.getFinalX();
        int dy = y - mScroller.getFinalY();
        beginScroll(dx, dy);
    }

    private void beginScroll(int dx, int dy) {
        // Starting from the previous scroll's final position lets successive scrolls add up
        // instead of jumping back.
        mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx, dy);
        invalidate();//此函数执行后，会再调用computeScroll()
    }
}
