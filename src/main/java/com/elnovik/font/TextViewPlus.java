/*
 * A text view that sets its typeface from an optional XML attribute naming a font asset, loaded
 * through the shared typeface cache.
 */
package com.elnovik.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elnovik.R;

public class TextViewPlus extends TextView
{

  public TextViewPlus(Context context)
  {
    super(context);
  }

  public TextViewPlus(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setCustomFont(context, attrs);
  }

  public TextViewPlus(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // Only this constructor skips the font lookup in the layout editor; the two-argument one
    // always performs it.
    if (!this.isInEditMode())
    {
      setCustomFont(context, attrs);
    }
  }

  private void setCustomFont(Context context, AttributeSet attrs)
  {
    TypedArray customfonts = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);

    String typeface = customfonts.getString(R.styleable.TextViewPlus_textViewFont);
    // Without the attribute the inherited typeface is kept, and the typed array is still recycled
    // before returning.
    if (typeface == null)
    {
      customfonts.recycle();
      return;
    }
    this.setCustomFont(context, typeface);
    customfonts.recycle();
  }

  public boolean setCustomFont(Context context, String typefaceStr)
  {
    Typeface tf = TypefaceProvider.getTypeFace(context, typefaceStr);
    // A failed load returns false and leaves the current typeface unchanged.
    if (tf == null)
    {
      return false;
    }
    this.setTypeface(tf);
    return true;
  }
}
