/*
 * Static helpers for Android screens that keep no state: orientation and SDK checks, tinting of
 * views and drawables, margin and padding setters that take dp values, span builders for counts,
 * titles and read-more truncation, bitmap cropping, toolbar setup and a list-item flash. Each
 * method works only on its arguments plus read-only lookups such as resources, system services and
 * the stored list-mode and night-mode values. Some helpers chain: the Context overload of
 * getCountAndTextSpannable resolves a string and calls the count overload, which calls
 * getTitleSubtitleSpannable, and tintAllTextViews calls tintDrawables, which calls tintDrawable
 * for each compound drawable.
 */
package com.elnovik.utilities;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;

import java.util.ArrayList;

public class UIUtils {

    /**
     * Compares the current configuration orientation, so square or undefined orientations count as
     * not landscape.
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Landscape always yields mode 1 whatever is stored; otherwise the stored "list_mode" integer
     * is returned, with 0 passed as the fallback.
     */
    public static int getListMode(Context context) {
        if (UIUtils.isLandscape(context)) return 1;
        return SharedPreference.readInteger("list_mode", 0);
    }

    /**
     * Always true in landscape, because getListMode returns 1 there before reading the preference.
     */
    public static boolean isCollapseMode(Context context) {
        return UIUtils.getListMode(context) == 1;
    }

    public static boolean isLollipopAndAbove() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMAndAbove() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    /**
     * Scales only the HSL lightness by 0.8 and keeps hue and saturation, so a colour at lightness
     * 0.5 comes back at lightness 0.4.
     */
    public static int getDarkerColor(int color) {
        final float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        // The factor is a double; the compound assignment narrows the result back to float.
        hsl[2] *= 0.8;
        return ColorUtils.HSLToColor(hsl);
    }

    public static void tintNinePatch(final View view, final int color) {
        // A null background also fails the instanceof test, so the method does nothing unless the
        // background is a nine-patch.
        if (!(view.getBackground() instanceof NinePatchDrawable)) return;
        final NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) (view.getBackground());
        // SRC_IN keeps the nine-patch's alpha shape and replaces its colours with the given
        // colour.
        ninePatchDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void tintImageView(final ImageView imageView, final int color) {
        if (imageView == null) return;
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Only ImageView and TextView are handled, and ImageView is tested first; any other view is
     * left untouched.
     */
    public static void tintViewWithColorStateList(final View view, final int colorStateListResId) {
        if (view instanceof ImageView) {
            final Context context = view.getContext();
            final ImageView imageView = (ImageView) view;
            final Drawable tintedDrawable = tintDrawableWithColorStateList(context, imageView.getDrawable(), colorStateListResId);
            // The helper returns a wrapped drawable rather than tinting in place, so it must be
            // set back on the view; a null drawable leaves the image as it was.
            if (tintedDrawable != null) imageView.setImageDrawable(tintedDrawable);
        } else if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            // The four slots follow getCompoundDrawables order: left, top, right, bottom. Empty
            // slots stay null because the helper returns null for a null drawable.
            final Drawable[] tintedDrawables = new Drawable[4];
            for (int i = 0; i < tintedDrawables.length; i++) {
                final Drawable drawable = textView.getCompoundDrawables()[i];
                tintedDrawables[i] = tintDrawableWithColorStateList(view.getContext(), drawable, colorStateListResId);
            }
            // Setting with intrinsic bounds resets each drawable's bounds to its own size,
            // replacing any custom bounds the old drawables had.
            textView.setCompoundDrawablesWithIntrinsicBounds(tintedDrawables[0], tintedDrawables[1], tintedDrawables[2], tintedDrawables[3]);
        }
    }

    /**
     * Returns null for a null drawable. Otherwise it wraps the drawable so a tint list can apply
     * through DrawableCompat, uses SRC_IN, and lets the colour follow the drawable's state through
     * the ColorStateList. Callers must use the returned object, not the original.
     */
    public static Drawable tintDrawableWithColorStateList(final Context context, final Drawable drawable, final int colorStateListResId) {
        if (drawable == null) return null;
        final Drawable tintedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintMode(tintedDrawable, PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTintList(tintedDrawable, ContextCompat.getColorStateList(context, colorStateListResId));
        return tintedDrawable;
    }


    /**
     * Tints the TextView's existing compound drawable objects in place, so nothing has to be set
     * back on the view.
     */
    public static void tintDrawables(final TextView textView, final int color) {
        for (int i = 0; i < textView.getCompoundDrawables().length; i++) {
            final Drawable drawableLeft = textView.getCompoundDrawables()[i];
            tintDrawable(drawableLeft, color);
        }
    }

    public static void tintDrawable(final Drawable drawable, final int color) {
        if (drawable == null) return;
        // mutate comes first so the colour filter does not spread to other drawables loaded from
        // the same resource that share its constant state.
        drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }


    /**
     * A shake animation for views.
     */
    public static ObjectAnimator shake(final View view) {
        // Offset in pixels, since TRANSLATION_X is measured in pixels.
        final int delta = 20;

        // Over the 500 ms duration the view reaches -20 px at 50 ms, +20 at 130 ms, -20 at 370 ms
        // and +20 at 450 ms, then returns to 0 at the end.
        final PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(.10f, -delta),
                Keyframe.ofFloat(.26f, delta),
                Keyframe.ofFloat(.74f, -delta),
                Keyframe.ofFloat(.90f, delta),
                Keyframe.ofFloat(1f, 0f)
        );

        // The animator is returned without starting it; the caller must call start().
        return ObjectAnimator.ofPropertyValuesHolder(view, pvhTranslateX).setDuration(500);
    }

    /**
     * Only MarginLayoutParams are changed; other layout params are ignored. The fields are written
     * in place without setLayoutParams or requestLayout, so they apply at the view's next layout
     * pass.
     */
    public static void setSidesMargin(final View view, final int paddingInDp) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            // The dp value is turned into pixels by CommonUtilities.getSizeInDp, and both side
            // margins receive the same result.
            final int paddingInPixels = CommonUtilities.getSizeInDp(view.getContext(), paddingInDp);
            ((ViewGroup.MarginLayoutParams) lp).rightMargin = paddingInPixels;
            ((ViewGroup.MarginLayoutParams) lp).leftMargin = paddingInPixels;
        }
    }

    /**
     * The side is chosen by ElnoVikApplication.isHebrewApp, not by the view's layout direction:
     * right margin when it returns true, left margin otherwise. The other margins are kept.
     */
    public static void setStartMargin(final Context context, final View view, final int paddingInDp) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            final int paddingInPixels = CommonUtilities.getSizeInDp(context, paddingInDp);
            if (ElnoVikApplication.isHebrewApp()) {
                ((ViewGroup.MarginLayoutParams) lp).rightMargin = paddingInPixels;
            } else {
                ((ViewGroup.MarginLayoutParams) lp).leftMargin = paddingInPixels;
            }
        }
    }

    /**
     * Changes only the bottom margin, and only for MarginLayoutParams.
     */
    public static void setBottomMargin(final View view, final int marginInDp) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            final int marginInPixels = CommonUtilities.getSizeInDp(view.getContext(), marginInDp);
            ((ViewGroup.MarginLayoutParams) lp).bottomMargin = marginInPixels;
        }
    }

    /**
     * Changes only the top margin, and only for MarginLayoutParams.
     */
    public static void setTopMargin(final View view, final int marginInDp) {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            final int marginInPixels = CommonUtilities.getSizeInDp(view.getContext(), marginInDp);
            ((ViewGroup.MarginLayoutParams) lp).topMargin = marginInPixels;
        }
    }

    /**
     * Sets left and right padding to the same pixel value and keeps the current top and bottom.
     */
    public static void setSidePadding(final View view, final int paddingInDp) {
        final int paddingInPixels = CommonUtilities.getSizeInDp(view.getContext(), paddingInDp);
        view.setPadding(paddingInPixels, view.getPaddingTop(), paddingInPixels, view.getPaddingBottom());
    }

    public static void setPadding(final View view, final int paddingInDp) {
        final int paddingInPixels = CommonUtilities.getSizeInDp(view.getContext(), paddingInDp);
        view.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
    }

    /**
     * Resolves the string resource, then delegates to the String overload.
     */
    public static Spannable getCountAndTextSpannable(final Context context, final int count, final int textId, final boolean newLine, final float scaleProportion) {
        final String text = context.getString(textId);
        return UIUtils.getCountAndTextSpannable(count, text, newLine, scaleProportion);
    }


    /**
     * Replaces only the top padding and keeps the other three sides.
     */
    public static void setPaddingTop(final View view, final int paddingInDp) {
        final int paddingInPixels = CommonUtilities.getSizeInDp(view.getContext(), paddingInDp);
        view.setPadding(view.getPaddingLeft(), paddingInPixels, view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Replaces only the bottom padding and keeps the other three sides.
     */
    public static void setPaddingBottom(final View view, final int paddingInDp) {
        final int paddingInPixels = CommonUtilities.getSizeInDp(view.getContext(), paddingInDp);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), paddingInPixels);
    }

    public static Spannable getCountAndTextSpannable(final int count, final String text, final boolean newLine, final float scaleProportion) {
        // The decimal count becomes the title, so the number is the scaled part.
        return UIUtils.getTitleSubtitleSpannable(String.valueOf(count), text, newLine, scaleProportion);
    }

    /**
     * Joins title and subtitle with a newline or a space and scales only the title. Example: "12",
     * "items", newLine false, scale 1.5 gives "12 items" with characters 0–2 drawn at 1.5 times
     * size.
     */
    public static Spannable getTitleSubtitleSpannable(String title, String subtitle, final boolean newLine, final float scaleProportion) {
        final String text;
        if (newLine) {
            text = title.concat("\n").concat(subtitle);
        } else {
            text = title.concat(" ").concat(subtitle);
        }
        final Spannable spannable = new SpannableString(text);
        // The span runs from 0 to the title length; an empty title gives an empty range and leaves
        // the text unscaled.
        spannable.setSpan(new RelativeSizeSpan(scaleProportion), 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Draws a disc as a mask, keeps the scaled bitmap only inside it, then adds a white ring. The
     * radius comes from the 88 dp value whatever dimension is.
     */
    public static Bitmap getCircularCroppedBitmap(final Context context, final Bitmap bitmap, final int dimension) {
        final Bitmap output, scBitmap;
        final int color;
        final Paint paint;
        final Canvas canvas;
        final float radius;
        final float left;
        final float center;
        // Scales to a dimension-by-dimension square without keeping aspect ratio; false turns off
        // bilinear filtering.
        scBitmap = Bitmap.createScaledBitmap(bitmap, dimension, dimension, false);
        // getSizeInDp returns an int, so halving uses integer division before the value becomes a
        // float; a size of 231 gives a radius of 115.
        radius = CommonUtilities.getSizeInDp(context, 88) / 2;
        left = CommonUtilities.getSizeInDp(context, 2);
        output = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
        color = 0xff424242;
        canvas = new Canvas();
        canvas.setBitmap(output);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        // Integer division again: a dimension of 101 puts the centre at 50.
        center = dimension / 2;
        // Only the disc's opaque alpha matters here; it marks where the bitmap may show.
        canvas.drawCircle(center, center, radius, paint);
        // With SRC_IN the bitmap's pixels are kept only where the disc was drawn, and everything
        // outside stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scBitmap, 0, 0, paint);
        // The transfer mode is cleared so the ring is drawn normally on top.
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);
        // The stroke is centred on the same radius, so half the ring's width falls outside the
        // cropped disc.
        paint.setStrokeWidth(left);
        canvas.drawCircle(center, center, radius, paint);
        return output;
    }

    public static boolean isHighMemoryClass(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass reports the per-app heap limit in megabytes, so the threshold is 192 MB.
        final int memoryClass = activityManager.getMemoryClass();
        return memoryClass >= 192;
    }


    /**
     * Get night mode value saved in user preferences
     *
     * @return AppCompatDelegate.MODE_NIGHT_* constant
     */
    public static int getNightMode() {
        // A stored 1, which is also the fallback passed in, means night mode off; any other value
        // means night mode on.
        int nightMode = SharedPreference.readInteger("night_mode", 1);

        if (nightMode == 1) {
            return AppCompatDelegate.MODE_NIGHT_NO;
        } else {
            return AppCompatDelegate.MODE_NIGHT_YES;
        }
    }

    /**
     * Looks only at direct children, not deeper descendants; children that are not TextViews are
     * skipped.
     */
    public static void tintAllTextViews(final ViewGroup viewGroup, final int color) {
        if (viewGroup == null || viewGroup.getChildCount() == 0) return;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View view = viewGroup.getChildAt(i);
            if (view instanceof TextView) tintDrawables((TextView) view, color);
        }
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimen by name; an id of 0 means it was not
        // found, and 0 is returned.
        int resourceId = context.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getToolbarHeight(final Activity activity) {

        final TypedValue tv = new TypedValue();

        // Resolves actionBarSize from the activity's theme and converts it to pixels with the
        // display metrics; if the attribute is missing, the 48 dp size is used.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {

            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources()
                    .getDisplayMetrics());

        } else {
            return CommonUtilities.getSizeInDp(activity, 48);
        }

    }

    /**
     * CommonUtilities.isRTL picks the end side: left padding when it returns true, right padding
     * otherwise. The other three sides are kept.
     */
    public static void setEndPadding(final View view, final int paddingInDp) {
        final int paddingInPixels = CommonUtilities.getSizeInDp(view.getContext(), paddingInDp);
        if (CommonUtilities.isRTL()) {
            view.setPadding(paddingInPixels, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        } else {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), paddingInPixels, view.getPaddingBottom());
        }
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        final Context context = view.getContext();
        // Focus is cleared before the keyboard is hidden, through the view's window token.
        view.clearFocus();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Text of 150 characters or fewer comes back as it is. Longer text is cut at its last space
     * within the first 150 characters, then "... " and the read-more string are added. Example:
     * 200 characters with the last early space at index 140 keeps 140 characters.
     */
    public static Spannable trimToReadMore(String text, final Context context) {
        final Spannable displayText = new SpannableString(text);
        if (!TextUtils.isEmpty(text) && text.length() > 150) {
            text = text.substring(0, 150);
            // If the first 150 characters have no space after index 0, there is no word boundary
            // to cut at, so the full text is returned uncut.
            if (text.lastIndexOf(" ") <= 0) return displayText;
            final int readMoreColor = ContextCompat.getColor(context, R.color.read_more);
            final String readMoreString = context.getString(R.string.read_more);
            text = text.substring(0, text.lastIndexOf(" "));
            text = text.concat("... ").concat(readMoreString);
            final Spannable spannable = new SpannableString(text);
            // Only the trailing read-more string is coloured; the ellipsis and the kept text are
            // not.
            spannable.setSpan(new ForegroundColorSpan(readMoreColor), text.length() - readMoreString.length(), text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return spannable;
        } else {
            return displayText;
        }
    }

    public static void resizeRightDrawable(final TextView tv, final int size, final int drawableResId) {

        // Waits for the first global layout, then sets the drawable once; the listener removes
        // itself, so later layouts do not repeat this.
        tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int sizeInPixels = CommonUtilities.getSizeInDp(tv.getContext(), size);
                // use original Drawable here
                Drawable drawableRight = ContextCompat.getDrawable(tv.getContext(), drawableResId);
                // setCompoundDrawables uses the drawable's own bounds, so the square bounds must
                // be set first.
                drawableRight.setBounds(0, 0, sizeInPixels, sizeInPixels);
                // Replaces all four compound drawables; the left, top and bottom ones are cleared.
                tv.setCompoundDrawables(null, null, drawableRight, null);

                // remove the listener
                tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    public static Spanned fromHtml(String html) {
        // From Android N the legacy flag is passed to get the same parsing as the one-argument
        // call used on older versions.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else return Html.fromHtml(html);
    }

    public static void initToolbar(final BaseActivity activity, final Toolbar toolbar, int titleId, boolean goBackButton) {
        // Returns early when there is no toolbar or the activity has no support action bar;
        // nothing is changed then.
        if (toolbar == null || activity.getSupportActionBar() == null) return;
        // The toolbar's own title is cleared, and the visible title is set through the action bar
        // below.
        toolbar.setTitle("");
        final ActionBar supportActionBar = activity.getSupportActionBar();
        supportActionBar.setHomeButtonEnabled(goBackButton);
        supportActionBar.setDisplayHomeAsUpEnabled(goBackButton);

        if (goBackButton) {
            // The back arrow is set only when the up button is enabled; otherwise the current
            // indicator is left as it is.
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
        // A titleId of 0 means no title, so the title is set to empty.
        if (titleId != 0) {
            supportActionBar.setTitle(activity.getString(titleId));
        } else {
            supportActionBar.setTitle("");
        }
    }

    public static void animateListItemForeground(final Context context, final RecyclerView.ViewHolder holder, @ColorInt final int startColor, @ColorInt final int endColor) {
        // View transient-state calls are counted and must be paired, so the flag is set only when
        // it is not set yet. That way the single false in the listener clears it, and RecyclerView
        // does not recycle the view mid-animation.
        if (!ViewCompat.hasTransientState(holder.itemView)) {
            ViewCompat.setHasTransientState(holder.itemView, true);
        }
        // Sets the start colour's alpha to 10 of 255: 0xFFFF0000 becomes 0x0AFF0000, so the item
        // fades from almost clear toward endColor.
        int transparentStartColor = ColorUtils.setAlphaComponent(startColor, 10);
        // Animates the view's backgroundColor property through ArgbEvaluator over 2000 ms.
        final ValueAnimator flashAnimator = ObjectAnimator.ofObject(holder.itemView, "backgroundColor",
                new ArgbEvaluator(), transparentStartColor, endColor).setDuration(2000);
        flashAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Ending and cancelling both clear the transient state, so the view becomes
                // recyclable again either way.
                ViewCompat.setHasTransientState(holder.itemView, false);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                ViewCompat.setHasTransientState(holder.itemView, false);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        flashAnimator.start();
    }

    public static String concatWithDivider(final ArrayList<String> categoryNames) {
        // A null or empty list gives an empty string; a single name comes back without a divider.
        if (categoryNames == null || categoryNames.isEmpty()) return "";
        // Names are joined with two spaces, a bar and two spaces: "a", "b" gives "a  |  b".
        return TextUtils.join("  |  ", categoryNames);
    }

    public static Drawable getRoundedCornerDrawable(final Context context, final int colorId, final int roundCornerRadius) {
        // colorId is a colour resource id and is resolved first; the corner radius is converted
        // from dp by getSizeInDp before it is applied to the filled PaintDrawable.
        final PaintDrawable drawable = new PaintDrawable(ContextCompat.getColor(context, colorId));
        float cornerRadius = CommonUtilities.getSizeInDp(context, roundCornerRadius);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }
}
