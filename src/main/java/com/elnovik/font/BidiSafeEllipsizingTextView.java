/*
 * An ellipsizing text view that rewrites its layout's line directions for right-to-left text
 * before every draw.
 */
package com.elnovik.font;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class BidiSafeEllipsizingTextView extends EllipsizingTextViewBetter {
    public BidiSafeEllipsizingTextView(Context context) {
        super(context);
    }

    public BidiSafeEllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BidiSafeEllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs before the parent draws so the rewritten directions apply to this frame; it does
        // nothing without a layout or with bidi handling off.
        TextViewExtensionMethods.assureBidiIsFixed(this);

        super.onDraw(canvas);
    }
}
