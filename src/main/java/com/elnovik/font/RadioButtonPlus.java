/*
 * A radio button that sets its typeface from an XML attribute naming a font asset, loaded through
 * the shared typeface cache.
 */
package com.elnovik.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.elnovik.R;

public class RadioButtonPlus extends RadioButton
{

  public RadioButtonPlus(Context context)
  {
    super(context);
  }

  public RadioButtonPlus(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setCustomFont(context, attrs);
  }

  public RadioButtonPlus(Context context, AttributeSet attrs, int defStyle)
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
    TypedArray customfonts =
            context.obtainStyledAttributes(attrs, R.styleable.RadioButtonPlus);

    String typeface = customfonts.getString(R.styleable.RadioButtonPlus_radioButtonFont);
    // A missing attribute falls back to the regular_font string resource, so every inflated radio
    // button attempts a custom font.
    if (typeface == null)
    {
      typeface = this.getResources().getString(R.string.regular_font);
    }
    this.setCustomFont(context, typeface);
    // Recycled only after the font has been applied, since the attribute value was already copied
    // out.
    customfonts.recycle();
  }

  public boolean setCustomFont(Context context, String typefaceStr)
  {
    Typeface tf = TypefaceProvider.getTypeFace(context, typefaceStr);
    // A failed load returns false and keeps the current typeface.
    if (tf == null)
    {
      return false;
    }
    this.setTypeface(tf);
    return true;
  }
}
