/*
 * onDraw runs ImageView's own drawing on a private canvas every frame, so padding, scale type and
 * image changes still apply, and then fills a circle centred in the view through a shader over
 * that bitmap.
 */
package com.valnerex.www.mjaclock.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn as a circle. The image is first drawn as usual into a bitmap of the view's
 * size, so any drawable and scale type work, and that bitmap then fills the circle.
 */
public class RoundImageView extends ImageView {
    private Bitmap mBmp = null;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void SetUrlImg(int resId) {
        setImageResource(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Without an image or before layout nothing is drawn, since a bitmap of zero size cannot
        // be created.
        if (getDrawable() == null || w == 0 || h == 0)
            return;
        // The bitmap is kept while the size stays the same.
        if (mBmp == null || mBmp.getWidth() != w || mBmp.getHeight() != h) {
            mBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The shader wraps this bitmap, so it is replaced together with it; CLAMP never shows
            // because the circle lies inside the bitmap.
            mPaint.setShader(new BitmapShader(mBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        // Cleared each frame, so transparent parts of the image don't keep pixels from the
        // previous frame.
        mBmp.eraseColor(Color.TRANSPARENT);
        super.onDraw(new Canvas(mBmp));
        // The radius is half the shorter side: a 200x120 view gets a circle of radius 60 centred
        // at (100, 60).
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, mPaint);
    }
}
