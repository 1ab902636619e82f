/*
 * Stand-in for com.google.android.gms.plus.PlusOneButton (play-services-plus, which is not served):
 * a plain "+1" button with the members the app calls. A click hands the listener an intent that
 * views the URL the button was initialized with.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

public class PlusOneButton extends Button {

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }

    public PlusOneButton(Context context) {
        this(context, null);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
    }

    /** Sizes 0 (small) to 3 (tall) set a growing text size. */
    public void setSize(int size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 + 2 * size);
    }

    public void initialize(final String url, final OnPlusOneClickListener listener) {
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
