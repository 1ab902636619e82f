/*
 * Shows the comment terms of service and stores the answer in the "comments_tos" preference: OK
 * saves true and Cancel saves false. After either button it notifies the target fragment and the
 * hosting activity, when they implement TOSDialogListener, so their views can reread the stored
 * value.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elnovik.R;
import com.elnovik.utilities.SharedPreference;

public class CommentTOSDialog extends DialogFragment{
    public static final String TAG = "tos";

    /**
     * Implemented by CommentLoginDialog to resync its checkbox after the user answers here.
     */
    public interface TOSDialogListener {
        void onDismissed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(R.layout.dialog_comments_tos);
        builder.setTitle(R.string.TOS);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreference.writeBoolean("comments_tos", true);
                sendCallback();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreference.writeBoolean("comments_tos", false);
                sendCallback();
            }
        });
        return builder.create();
    }

    /**
     * The target fragment and the activity are checked separately, so both are notified when both
     * implement the listener. Neither is notified when neither does.
     */
    private void sendCallback(){
        Fragment fragment = getTargetFragment();
        if (fragment instanceof TOSDialogListener) {
            TOSDialogListener listener = (TOSDialogListener) fragment;
            listener.onDismissed();
        }
        if (getActivity() instanceof TOSDialogListener) {
            ((TOSDialogListener) getActivity()).onDismissed();
        }
    }
}
