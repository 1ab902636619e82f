/*
 * Drawable of five filled quadrilaterals that fan from a wide top edge down to a narrow band at
 * the bottom, with colours mirrored around the centre polygon. The constructor reads the screen
 * metrics from an Activity context and lays out the polygons once; draw only fills those stored
 * shapes. The intrinsic size is twice the screen width by the screen height. Alpha and colour
 * filters are ignored.
 */
package com.elnovik.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.elnovik.utilities.CommonUtilities;

import java.util.ArrayList;

public class RainbowDrawable extends Drawable {
    /**
     * The middle polygon, at index (5 - 1) / 2 = 2, is the big one; the two on each side are
     * small.
     */
    private static final int TOTAL_POLYS = 5;
    private static final int SMALL_POLYS_COUNT = 2;
    private ArrayList<Polygon> polygons;
    private int intrinsicHeight;
    private int intrinsicWidth;
    private int[] colors;
    private final Paint paint;
    private final Path polyPath;
    /**
     * Fraction of both the top width and the bottom band that the big polygon takes.
     */
    private float bigWeight = .5f;
    /**
     * Bottom band width as a fraction of the screen width, taken from 128 converted with
     * getSizeInDp.
     */
    private float bottomTotalWeight;

    public RainbowDrawable(Context context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        polygons = new ArrayList<>();
        intrinsicHeight = displaymetrics.heightPixels;
        intrinsicWidth = displaymetrics.widthPixels * 2;
        bottomTotalWeight = CommonUtilities.getSizeInDp(context, 128) / displaymetrics.widthPixels;

        colors = new int[]{
                Color.parseColor("#ffda6c"),
                Color.parseColor("#fdc10c"),
                Color.parseColor("#dfa801"),
                Color.parseColor("#fdc10c"),
                Color.parseColor("#ffda6c"),
        };
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        polyPath = new Path();

        // Example with a 1080 by 1920 screen: intrinsic width is 2160, big top width is 1080, and
        // each small top width is (2160 - 1080) / 4 = 270. The top edge starts at -540, so the top
        // corners fall at -540, -270, 0, 1080, 1350 and 1620, centred on 540.
        int bigTopWidth = (int) (intrinsicWidth * bigWeight);
        int bigBottomWidth = (int) (bottomTotalWeight * bigWeight * displaymetrics.widthPixels);

        // The other half of the bottom band is split among the four small polygons, B / 8 each for
        // a band of width B. The start below centres the band, from about 540 - B / 2 to 540 + B /
        // 2 in the example.
        int smallBottomWidth = (int) (((displaymetrics.widthPixels * bottomTotalWeight) - bigBottomWidth) / 4.0f);
        int smallTopWidth = (intrinsicWidth - bigTopWidth) / 4;

        int currentTopX = -intrinsicWidth / 4;
        int currentBottomX = (displaymetrics.widthPixels / 2) - (bigBottomWidth / 2 + smallBottomWidth * SMALL_POLYS_COUNT);

        for (int i = 0; i < TOTAL_POLYS; i++) {
            int added;
            int added2;
            Polygon p = new Polygon();

            if (i == ((TOTAL_POLYS - 1) / 2)) {
                added = bigTopWidth;
                added2 = bigBottomWidth;
            } else {
                added = smallTopWidth;
                added2 = smallBottomWidth;
            }

            // Each polygon's right corners are the running positions after adding its width, so
            // neighbours share edges with no gap.
            p.topLeft = new Point(currentTopX, 0);
            p.bottomLeft = new Point(currentBottomX, intrinsicHeight);
            currentTopX += added;
            currentBottomX += added2;
            p.bottomRight = new Point(currentBottomX, intrinsicHeight);
            p.topRight = new Point(currentTopX, 0);
            p.color = colors[i];
            polygons.add(p);
        }

        calculateYTranslation();
    }

    /**
     * Slope of the first polygon's left edge, measured from bottom corner to top corner,
     * multiplied by that edge's bottom x. A vertical edge gives a double division by zero rather
     * than an exception.
     */
    public double calculateYTranslation() {
        Polygon poly1 = polygons.get(0);
        double slope = (double) (poly1.topLeft.y - poly1.bottomLeft.y) / (poly1.topLeft.x - poly1.bottomLeft.x);
        return slope * poly1.bottomLeft.x;
    }

    @Override
    public void draw(Canvas canvas) {

        for (Polygon poly : polygons) {
            // The shared path is reset for each polygon, and the four corners are filled as one
            // shape in that polygon's colour.
            polyPath.reset();
            polyPath.moveTo(poly.topLeft.x, poly.topLeft.y);
            polyPath.lineTo(poly.bottomLeft.x, poly.bottomLeft.y);
            polyPath.lineTo(poly.bottomRight.x, poly.bottomRight.y);
            polyPath.lineTo(poly.topRight.x, poly.topRight.y);
            paint.setColor(poly.color);
            canvas.drawPath(polyPath, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // RainbowDrawable does not support alpha setting
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    /**
     * Reports TRANSLUCENT because only the quads are painted; area outside them is left untouched.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    /**
     * Plain holder of four integer corners and a fill colour, set only by the constructor.
     */
    public static class Polygon {
        Point topLeft;
        Point topRight;
        Point bottomLeft;
        Point bottomRight;
        int color;
    }
}
