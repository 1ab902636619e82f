/*
 * Lets the user edit their profile tagline in a dialog and saves it through UserProfileManager.
 * The OK button is enabled only for non-empty text of at most 100 characters, and this is
 * rechecked on every edit. The OK click handler is attached in the show listener, so the dialog
 * stays open while the update runs. On success the host profile screen is updated and the dialog
 * closes; on failure a snackbar appears and the dialog stays open.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;

public class EditTaglineDialog extends DialogFragment{

    public static final String TAG = "EditTaglineDialog";
    private EditText editTagline;
    UserProfileManager userProfileManager;

    /**
     * An empty or null tagline isn't stored, so onShow reads null and setText leaves the field
     * empty.
     */
    public static EditTaglineDialog newInstance(String tagline) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(tagline)) bundle.putString("tagline", tagline);
        EditTaglineDialog dialog = new EditTaglineDialog();
        dialog.setArguments(bundle);
        return dialog;
    }


    /**
     * Uses editTagline's window token, so it only works after onCreateDialog has created the
     * field.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTagline.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userProfileManager = UserProfileManager.getInstance(getActivity());
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_change_tagline, null);

        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        editTagline = view.findViewById(R.id.change_tagline);
        // The text set in onShow also fires this watcher, so the OK button state matches the
        // starting text before any typing.
        editTagline.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updatePositiveButton();
            }
        });

        builder.setView(view);
        builder.setTitle(R.string.tagline_hint);

        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
            }

        });
        final Dialog dialog = builder.create();
        // Attaching the click listener to the button here, instead of through the builder, stops
        // AlertDialog from dismissing on OK; the dialog then stays up until the update reports
        // back.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getString returns null when newInstance left the key out.
                String tagline = getArguments() == null ? "" : getArguments().getString("tagline");
                editTagline.setText(tagline);
                AlertDialog sDialog = (AlertDialog) dialog;
                Button positiveButton = sDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String tagline = editTagline.getText().toString();
                        // The title changes to a waiting message as feedback while the request is
                        // running.
                        sDialog.setTitle(getString(R.string.please_wait));
                        userProfileManager.updateUserTagline(tagline, new TaskListener<String>() {
                            @Override
                            public void onSuccess(String result) {
                                // Called on the HTTP callback thread; views change on the main thread.
                                editTagline.post(() -> {
                                    updateTaglineOnActivity();
                                    hideKeyboard();
                                    dismiss();
                                });
                            }

                            private void updateTaglineOnActivity() {
                                // Any failure here, including a host that isn't
                                // UserProfileActivity, is caught, so the keyboard is still hidden
                                // and the dialog still dismissed.
                                try {
                                    ((UserProfileActivity) getActivity()).updateTagline(tagline);
                                } catch (Throwable t) {}
                            }

                            @Override
                            public void onError() {
                                // The error callback is also posted to the main thread, and the
                                // dialog stays open so the user can try again.
                                editTagline.post(() -> Snackbar.make(editTagline, R.string.connection_error, Snackbar.LENGTH_LONG).show());
                            }
                        });
                    }
                });
            }
        });
        return dialog;
    }

    private void updatePositiveButton() {
        boolean valid = isValidTagline();
        // Reads the live dialog through getDialog, so this only works once onCreateDialog has
        // returned.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(valid);
    }

    /**
     * For example, 100 characters pass, while 101 characters or an empty field disable OK.
     */
    private boolean isValidTagline() {
        String gitTagline = editTagline.getText().toString();
        return !TextUtils.isEmpty(gitTagline) && gitTagline.length() <= 100;
    }

}
