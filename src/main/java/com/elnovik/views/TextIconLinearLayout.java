/*
 * A checkable row that builds an optional icon and a text label from XML attributes and exposes
 * its checked state to drawables. The constructor reads the icon, text and text color, tints the
 * icon with a filter derived from that color, and orders the children so the icon follows the
 * label in the Hebrew app and precedes it otherwise. setChecked refreshes the drawable state,
 * which the icon mirrors through duplicate parent state, and toggle also notifies the listener.
 * Touches dim both children while pressed and restore them on release or cancel.
 */
package com.elnovik.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.font.TextViewPlus;

public class TextIconLinearLayout extends LinearLayout implements Checkable {
    private TextViewPlus mLabel;
    private ImageView     mIcon;
    private boolean       mChecked             = false;
    /**
     * The filter has a multiply color whose RGB is zero, so every icon pixel's RGB becomes the
     * text color's RGB while the pixel's alpha is kept. The result is a flat silhouette in the
     * label color.
     */
    private LightingColorFilter checkedFilter;
    private LightingColorFilter defaultFilter;

    /**
     * Merged into the drawable state while checked, so state-list drawables on this view can react
     * to state_checked.
     */
    private static final int[]  CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    /**
     * Called only from toggle, not from setChecked, so setting the state in code does not notify
     * the listener.
     */
    public interface OnCheckedChangedListener {
        void OnCheckedChanged();
    }

    private OnCheckedChangedListener listener;

    public TextIconLinearLayout(Context context) {
        this(context, null);
    }

    public TextIconLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors delegate here. defaultStyle is passed to obtainStyledAttributes
     * as the default style attribute.
     */
    public TextIconLinearLayout(Context context,
                                AttributeSet attrs,
                                int defaultStyle) {
        super(context, attrs, defaultStyle);
        setGravity(Gravity.CENTER);
        boolean isHebrew = ElnoVikApplication.isHebrewApp();

        // The finally block recycles the TypedArray even if a read throws, and no attribute is
        // read after that point.
        TypedArray a = context
                .obtainStyledAttributes(attrs, R.styleable.TextIconLinearLayout, defaultStyle, 0);

        int resourceId;
        String text;
        int textColor;
        try {
            // A result of 0 means no icon attribute was given. mIcon then stays null, and every
            // later use checks for that.
            resourceId = a.getResourceId(R.styleable.TextIconLinearLayout_ic, 0);
            text = a.getString(R.styleable.TextIconLinearLayout_text);
            // When text_color is absent, the label and the icon filter both fall back to
            // R.color.secondary.
            textColor = a.getColor(R.styleable.TextIconLinearLayout_text_color,
                    getResources().getColor(R.color.secondary));
        } finally {
            a.recycle();
        }
        checkedFilter = new LightingColorFilter(0xFF000000, textColor);
        if (resourceId != 0) {
            mIcon = new ImageView(context);
            mIcon.setImageDrawable(context.getResources().getDrawable(resourceId));
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            // The 15 is a raw pixel margin on the side facing the label. In Hebrew the icon is
            // added after the label, so the gap goes on its left; otherwise it goes on its right.
            if (isHebrew) {
                layoutParams.leftMargin = 15;
            } else {
                layoutParams.rightMargin = 15;
            }
            mIcon.setLayoutParams(layoutParams);
            mIcon.setColorFilter(checkedFilter);
            // This lets the icon's drawable state follow the parent's pressed and checked states
            // instead of its own.
            mIcon.setDuplicateParentStateEnabled(true);
        }

        mLabel = new TextViewPlus(context);
        mLabel.setCustomFont(getContext(), getResources().getString(R.string.regular_font));

        mLabel.setText(text);
        mLabel.setTextColor(textColor);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mLabel.setGravity(android.view.Gravity.CENTER);
        // The order of the addView calls sets the visual order. The label is added with
        // MATCH_PARENT height so its centered text lines up with the vertically centered icon.
        if (isHebrew) {
            addView(mLabel, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            if (mIcon != null) {
                addView(mIcon);
            }
        } else {
            if (mIcon != null) {
                addView(mIcon);
            }
            addView(mLabel, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }

    }


    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // An unchanged value returns early, so no redundant drawable refresh occurs.
        if (checked != mChecked) {
            mChecked = checked;
            // This makes the framework call onCreateDrawableState, which adds or drops
            // state_checked.
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        // The state always flips here, so the listener is notified on every toggle.
        setChecked(!mChecked);
        if (listener != null) {
            listener.OnCheckedChanged();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asking for one extra slot reserves room for state_checked. Without it,
        // mergeDrawableStates could find no free space in the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every touch is consumed. UP always calls performClick, even if the finger moved off the
        // view. CANCEL restores the alpha and pressed state without a click.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLabel.setAlpha(0.5f);
                if (mIcon != null) {
                    // ImageView.setAlpha(int) takes 0–255, so 127 is about half, matching the
                    // label's 0.5f.
                    mIcon.setAlpha(127);
                }
                setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                mLabel.setAlpha(1.0f);
                setPressed(false);
                if (mIcon != null) {
                    mIcon.setAlpha(255);
                }
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                mLabel.setAlpha(1.0f);
                setPressed(false);
                if (mIcon != null) {
                    mIcon.setAlpha(255);
                }
                break;
        }
        return true;
    }



    /**
     * A later call replaces the listener, and passing null stops notifications.
     */
    public void setOnCheckedListener(OnCheckedChangedListener listener) {
        this.listener = listener;
    }
}
