/*
 * Builds an alert dialog with a title and a custom layout whose text is a formatted string with
 * the app name inserted, plus an OK button that dismisses it. shouldShow returns false for every
 * context, so callers that check it first never display the dialog.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;

public class WhatsNewDialog extends DialogFragment {
    public static final String TAG = "whatsnew";

    public static boolean shouldShow(final Context context) {
        return false;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.whats_new_title));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // A null parent means the inflated layout gets no parent layout params; the view is then
        // placed in the dialog by setView.
        View dialogView = layoutInflater.inflate(R.layout.dialog_whatsnew, null);
        TextView whatsnew = dialogView.findViewById(R.id.desc);
        String appName = getString(R.string.app_name);
        whatsnew.setText(getString(R.string.whats_new_sp, appName));
        builder.setView(dialogView);
        return builder.create();
    }
}
