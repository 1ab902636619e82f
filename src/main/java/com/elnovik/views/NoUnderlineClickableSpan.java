/*
 * Abstract clickable span whose text is drawn without underline or link colour; subclasses supply
 * onClick.
 */
package com.elnovik.views;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class NoUnderlineClickableSpan extends ClickableSpan {
    public NoUnderlineClickableSpan() {
        super();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
