/*
 * Horizontal segmented control with newest, major and discussed tabs, each a TextView tagged with
 * its perspective constant. In right-to-left layouts the outer references are swapped and the tabs
 * are added in reverse. As a result, first always means newest while appearing on the right, and
 * the rounded end backgrounds follow the visual side. Clicks and setPerspective update
 * selectedPerspective, restyle the tabs through updateCheckedSelection and report to the listener.
 * The selection is saved and restored with the view state, and restoring it does not notify the
 * listener.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

public class PerspectivesView extends LinearLayout implements View.OnClickListener {
    /**
     * Starts as newest. A value outside the three constants leaves no tab highlighted.
     */
    private int selectedPerspective;
    private OnPerspectiveChangedListener listener;
    private TextView first;
    private TextView second;
    private TextView third;

    public PerspectivesView(Context context) {
        super(context);
        init();
    }

    public PerspectivesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PerspectivesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PerspectivesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        boolean isRTL = CommonUtilities.isRTL();
        selectedPerspective = Constants.PERSPECTIVE_NEWEST;
        // Inflated without attaching, so the add order below decides the visual order.
        for (int i = 0; i < 3; i++) {
            TextView textView = (TextView)layoutInflater.inflate(R.layout.summary_perspective, this, false);
            switch (i) {
                case 0:
                    // In RTL the first inflated view becomes third. This way first, second and
                    // third keep meaning newest, major and discussed in either direction.
                    if (isRTL) third = textView;
                    else first = textView;
                    break;
                case 1:
                    second = textView;
                    break;
                case 2:
                    if (isRTL) first = textView;
                    else third = textView;
                    break;
            }
        }

        // perspective ids: 102 newest, 101 major, 103 discussed
        first.setTag(Constants.PERSPECTIVE_NEWEST);
        second.setTag(Constants.PERSPECTIVE_MAJOR);
        third.setTag(Constants.PERSPECTIVE_DISCUESSED);

        first.setOnClickListener(this);
        second.setOnClickListener(this);
        third.setOnClickListener(this);

        first.setText(R.string.newest);
        second.setText(R.string.major);
        third.setText(R.string.discussed);

        first.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.perspective_text_color));
        second.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.perspective_text_color));
        third.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.perspective_text_color));

        // Each outer tab gets the edge background of the side it is drawn on. In RTL, newest sits
        // on the right and discussed on the left.
        if (isRTL) first.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_right));
        else first.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_left));

        second.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_center));

        if (isRTL) third.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_left));
        else third.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_right));

        if (isRTL) {
            addView(third);
            addView(second);
            addView(first);
        } else {
            addView(first);
            addView(second);
            addView(third);
        }

        // The discussed tab is only detached, so third stays non-null and updateCheckedSelection
        // can still style it. second now ends the row and takes the end background.
        if (ElnoVikApplication.removeDiscussedPerspective()) {
            removeView(third);
            if (isRTL) second.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_left));
            else second.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.perspectives_background_right));
        }

        updateCheckedSelection();
    }

    public OnPerspectiveChangedListener getListener() {
        return listener;
    }

    public void setListener(OnPerspectiveChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the boxed perspective constant set in init. Tapping the tab that is
        // already selected does nothing.
        int perspective = (int)v.getTag();
        if (perspective == selectedPerspective) return;

        setPerspective(perspective, true);
    }

    /**
     * Unlike onClick, this always calls the listener, even when the perspective is unchanged.
     * notify is passed through for the listener to interpret.
     */
    public void setPerspective(int perspective, boolean notify) {
        selectedPerspective = perspective;

        updateCheckedSelection();

        if (listener != null) listener.onPerspectiveChanged(perspective, notify);
    }

    /**
     * Clears selection and bold from all three tabs, then selects and bolds the one matching
     * selectedPerspective. Typeface.create with NORMAL drops any earlier bold.
     */
    public void updateCheckedSelection() {
        first.setSelected(false);
        second.setSelected(false);
        third.setSelected(false);

        first.setTypeface(Typeface.create(first.getTypeface(), Typeface.NORMAL));
        second.setTypeface(Typeface.create(second.getTypeface(), Typeface.NORMAL));
        third.setTypeface(Typeface.create(third.getTypeface(), Typeface.NORMAL));

        if (selectedPerspective == Constants.PERSPECTIVE_NEWEST) {
            first.setSelected(true);
            first.setTypeface(first.getTypeface(), Typeface.BOLD);
        } else if (selectedPerspective == Constants.PERSPECTIVE_MAJOR) {
            second.setSelected(true);
            second.setTypeface(second.getTypeface(), Typeface.BOLD);
        } else if (selectedPerspective == Constants.PERSPECTIVE_DISCUESSED) {
            third.setSelected(true);
            third.setTypeface(third.getTypeface(), Typeface.BOLD);
        }
    }

    public int getSelectedPerspective() {
        return selectedPerspective;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("selectedPerspective", selectedPerspective);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            // Restoring only restyles the tabs; the listener is not told about the restored
            // perspective.
            selectedPerspective = bundle.getInt("selectedPerspective");

            updateCheckedSelection();

            // The parent must receive its own saved state, not the wrapping Bundle.
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    public interface OnPerspectiveChangedListener {
        void onPerspectiveChanged(int perspective, boolean notify);
    }
}
