/*
 * Lets the user pick a poll duration as days, hours and minutes on three number pickers inside an
 * alert dialog, and on OK converts the picks to one total in milliseconds for the host. The host
 * activity is captured as the listener when the fragment attaches and released on detach, and the
 * OK handler reports only while that listener is set. The pickers are found and configured in
 * onCreateDialog, and the button handler reads them later, so they must exist before OK is
 * pressed.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;

import java.util.concurrent.TimeUnit;

public class PollDurationPickerDialog extends DialogFragment implements NumberPicker.OnValueChangeListener {

    public static final String TAG = PollDurationPickerDialog.class.getCanonicalName();
    private NumberPicker pickerDays;
    private NumberPicker pickerHours;
    private NumberPicker pickerMinutes;
    /**
     * Host activity set in onAttach and cleared in onDetach; the OK handler checks it for null
     * before reporting.
     */
    private OnPollLengthValueSet listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to implement OnPollLengthValueSet; any other host
        // makes attaching fail with a ClassCastException.
        listener = (OnPollLengthValueSet)context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View view = inflater.inflate(R.layout.dialog_poll_duration_picker, null);

        pickerDays = view.findViewById(R.id.picker_days);
        pickerHours = view.findViewById(R.id.picker_hours);
        pickerMinutes = view.findViewById(R.id.picker_minutes);

        // Days run from 0 to 6 with 1 preselected, so the dialog opens at a one-day duration.
        pickerDays.setMaxValue(6);
        pickerDays.setMinValue(0);
        pickerDays.setValue(1);

        pickerHours.setMaxValue(23);
        pickerHours.setMinValue(0);
        pickerHours.setValue(0);

        pickerMinutes.setMaxValue(59);
        pickerMinutes.setMinValue(0);
        pickerMinutes.setValue(0);

        pickerDays.setOnValueChangedListener(this);
        pickerMinutes.setOnValueChangedListener(this);
        pickerHours.setOnValueChangedListener(this);

        builder.setView(view);
        builder.setTitle(R.string.poll_duration);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    int days = pickerDays.getValue();
                    int hours = pickerHours.getValue();
                    int minutes = pickerMinutes.getValue();
                    long duration = 0;
                    // Each unit is converted separately and summed in a long; 1 day, 2 hours and
                    // 30 minutes gives 86400000 + 7200000 + 1800000 = 95400000 ms, and the largest
                    // pick, 6 days 23 hours 59 minutes, gives 604740000 ms.
                    duration += TimeUnit.DAYS.toMillis(days);
                    duration += TimeUnit.HOURS.toMillis(hours);
                    duration += TimeUnit.MINUTES.toMillis(minutes);
                    listener.onPollLengthSet(duration);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel only dismisses the dialog, so the listener is not called.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        return builder.create();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        //Resets hour and minute value once seven or more days are selected
        if (picker.getId() == R.id.picker_days && newVal >= 7) {
            pickerHours.setValue(0);
            pickerMinutes.setValue(0);
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Callback the host activity implements to receive the chosen duration in milliseconds.
     */
    public interface OnPollLengthValueSet {
        void onPollLengthSet(long duration);
    }
}
