/*
 * Caches typefaces loaded from assets by file name in one static map shared by all callers.
 */
package com.elnovik.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TypefaceProvider
{
  private static Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

  private static final String TAG = "TypefaceProvider";

  public static Typeface getTypeFace(Context context, String typefaceStr)
  {
    Typeface tf = typefaces.get(typefaceStr);
    if (tf == null)
    {
      try
      {
        tf = Typeface.createFromAsset(context.getAssets(), typefaceStr);
      }
      catch (Exception e)
      {
        Log.e(TAG, "Could not load typeface: " + e.getMessage());
      }
      // A failed load stores null, which get cannot tell from an absent key, so the load and log
      // repeat on each later call.
      typefaces.put(typefaceStr, tf);
    }
    return tf;
  }
}
