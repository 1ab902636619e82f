/*
 * Asks the user what to do with an answer being composed when leaving: keep the draft, clear it,
 * or just close the menu. The first two options save through the soapbox manager and then finish
 * the hosting activity. The question and answer ids come from the arguments set by newInstance.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxManager;

import javax.inject.Inject;

public class DismissAnswerComposeDialog extends BaseDialogFragment {

    public static DismissAnswerComposeDialog newInstance(long questionId, long answerId) {
		Bundle bundle = new Bundle();
        bundle.putLong("parent_id", questionId);
        bundle.putLong("itemID", answerId);
		DismissAnswerComposeDialog dialog = new DismissAnswerComposeDialog();
		dialog.setArguments(bundle);
        return dialog;
	}
	
	/**
	 * Set by the application component in onCreateDialog, so it stays null until that call.
	 */
	@Inject SoapboxManager soapboxManager;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Injection has to happen before any click handler can use soapboxManager.
        ElnoVikApplication.getinstance().getAppComponent().inject(this);
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setItems(R.array.dismiss_compose_answer_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        boolean finish = false;
                        // Option 0 saves the text of the host activity's edit_body field, and
                        // option 1 saves an empty draft. Any other index only dismisses the dialog
                        // and leaves the activity open.
                        if (which == 0) {
                            // Save the draft and then dismiss.
                            EditText editText = getActivity().findViewById(R.id.edit_body);
                            String draftText = editText.getText().toString();
                            soapboxManager.saveAnswerDraft(draftText, getQuestionID(), getAnswerID());
                            finish = true;
                        } else if (which == 1) {
                            // Clear the draft and then dismiss.
                            soapboxManager.saveAnswerDraft("", getQuestionID(), getAnswerID());
                            finish = true;
                        }

                        dismiss();
                        if(finish) {
                            getActivity().finish();
                        }
                    }
                }).create();

        dialog.show();
        return dialog;
    }


    /**
     * Returns -1 when the argument is missing; the same default applies in getAnswerID.
     */
    private long getQuestionID() {
        return getArguments().getLong("parent_id", -1);
    }

    private long getAnswerID() {
        return getArguments().getLong("itemID", -1);
    }
}
