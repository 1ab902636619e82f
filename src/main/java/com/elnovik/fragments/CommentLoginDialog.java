/*
 * Lets the user pick Facebook, Twitter or Google to sign in for commenting, but only after a
 * terms-of-service checkbox is ticked. Listeners are registered with the shared CommentsManager
 * and SocialManager in onCreate and removed in onDestroy. Pressing OK either starts the chosen
 * network's own login, whose result comes back through onActivityResult and then onLoggedIn, or,
 * if that network is already signed in, goes straight to commentsManager.login. The comments login
 * result then reaches commentsListener, which closes the dialog. The terms link opens
 * CommentTOSDialog with this fragment as target, and its onDismissed callback resyncs the
 * checkbox.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

public class CommentLoginDialog extends DialogFragment implements SocialManager.SocialListener, CommentTOSDialog.TOSDialogListener {
    SocialManager socialManager;
    CommentsManager commentsManager;
    RadioGroup radioGroup;
    ProgressBar progressBar;
    CheckBox TOSCheckBox;
    public static final String TAG = "CommentLogin";

    /**
     * The state value goes into the fragment arguments so it is kept when the system recreates the
     * dialog.
     */
    public static DialogFragment newInstance(int state) {
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        CommentLoginDialog inst = new CommentLoginDialog();
        inst.setArguments(bundle);
        return inst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both managers are obtained through getInstance, so the listeners added here stay
        // registered until onDestroy removes them.
        commentsManager = CommentsManager.getInstance(getActivity());
        commentsManager.addListener(commentsListener);
        socialManager = SocialManager.getInstance();
        socialManager.addSocialListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b  = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_comment_choose_network, null);
        final String title = getString(R.string.choose_network);
        b.setView(view).setTitle(title);
        b.setPositiveButton(R.string.ok, null);
        b.setNegativeButton(R.string.cancel, null);
        progressBar = view.findViewById(R.id.progress);
        TOSCheckBox = view.findViewById(R.id.checkbox);
        // Every tick or untick writes the same "comments_tos" preference that CommentTOSDialog
        // writes, so both places share one stored acceptance flag.
        TOSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("comments_tos", isChecked);
            }});
        TextView linkText = view.findViewById(R.id.tos_text);
        linkText.setPaintFlags(linkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommentTOSDialog frag = new CommentTOSDialog();
                // Making this fragment the target lets CommentTOSDialog.sendCallback reach
                // onDismissed here once the user answers.
                frag.setTargetFragment(CommentLoginDialog.this, 0);
                frag.show(getActivity().getSupportFragmentManager(), "tos");
            }
        });
        radioGroup = view.findViewById(R.id.radio_networks);
        // Facebook is selected by default, so the OK handler always finds one of the three network
        // ids checked.
        radioGroup.check(R.id.radio_facebook);

        final AlertDialog d = b.create();
        // The buttons are given their click handlers here because AlertDialog.getButton returns
        // them only once the dialog exists. Setting a View.OnClickListener directly on a button
        // replaces the dialog's own handler, so OK no longer closes the dialog on its own and can
        // stay open while login runs.
        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                setNegativeText(R.string.cancel);
                getDialog().setTitle(R.string.choose_network);
                final AlertDialog d = (AlertDialog) dialog;
                Button cancelBut = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelBut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                Button okBut = d.getButton(AlertDialog.BUTTON_POSITIVE);
                okBut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checkbox is the gate: with it unticked, a Snackbar asks for
                        // agreement and no login starts.
                        if (!TOSCheckBox.isChecked()){
                            Snackbar.make(TOSCheckBox, R.string.please_agree_tos, Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        int id = radioGroup.getCheckedRadioButtonId();
                        if (id == R.id.radio_facebook){
                            // If the network is not yet signed in, only its own login flow starts
                            // here; the comments login follows later in onLoggedIn.
                            if (!socialManager.isFacebookLoggedIn()) {
                                socialManager.getFacebookSocial().login(getActivity());
                            } else {
                                commentsManager.login(socialManager.getFacebookSocial());
                            }
                        } else if (id == R.id.radio_twitter){
                            if (!socialManager.isTwitterLoggedInIn()) {
                                socialManager.getTwitterSocial().login(getActivity());
                            } else {
                                commentsManager.login(socialManager.getTwitterSocial());
                                showProgress();
                            }
                        } else if (id == R.id.radio_google){
                            if (!socialManager.isGoogleLoggedIn()) {
                                socialManager.getGoogleSocial().login(getActivity());
                            } else {
                                commentsManager.login(socialManager.getGoogleSocial());
                                showProgress();
                            }
                        }
                    }
                });
            }
        });
        return d;
    }

    /**
     * The listener receives every login or error event from the shared CommentsManager while it is
     * registered. It closes the dialog whether or not isRealLogin is true, and on any error as
     * well.
     */
    private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onLogin(boolean isSilent, boolean isRealLogin, ArrayList<LoginIdentity> identities) {
            progressBar.setVisibility(View.GONE);
            dismiss();
        }

        @Override
        public void onError(int errorCode, Object... response) {
            dismiss();
        }
    };

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * This needs the dialog to be shown already, because before that getDialog or getButton cannot
     * give the negative button.
     */
    private void setNegativeText(int strId){
        AlertDialog d = (AlertDialog) getDialog();
        Button but = d.getButton(AlertDialog.BUTTON_NEGATIVE);
        but.setText(getString(strId));
    }
    /**
     * Removing both listeners matches the registrations in onCreate, so the managers no longer
     * call back into a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        socialManager.removeSocialListener(this);
        commentsManager.removeListener(commentsListener);
    }

    /**
     * This is the second step after a network login started from the OK button: that network is
     * passed to the comments login, and the progress bar stays visible until commentsListener
     * hides it.
     */
    @Override
    public void onLoggedIn(SocialNetwork network) {
        commentsManager.login(network);
        showProgress();
    }

    @Override
    public void onLoggedOut(SocialNetwork network) {

    }

    /**
     * A network error only hides the progress bar and shows a message. The dialog stays open so
     * the user can pick again and retry.
     */
    @Override
    public void onError(SocialNetwork network) {
        Snackbar.make(radioGroup, R.string.connection_error, Snackbar.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Results from the network login activities arrive here and are passed to SocialManager, which
     * reports the outcome through onLoggedIn or onError.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    /**
     * CommentTOSDialog calls this after it has written its choice, so the checkbox is set again
     * from CommentsManager.isTOSAccepted.
     */
    @Override
    public void onDismissed() {
        TOSCheckBox.setChecked(CommentsManager.isTOSAccepted());
    }
}
