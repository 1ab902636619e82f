/*
 * Shows a bottom input bar with a text field, a send button, a progress indicator and the user's
 * avatar, all inflated from one layout into this ConstraintLayout. XML attributes set the hint,
 * background and text color. A text watcher turns the send button on only while the field holds
 * text, and a click forwards to the registered OnSendActionListener. Callers then read the text
 * with getInput, reset it with clearInput, and use showProgress to swap the send button for the
 * spinner while the send is running.
 */
package com.elnovik.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

public class BottomInputView extends ConstraintLayout {
    private EditText inputEdit;
    private ImageView inputSend;
    private ContentLoadingProgressBar progressBar;
    private ImageView userAvatar;
    private OnSendActionListener listener;

    public interface OnSendActionListener {
        void onSend();
    }

    public BottomInputView(Context context) {
        super(context);
        init(context, null);
    }

    public BottomInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BottomInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inflation must come first, because every findViewById below looks up children that the
     * bottom_input layout adds to this view.
     */
    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.bottom_input, this);
        inputEdit = findViewById(R.id.edit_input);
        inputSend = findViewById(R.id.input_send);
        progressBar = findViewById(R.id.input_progress);
        userAvatar = findViewById(R.id.user_avatar);

        // Sizes go through CommonUtilities.getSizeInDp, so the minimum height and the elevation
        // follow the requested 56 and 4 values on each screen density.
        setMinHeight(CommonUtilities.getSizeInDp(context, 56));
        ViewCompat.setElevation(this, CommonUtilities.getSizeInDp(context, 4));

        // A view built in code has null attrs, so this whole block is skipped: the default
        // background drawable and the default text color are then not applied, and the layout's
        // own values remain.
        if (attrs != null) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.BottomInputView);
            String hint = styledAttrs.getString(R.styleable.BottomInputView_bottomInputHint);
            // A hint that is absent or empty leaves the hint from the layout in place.
            if (!TextUtils.isEmpty(hint)) {
                inputEdit.setHint(hint);
            }
            Drawable background = styledAttrs.getDrawable(R.styleable.BottomInputView_bottomInputBackground);
            if (background != null) {
                setBackground(background);
            } else {
                setBackground(ContextCompat.getDrawable(context, R.drawable.bottom_input_background));
            }
            // When the attribute is missing, the color falls back to default_text_color_lighter,
            // and one color is used for both the hint and the typed text.
            int textColor = styledAttrs.getColor(R.styleable.BottomInputView_bottomInputTextColor,
                    ContextCompat.getColor(context, R.color.default_text_color_lighter));
            inputEdit.setHintTextColor(textColor);
            inputEdit.setTextColor(textColor);
            // Recycle only after every attribute has been read, because the TypedArray cannot be
            // used once it is returned.
            styledAttrs.recycle();
        }

        // The field starts empty, so the button starts disabled to match what the watcher would
        // decide.
        inputSend.setEnabled(false);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, including clearInput, so emptying the field turns send
                // off again; whitespace alone counts as text and turns it on.
                inputSend.setEnabled(editable.length() > 0);
            }
        });
        inputSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, a click does nothing.
                if (listener != null) {
                    listener.onSend();
                }
            }
        });
    }

    /**
     * Separate from the constructor-time init: the owner calls it with its loader, and when no one
     * is logged in the avatar keeps the layout's image.
     */
    public void init(ImageLoader imageLoader) {
        if (CommentsManager.isLoggedIn()) {
            imageLoader.loadUserAvatar(userAvatar,
                    CommentsManager.getNetworkName(), CommentsManager.getUserName());
        }
    }

    /**
     * Returns the text untrimmed, so surrounding spaces reach the caller.
     */
    public String getInput() {
        return inputEdit.getText().toString();
    }

    public OnSendActionListener getListener() {
        return listener;
    }

    public void setListener(OnSendActionListener listener) {
        this.listener = listener;
    }

    public EditText getInputEditText() {
        return inputEdit;
    }

    /**
     * Setting empty text fires the watcher, which disables send.
     */
    public void clearInput() {
        inputEdit.setText("");
    }

    /**
     * While progress is shown the send button is GONE, so it can't be pressed again, but the text
     * field stays editable.
     */
    public void showProgress(boolean show) {
        if (show) {
            progressBar.show();
            inputSend.setVisibility(GONE);
        } else {
            progressBar.hide();
            inputSend.setVisibility(VISIBLE);
        }
    }
}
