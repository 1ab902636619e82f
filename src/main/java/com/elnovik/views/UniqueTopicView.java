/*
 * A checkable item that shows a topic string next to an icon, with its child views inflated from a
 * layout into itself. Every constructor runs init, which sets the background, inflates the
 * children, looks up the text and image views and applies the unchecked tint. setChecked swaps the
 * divider drawable, icon image and tint between the checked and unchecked looks and refreshes the
 * drawable state. toggle also notifies the listener. The topic string is kept both as a field and
 * as the label's text.
 */
package com.elnovik.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.utilities.UIUtils;

public class UniqueTopicView extends LinearLayout implements Checkable {

    private String uniqueTopic;
    private TextView text;
    private ImageView image;
    private boolean checked = false;

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    public interface OnCheckedChangedListener {
        void OnCheckedChanged();
    }

    private OnCheckedChangedListener listener;

    /**
     * This constructor runs init like the others, so text and image are set.
     */
    public UniqueTopicView(Context context) {
        super(context);
        init(context);
    }

    public UniqueTopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public UniqueTopicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UniqueTopicView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.setOrientation(HORIZONTAL);

        //default ListView item background
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        setBackgroundResource(typedValue.resourceId);
        setBackgroundResource(R.drawable.drawable_unique_topic);

        // Attaching to this view adds the inflated children directly to it, so the findViewById
        // calls below resolve against them.
        LayoutInflater.from(context).inflate(R.layout.unique_topic_layout, this, true);
        // A divider is drawn only between children, not at the ends.
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(context.getResources().getDrawable(R.drawable.vertical_divider_unique_topic));

        text = findViewById(R.id.text);
        image = findViewById(R.id.image);

        UIUtils.tintViewWithColorStateList(image, R.color.default_text_color_lighter);

        setChecked(false);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // An unchanged value skips every update below, so the divider, image and tint change only
        // on a real transition.
        if (checked != this.checked) {
            this.checked = checked;

            refreshDrawableState();

            // Checked uses vertical_divider; unchecked uses the same divider drawable that init
            // installs.
            setDividerDrawable(getResources().getDrawable(this.checked ? R.drawable.vertical_divider : R.drawable.vertical_divider_unique_topic));
            image.setImageResource(this.checked ? R.drawable.ic_light_following : R.drawable.ic_light_follow);
            // The checked icon is tinted white, and the unchecked one gets the lighter text color
            // that init applies.
            if (this.checked) {
                UIUtils.tintImageView(image, Color.WHITE);
            } else {
                UIUtils.tintImageView(image, ContextCompat.getColor(getContext(), R.color.default_text_color_lighter));
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
        // The listener fires after the state and look have changed, so isChecked already reports
        // the new value inside the callback.
        if (listener != null) {
            listener.OnCheckedChanged();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // As in the other checkable views, the extra slot holds state_checked when it is merged
        // in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    /**
     * The field is null until this is first called. getUniqueTopic returns exactly the string
     * given here.
     */
    public void setUniqueTopic(String uniqueTopic) {
        this.uniqueTopic = uniqueTopic;
        text.setText(uniqueTopic);
    }

    public String getUniqueTopic() {
        return uniqueTopic;
    }

}
