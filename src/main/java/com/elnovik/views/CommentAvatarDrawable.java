/*
 * Combines a user avatar with a small app-icon badge at its lower right. The intrinsic size starts
 * as the avatar's own and is replaced by the bounds size once setBounds runs. setBounds places the
 * avatar in the top-left 80% and the badge in the lower-right part, and draw paints the avatar
 * first, then the badge's outline and fill, then the icon.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;

public class CommentAvatarDrawable extends Drawable {

    private Drawable userAvatarDrawable;
    private Drawable appIconDrawable;
    private int appIconBackgroundColor;
    private final int appIconStrokeColor;
    private final int appIconEndMargin;
    private Paint appIconBackgroundPaint;
    private RectF tempRect;
    private int intrinsicWidth;
    private int intrinsicHeight;

    /**
     * userAvatarDrawable must be non-null, because its intrinsic size is read right away;
     * appIconDrawable may be null, and then no badge is drawn.
     */
    public CommentAvatarDrawable(Context context, Drawable userAvatarDrawable, Drawable appIconDrawable, int appIconBackgroundColor) {
        this.userAvatarDrawable = userAvatarDrawable;
        this.appIconDrawable = appIconDrawable;
        this.appIconBackgroundColor = appIconBackgroundColor;
        appIconStrokeColor = context.getResources().getColor(R.color.default_bg);
        this.intrinsicWidth = userAvatarDrawable.getIntrinsicWidth();
        this.intrinsicHeight = userAvatarDrawable.getIntrinsicHeight();
        // This one margin serves as the badge inset, the corner radius and the outline stroke
        // width.
        appIconEndMargin = CommonUtilities.getSizeInDp(context, 2); // 2dp
        tempRect = new RectF();
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // From here on, the intrinsic size reports the last bounds given, not the avatar's size.
        this.intrinsicWidth = right - left;
        this.intrinsicHeight = bottom - top;
        // user profile icon
        this.userAvatarDrawable.setBounds(0, 0, (int) (intrinsicWidth * 0.8d), (int) (intrinsicHeight * 0.8d));
        if (appIconDrawable != null) {
            // Example with 100x100 bounds and a 4 px margin: the badge spans left 46, top 50,
            // right 92, bottom 96, with coordinates from the origin.
            this.appIconDrawable.setBounds((int) (intrinsicWidth * 0.5d) - appIconEndMargin, (int) (intrinsicHeight * 0.5d), intrinsicWidth - appIconEndMargin * 2, intrinsicHeight - appIconEndMargin);
        }
        // The paint is created here, so draw needs setBounds to have run first whenever an app
        // icon is present.
        appIconBackgroundPaint = new Paint();
        appIconBackgroundPaint.setColor(appIconBackgroundColor);
        appIconBackgroundPaint.setStrokeWidth(appIconEndMargin);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (null != userAvatarDrawable) {
            userAvatarDrawable.draw(canvas);
        }
        if (appIconDrawable != null) {
            // The first pass strokes a rounded outline around the badge in the default_bg color.
            appIconBackgroundPaint.setStyle(Paint.Style.STROKE);
            appIconBackgroundPaint.setColor(appIconStrokeColor);
            tempRect.set(appIconDrawable.getBounds());
            canvas.drawRoundRect(tempRect, appIconEndMargin, appIconEndMargin, appIconBackgroundPaint);
            appIconDrawable.draw(canvas);
            // The second pass fills the same rounded rectangle with the badge background color and
            // draws the icon on top of it.
            appIconBackgroundPaint.setStyle(Paint.Style.FILL);
            appIconBackgroundPaint.setColor(appIconBackgroundColor);
            canvas.drawRoundRect(tempRect, appIconEndMargin, appIconEndMargin, appIconBackgroundPaint);
            appIconDrawable.draw(canvas);
        }
    }
}
