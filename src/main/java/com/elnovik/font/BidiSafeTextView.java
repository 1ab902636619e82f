/*
 * A custom-font text view that rewrites its current layout's line directions for right-to-left
 * text before each draw, so a layout built since the last frame is also covered.
 */
package com.elnovik.font;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class BidiSafeTextView extends TextViewPlus
{

  public BidiSafeTextView(Context context)
  {
    super(context);
  }

  public BidiSafeTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public BidiSafeTextView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  @Override protected void onDraw(Canvas canvas)
  {
    TextViewExtensionMethods.assureBidiIsFixed(this);
    super.onDraw(canvas);
  }
}
