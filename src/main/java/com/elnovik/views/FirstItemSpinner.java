package com.elnovik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 *
 * A spinner class to maintain the selected item as position 0, when no item of spinner list is
 * selected by the user. This spinner takes care of onClick toggling.
 *
 */
public class FirstItemSpinner extends Spinner {


    private boolean mToggleFlag = true;


    public FirstItemSpinner(Context context) {
        super(context);
    }

    public FirstItemSpinner(Context context, int mode) {
        super(context, mode);
    }

    public FirstItemSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FirstItemSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FirstItemSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }



    @Override
    public int getSelectedItemPosition() {
        if(!mToggleFlag){
            return 0;
        }
        else
            return super.getSelectedItemPosition();
    }

    @Override
    public boolean performClick() {
        mToggleFlag = false;
        boolean returnWhenPerformClick = super.performClick();
        mToggleFlag = true;
        return returnWhenPerformClick;
    }
}
