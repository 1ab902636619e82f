/*
 * Static helpers for custom fonts and right-to-left text on older Android versions, switched by
 * two flags set from the platform version. Below API 11 they reorder characters into visual order
 * and, by reflection, force each line of a TextView layout to right-to-left; on API 11 to 13 they
 * mirror left and right gravity and prefix Latin-first text with a hidden Hebrew letter. Helpers
 * that need a layout or dialog views poll on a Handler until they exist.
 */
package com.elnovik.font;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.Action;
import com.elnovik.utilities.ViewUtils;

import java.lang.reflect.Field;
import java.text.Bidi;

public final class TextViewExtensionMethods
{
  /**
   * True on API 11 to 13 inclusive; enables gravity mirroring and the hidden-prefix path.
   */
  public static boolean userReveresedGravity = Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14;
  /**
   * True below API 11; enables manual reordering and the layout direction rewrite.
   */
  public static boolean userAppliedBidi = Build.VERSION.SDK_INT < 11;

  public static String plainTypefaceName = "Roboto-Regular.ttf";
  public static String boldTypefaceName = "Roboto-Bold.ttf";

  private static Typeface typeface;
  private static Typeface boldTypeface;

  public static Typeface getTypeface(Context context)
  {
    // Loaded from assets once and reused whichever context later asks.
    if (typeface == null)
    {
      typeface = Typeface.createFromAsset(context.getAssets(), plainTypefaceName);
    }
    return typeface;
  }

  public static Typeface getBoldTypeface(Context context)
  {
    if (boldTypeface == null)
    {
      boldTypeface = Typeface.createFromAsset(context.getAssets(), boldTypefaceName);
    }
    return boldTypeface;
  }

  public static void applyPackageFont(TextView textView)
  {
    textView.setTypeface(getTypeface(textView.getContext()));
  }

  public static void applyBoldPackageFont(TextView textView)
  {
    textView.setTypeface(getBoldTypeface(textView.getContext()), Typeface.BOLD);
  }

  public static void iWantToChangeAlignmentForHebrewTextOnTextView(TextView textView, int gravity)
  {
    iWantToChangeAlignmentForHebrewTextOnTextView(textView, gravity, 0);
  }

  public static void iWantToChangeAlignmentForHebrewTextOnTextView(TextView textView, int gravity, int conditionalFlags)
  {
    if (userReveresedGravity)
    {
      gravity = reverse(gravity);
    }
    // Only an exact LEFT or RIGHT is swapped, and flags are ORed in afterwards unmirrored: RIGHT
    // with CENTER_VERTICAL gives LEFT|CENTER_VERTICAL on API 12.
    textView.setGravity(gravity | conditionalFlags);
  }

  // Reverses the left-to-right runs so the text shows in visual order on platforms without bidi support
  public static String logicalToVisualIfYouNeed(String logical)
  {
    if (userAppliedBidi)
    {
      // Paragraph direction defaults to right-to-left when the text has no strong character.
      Bidi bidi = new Bidi(logical, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
      int n = bidi.getRunCount();
      if (n == 1)
      {
        return logical;
      }
      char[] chars = logical.toCharArray();
      for (int i = 0; i < n; i++)
      {
        int start = bidi.getRunStart(i);
        // getRunLimit is exclusive, so 1 is subtracted for the inclusive end reverse expects: a
        // run from 4 with limit 7 swaps characters 4 to 6.
        int end = bidi.getRunLimit(i) - 1;
        if (bidi.getRunLevel(i) % 2 == 0)
        {
          TextViewExtensionMethods.reverse(chars, start, end);
        }
      }
      return new String(chars);
    }
    return logical;
  }

  public static void logicalToVisualIfYouNeed2(final TextView textView)
  {
    if (userAppliedBidi)
    {
      // The line-direction rewrite below needs a layout, which may not exist yet.
      textView.setText(logicalToVisualIfYouNeed(textView.getText().toString()));

      if (textView.getLayout() == null)
      {
        // Polls every 100 ms and gives up after 10 reschedules, at most 11 checks; the Handler
        // binds to the calling thread's Looper, so the caller needs one.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
          int attempts = 0;
          @Override
          public void run()
          {
            if (textView.getLayout() == null)
            {
              if(attempts < 10)
              {
                attempts++;
                handler.postDelayed(this, 100);
              }
            }
            else
            {
              hackStupidAndroid(textView);
            }
          }
        }, 100);
      }
      else
      {
        hackStupidAndroid(textView);
      }
    }
    else if (userReveresedGravity)
    {
      CharSequence charSequence = textView.getText();
      // A second call adds no second prefix, because the text then starts with a Hebrew letter.
      if (charSequence.length() > 0 && isEnglish(charSequence.charAt(0)))
      {
        // The Hebrew letter becomes the first strong character, while the spans make both prefix
        // characters fully transparent and size 1.
        SpannableString spannableString = new SpannableString("א " + charSequence);
        spannableString.setSpan(new ForegroundColorSpan(0x00000000), 0, 2, 0);
        spannableString.setSpan(new AbsoluteSizeSpan(1), 0, 2, 0);
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
      }
    }
  }

  public static void assureBidiIsFixed(TextView textView)
  {
    if (userAppliedBidi && textView.getLayout() != null)
    {
      hackStupidAndroid(textView);
    }
  }

  private static void hackStupidAndroid(TextView textView)
  {
    Layout layout = textView.getLayout();

    hackStupidFroyoAndroid(layout);
  }

  private static Layout.Directions DIRS_ALL_RIGHT_TO_LEFT;
  private static Field mLineDirectionsFroyoField;
  private static boolean triedFroyoFix = false;

  private static boolean hackStupidFroyoAndroid(Layout layout)
  {
    // After an attempt that failed to load the constant, later calls return false at once; if only
    // the field lookup failed, it is tried again.
    if (triedFroyoFix && DIRS_ALL_RIGHT_TO_LEFT == null)
    {
      return false;
    }
    triedFroyoFix = true;
    Class<? extends Layout> layoutClass = layout.getClass();
    try
    {
      if (DIRS_ALL_RIGHT_TO_LEFT == null)
      {
        Field DIRS_ALL_RIGHT_TO_LEFT_field = Layout.class.getDeclaredField("DIRS_ALL_RIGHT_TO_LEFT");
        DIRS_ALL_RIGHT_TO_LEFT_field.setAccessible(true);
        DIRS_ALL_RIGHT_TO_LEFT = (Layout.Directions) DIRS_ALL_RIGHT_TO_LEFT_field.get(null);
      }
      if (mLineDirectionsFroyoField == null)
      {
        // Looked up on the runtime class only and cached from the first layout; a layout of
        // another class makes get throw, which returns false.
        mLineDirectionsFroyoField = layoutClass.getDeclaredField("mLineDirections");
        mLineDirectionsFroyoField.setAccessible(true);
      }
      Layout.Directions[] mLineDirections = (Layout.Directions[]) mLineDirectionsFroyoField.get(layout);
      int lineCount = layout.getLineCount();
      for (int i = 0; i < lineCount; i++)
      {
        mLineDirections[i] = DIRS_ALL_RIGHT_TO_LEFT;
      }
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private static void reverse(char[] array, int start, int end)
  {
    // Swaps inward from both ends; end is inclusive, and start >= end does nothing.
    for (; start < end; start++, end--)
    {
      char temp = array[start];
      array[start] = array[end];
      array[end] = temp;
    }
  }

  public static boolean isEnglish(char aChar)
  {
    return (aChar >= 'a' && aChar <= 'z') || (aChar >= 'A' && aChar <= 'Z');
  }

  public static boolean isHebrew(char aChar)
  {
    // Covers the base letters alef to tav only, not vowel points or other marks.
    return aChar >= 'א' && aChar <= 'ת';
  }

  private static int reverse(int gravity)
  {
    switch (gravity)
    {
      case Gravity.LEFT:
        return Gravity.RIGHT;
      case Gravity.RIGHT:
        return Gravity.LEFT;
      default:
        return gravity;
    }
  }

  public static void iWantToChangeAlignmentForHebrewTextOnTextViewIfContainsHebrew(TextView textView, int hebrewGravity, int otherGravity)
  {
    if (userReveresedGravity)
    {
      CharSequence text = textView.getText();
      int length = text.length();
      // The first Hebrew or Latin letter decides: "123 abc" skips digits and space and gets
      // otherGravity, as does text with neither.
      for (int i = 0; i < length; i++)
      {
        char charAt = text.charAt(i);
        if (isHebrew(charAt))
        {
          iWantToChangeAlignmentForHebrewTextOnTextView(textView, hebrewGravity);
          return;
        }
        else if(isEnglish(charAt))
        {
          textView.setGravity(otherGravity);
          return;
        }
      }
      textView.setGravity(otherGravity);
    }
    else
    {
      // On other versions hebrewGravity is applied unmirrored, whatever the text.
      textView.setGravity(hebrewGravity);
    }
  }


  public static void doYourMagicOnDialog(final AlertDialog dialog)
  {
    if(ElnoVikApplication.isHebrewApp())
    {
      final Handler handler = new Handler();
      handler.postDelayed(new Runnable()
      {
        int count = 0;
        boolean retry;

        @Override
        public void run()
        {
          // Reset each pass and cleared once a TextView is found in the list or message view,
          // ending the retries.
          retry = true;
          ViewUtils.foreachChild(dialog.getListView(), new Action<View>()
          {
            @Override
            public void act(View view)
            {
              if(view instanceof TextView)
              {
                TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView((TextView) view, Gravity.RIGHT, Gravity.CENTER_VERTICAL);
                retry = false;
              }
            }
          });

          View title = dialog.findViewById(android.R.id.message);
          if(title != null)
          {
            if(title instanceof TextView)
            {
              TextView titleTextView = (TextView) title;
              TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView(titleTextView, Gravity.RIGHT, Gravity.CENTER_VERTICAL);
              TextViewExtensionMethods.logicalToVisualIfYouNeed2(titleTextView);
              retry = false;
            }
          }

          if(retry)
          {
            // Retries every 50 ms up to 10 more times, then stops silently.
            if(count < 10)
            {
              count++;
              handler.postDelayed(this, 50);
            }
          }
        }
      }, 50);
    }
  }

}
