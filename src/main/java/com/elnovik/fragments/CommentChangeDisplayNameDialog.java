/*
 * Dialog for entering a comment nickname and sending it to CommentsManager. The OK button is
 * enabled only while the text is longer than two characters, and pressing it sends the change on a
 * background thread without closing the dialog. The outcome comes back through the listener
 * registered in onCreate and removed in onDestroy: success hides the keyboard and dismisses, while
 * a name-in-use error shows a message with the rejected nickname and animates it.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;

public class CommentChangeDisplayNameDialog extends DialogFragment {

    /**
     * Tag that callers such as ChooseIdentityDialog use when showing this dialog.
     */
    public static final String TAG = "change_dis";
    private EditText mNicknameEdit;
    CommentsManager commentsMgr;
    private TextView errorView;

    private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override public void onDisplayNameChanged(String displayName) {
            hideKeyboard();
            CommentChangeDisplayNameDialog.this.dismiss();
        }

        @Override public void onError(int error, Object... params) {
            switch (error) {
                // nickname already in use
                case Constants.Errors.ERROR_DUPLICATE_DISPLAY_NAME:
                    // params[0] carries the rejected nickname; a non-string or null params leaves
                    // the error view hidden.
                    if (params != null) {
                        if (params[0] instanceof String) {
                            errorView.setVisibility(View.VISIBLE);
                            String nickname = (String) params[0];
                            errorView.setText(getString(R.string.error_nickname_in_use, nickname));
                            // Shows the message and then runs the UIUtils.shake animation on the
                            // error view.
                            UIUtils.shake(errorView).start();
                        }
                    }
                    break;
            }
        }
    };

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mNicknameEdit.getWindowToken(), 0);
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentsMgr = CommentsManager.getInstance(getActivity());
        commentsMgr.addListener(commentsListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        commentsMgr.removeListener(commentsListener);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_change_display_name, null);

        errorView = v.findViewById(R.id.text_error);
        errorView.setVisibility(View.GONE);

        // A null listener leaves the button in place; the real handler is attached after show so a
        // press doesn't dismiss the dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        mNicknameEdit = v.findViewById(R.id.change_nickname);
        mNicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-checks the length rule and updates the OK button's enabled state.
                updatePositiveButton();
            }
        });
        builder.setView(v);
        builder.setTitle(R.string.choose_nickname);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                hideKeyboard();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                AlertDialog newDialog = (AlertDialog) dialog;
                // Buttons exist only once the dialog is shown, so the handler is replaced here;
                // the dialog then stays open until the success callback dismisses it.
                Button b = newDialog.getButton(Dialog.BUTTON_POSITIVE);
                b.setEnabled(isValidNickname());
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // The text is read on the main thread before the background work starts,
                        // so the task holds a fixed string.
                        final String name = mNicknameEdit.getText().toString();
                        new AsyncTask<Void, Void, Void>() {
                            @Override protected Void doInBackground(Void... params) {
                                // The change request runs on the shared thread pool, off the main
                                // thread; its result arrives through commentsListener.
                                commentsMgr.changeDisplayName(name);
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
        });
        return dialog;
    }

    private void updatePositiveButton() {
        boolean validNickname = isValidNickname();
        AlertDialog d = (AlertDialog) getDialog();
        // getDialog() is cast to the AlertDialog built in onCreateDialog.
        d.getButton(Dialog.BUTTON_POSITIVE).setEnabled(validNickname);
    }

    public boolean isValidNickname() {
        // More than two characters is valid: "ab" has length 2 and is rejected, and "abc" has
        // length 3 and is accepted.
        return mNicknameEdit.getText().toString().length() > 2;
    }
}
