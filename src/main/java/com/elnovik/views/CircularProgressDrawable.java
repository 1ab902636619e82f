/*
 * Draws a ring around an image of known size: a track color covers the part not yet done, and a
 * three-color sweep gradient covers the progress, which starts at the top and runs clockwise. The
 * intrinsic size is the image size plus two stroke widths and two paddings.
 * setWrappedImageDimensions should run before setBounds, because setBounds recomputes the arc
 * rectangle and the size from the stored image dimensions.
 */
package com.elnovik.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;

public class CircularProgressDrawable extends Drawable {

    int strokeWidth;
    int innerPadding;
    private int wrappedImageWidth;
    private int wrappedImageHeight;

    private int width;
    private int height;
    Paint defaultPaint = new Paint();
    Paint progressPaint = new Paint();
    RectF rect = new RectF();

    /**
     * Stored in degrees, but the constructor and setProgress take a fraction and scale it, e.g.
     * 0.25 becomes 90.
     */
    float progress; // value in degrees <0,360>

    public CircularProgressDrawable(Context ctx, float progressValue) {
        Resources resources = ctx.getResources();
        // dp converted to pixels and truncated to an int, e.g. 16 px at density 2.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.getDisplayMetrics()); // 8dp
        innerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.getDisplayMetrics()); // 4dp
        this.defaultPaint = new Paint();
        defaultPaint.setStyle(Paint.Style.STROKE);
        defaultPaint.setAntiAlias(true);
        defaultPaint.setStrokeWidth(strokeWidth);
        defaultPaint.setStrokeCap(Paint.Cap.ROUND);
        defaultPaint.setColor(Color.parseColor("#C9C9CA"));

        this.progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(strokeWidth);
        // Flat ends on the progress arc, while the track uses round caps.
        progressPaint.setStrokeCap(Paint.Cap.BUTT);


        this.progress = progressValue * 360;
    }

    public CircularProgressDrawable(Context ctx) {
        this(ctx, 0);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }


    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Example: a 100x100 image with a 16 px stroke and 8 px padding gives 100 + 32 + 16 = 148.
        width = wrappedImageWidth + strokeWidth * 2 + innerPadding * 2;
        height = wrappedImageHeight + strokeWidth * 2 + innerPadding * 2;
        Rect outRect = new Rect(0, 0, width, height);
        Rect strokeRect = new Rect(outRect);
        // The rectangle is centered in one of identical size, so strokeRect stays at (0, 0, width,
        // height), placed from the origin and not from the bounds' left and top.
        Gravity.apply(Gravity.CENTER, width, height, outRect, 0, 0, strokeRect);
        // Inset by half the stroke so the thick stroke, which is centered on the path, stays
        // inside: for 148 with stroke 16 the path spans 8 to 140.
        strokeRect.right -= strokeWidth / 2;
        strokeRect.top += strokeWidth / 2;
        strokeRect.bottom -= strokeWidth / 2;
        strokeRect.left += strokeWidth / 2;
        this.rect.set(strokeRect);
        int[] colors = new int[]{Color.parseColor("#ff2a00"), Color.parseColor("#f4cf08"), Color.parseColor("#2fbc7b")};
        float[] positions = new float[]{0.0f, 0.5f, 1.0f};
        // The gradient is centered at half the bounds size, and its colors run 0 to 0.5 to 1
        // around the full circle.
        SweepGradient sweepGradient = new SweepGradient((right - left) / 2, (bottom - top) / 2, colors, positions);
        progressPaint.setShader(sweepGradient);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // Rotating -90 degrees about the center moves angle 0 from the right side to the top, for
        // both the arcs and the gradient.
        canvas.rotate(-90, getBounds().centerX(), getBounds().centerY());
        // The track fills the rest of the circle, e.g. at 90 degrees it starts at 90 and sweeps
        // 270.
        canvas.drawArc(this.rect, progress, 360 - progress, false, this.defaultPaint);
        // The progress arc is drawn second, from 0 up to progress.
        canvas.drawArc(this.rect, 0, progress, false, this.progressPaint);
        canvas.restore();
    }

    public void setProgress(float progress) {
        // Same fraction-to-degrees scaling as the constructor; invalidateSelf asks the host to
        // redraw.
        this.progress = progress * 360;
        invalidateSelf();
    }

    @Override
    public boolean setState(int[] stateSet) {
        return super.setState(stateSet);
    }

    /**
     * Lets this drawable know the dimensions of the image it is wrapping.
     */
    public void setWrappedImageDimensions(int wrappedImageWidth, int wrappedImageHeight) {
        this.wrappedImageWidth = wrappedImageWidth;
        this.wrappedImageHeight = wrappedImageHeight;
        // Same formula as setBounds, so the intrinsic size is right before any bounds are set.
        this.width = wrappedImageWidth + strokeWidth * 2 + innerPadding * 2;
        this.height = wrappedImageHeight + strokeWidth * 2 + innerPadding * 2;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.height;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.width;
    }
}
