/*
 * Sizes an image panel to the full screen width, with a height set by its content category: 16:9
 * for large images, 4:3 for video, and zero for no image or a small image, shrunk in landscape.
 * The screen width is measured once and held in a static field until resetScreenWidth clears it,
 * so later rotations keep the first width unless that reset is called.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ImageViewAspectRatioUtil {

    public static final int NO_IMAGE = 1;
    public static final int SMALL_IMAGE = 2;
    public static final int LARGE_IMAGE = 3;
    public static final int VIDEO = 4;

    /**
     * -1 marks the width as not yet measured.
     */
    private static int screenWidth = -1;

    /**
     * Changes the panel's existing LayoutParams in place and returns that same object, so the view
     * must already have LayoutParams.
     */
    public static ViewGroup.LayoutParams updateLayoutParams(int aspectRatio, View imageViewPanel) {

        int width = getDisplayWidth(imageViewPanel.getContext());
        int height = 0;

        switch (aspectRatio) {
            case NO_IMAGE:
                break;
            case SMALL_IMAGE:
                break;
            case LARGE_IMAGE:
                // Division is done in floating point before ceil, so the value is rounded up: width
                // 1080 gives 608, from 607.5 rounded up.
                double ceil = Math.ceil(width * 9 / 16.0);
                height = (int) ceil;
                break;
            case VIDEO:
                // Example: width 1080 gives 810.
                height = (int) Math.ceil(width * 3 / 4.0);
                break;
            default:
                break;
        }
        ViewGroup.LayoutParams layoutParams = imageViewPanel.getLayoutParams();

        Configuration configuration = imageViewPanel.getContext().getResources().getConfiguration();
        // Landscape scales the height to 70%, e.g. 608 becomes 425. NO_IMAGE and SMALL_IMAGE stay
        // at height 0.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // shrink the height in landscape
            height = (int) (height * 0.7);
        }

        layoutParams.height = height;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        return layoutParams;
    }

    /**
     * Display.getSize reports the width in whatever orientation the screen is in at the first
     * call.
     */
    public static int getDisplayWidth(Context context) {
        if (screenWidth == -1) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }
        return screenWidth;
    }

    public static void resetScreenWidth() {
        screenWidth = -1;
    }
}
