/*
 * Gates a view on the length of an edited text. Only afterTextChanged acts, so the view's state is
 * first set on the first edit.
 */
package com.elnovik.utilities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Enables the target view while the text is longer than minLength and no longer than maxLength.
 */
public class LengthValidatorTextWatcher implements TextWatcher {
    private final int minLength;
    private final int maxLength;
    private final View target;

    public LengthValidatorTextWatcher(int minLength, int maxLength, View target) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int length = s.length();
        // The lower bound is exclusive and the upper bound inclusive. For example, with min 2 and
        // max 10, lengths 2 and 11 disable the view, while 3 and 10 enable it.
        target.setEnabled(length > minLength && length <= maxLength);
    }
}
