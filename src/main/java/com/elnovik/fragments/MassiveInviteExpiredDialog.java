/*
 * Tells the user the invite challenge has expired. The subtitle is filled from the app name and
 * the given-days count from the arguments, and the close button dismisses the dialog.
 */
package com.elnovik.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;

public class MassiveInviteExpiredDialog extends DialogFragment
{
    /**
     * The three counts go into the arguments Bundle so they survive recreation, under keys that
     * onCreateDialog reads back.
     */
    public static MassiveInviteExpiredDialog newInstance(int expiredDays, int installsLeft, int installsObtained) {
        MassiveInviteExpiredDialog dialog = new MassiveInviteExpiredDialog();
        Bundle b = new Bundle();
        b.putInt("given_days", expiredDays);
        b.putInt("installs_left", installsLeft);
        b.putInt("installs_obtained", installsObtained);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        final View v = inflater.inflate(R.layout.dialog_massive_invite_expired, null);

        // The defaults of 7, 0 and 0 apply only when a key is missing from the arguments; a value
        // passed through newInstance always wins.
        this.givenDays = getArguments().getInt("given_days", 7);
        this.installsLeft = getArguments().getInt("installs_left", 0);
        this.installsObtained = getArguments().getInt("installs_obtained", 0);

        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView subtitle = v.findViewById(R.id.subtitle);
        // Only the app name and the given-days count are placed in the subtitle.
        subtitle.setText(getString(R.string.massive_dialog_expired_subtitle, getString(R.string.app_name), givenDays));

        builder.setView(v);

        return builder.create();
    }

    private int givenDays;
    private int installsLeft;
    private int installsObtained;

}
