/*
 * Congratulates the user on finishing the invite challenge, with their display name and the
 * installs count passed through newInstance. For anonymous or silent comment sessions it also
 * shows buttons that move the account to a social network. A click starts that network's login,
 * whose result arrives in onLoggedIn, or calls migrate directly if the user is already signed in
 * there. loginListener then reports migration success, or offers a retry on a migrate error.
 * onActivityResult passes every result on to all three networks so their login flows can finish.
 */
package com.elnovik.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;

public class MassiveInviteCompletedDialog extends DialogFragment implements SocialManager.SocialListener, View.OnClickListener
{
    /**
     * Canonical class name, usable as the fragment tag when showing the dialog.
     */
    public static final String TAG = MassiveInviteCompletedDialog.class.getCanonicalName();

    /**
     * The count goes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so onCreateDialog can read it back.
     */
    public static MassiveInviteCompletedDialog newInstance(long installsObtained) {
        MassiveInviteCompletedDialog dialog = new MassiveInviteCompletedDialog();
        Bundle b = new Bundle();
        b.putLong("installs_obtained", installsObtained);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onCreateDialog runs before onActivityCreated in the fragment lifecycle, so loginListener
        // is already built when it is registered below.
        super.onActivityCreated(savedInstanceState);

        socialManager = SocialManager.getInstance();
        socialManager.addSocialListener(this);

        commentsManager = CommentsManager.getInstance(getContext());
        commentsManager.addListener(loginListener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null root because the AlertDialog supplies the parent; the annotation
        // silences the lint warning about that.
        @SuppressLint("InflateParams")
        final View v = inflater.inflate(R.layout.dialog_massive_invite_completed, null);
        TextView title = v.findViewById(R.id.header_title);
        TextView subtitle = v.findViewById(R.id.header_subtitle);

        View migrateContainer = v.findViewById(R.id.migrate_container);
        TextView warningText = v.findViewById(R.id.warning_text);
        TextView signInText = v.findViewById(R.id.sign_in_text);

        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        warningText.setText(R.string.massive_invite_migrate_warning);
        signInText.setText(R.string.massive_invite_migrate_sign_in);
        CommentsManager.getInstance(getContext());
        // The migrate section, and its button wiring, exist only for anonymous or silent sessions.
        // Otherwise the header gets padding of 24 at top and bottom and the section is hidden.
        if (CommentsManager.isLoggedInAnonymously() || CommentsManager.isLoggedInSilently()) {
            migrateContainer.setVisibility(View.VISIBLE);
            initSocialNetworksUI(v);

        } else {
            View header = ((View) subtitle.getParent());

            UIUtils.setPaddingTop(header,24);
            UIUtils.setPaddingBottom(header,24);

            migrateContainer.setVisibility(View.GONE);
        }

        // An empty name keeps the title format valid when nobody is logged in.
        String userName = CommentsManager.isLoggedIn() ? CommentsManager.getCurrentDisplayName() : "";
        long installsObtained = getArguments().getLong("installs_obtained");
        title.setText(getString(R.string.massive_dialog_completed_title, userName));
        // The subtitle takes the installs count from the arguments and the app name.
        subtitle.setText(getString(R.string.massive_dialog_completed_subtitle, installsObtained, getString(R.string.app_name)));


        builder.setView(v);

        // Only ERROR_MIGRATE is handled here; other error codes are ignored by this dialog.
        loginListener = new CommentsManager.BaseCommentListener() {
            @Override
            public void onError(int errorCode, final Object... extra) {
                if(errorCode == Constants.Errors.ERROR_MIGRATE){
                    Snackbar.make(v, R.string.unknown_error,
                            Snackbar.LENGTH_LONG).setAction(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // instanceof is false for null, so Retry does nothing unless the error
                            // carried a SocialNetwork in extra[0].
                            if(extra[0] instanceof SocialNetwork) {
                                commentsManager.migrate((SocialNetwork) extra[0]);
                            }
                        }
                    }).show();
                }
            }

            @Override
            public void onMigrate(SocialNetwork networkInfo) {
                // getString needs an attached fragment, so a migration reported after detach shows
                // nothing.
                if (isAdded()) {
                    Snackbar.make(v, getString(R.string.migration_succeeded, networkInfo.getNetworkName()),
                            Snackbar.LENGTH_LONG).show();
                }
            }
        };

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Called only from the migrate branch, so in the other branch the buttons get no click
     * listener.
     */
    private void initSocialNetworksUI(View root){
        View loginFacebook = root.findViewById(R.id.login_facebook_container);
        View loginTwitter = root.findViewById(R.id.login_twitter_container);
        View loginGoogle = root.findViewById(R.id.login_google_container);
        loginFacebook.setOnClickListener(this);
        loginTwitter.setOnClickListener(this);
        loginGoogle.setOnClickListener(this);
    }

    /**
     * Set in onActivityCreated; the click, result and destroy handlers rely on both being set.
     */
    CommentsManager commentsManager;
    SocialManager socialManager;
    private CommentsManager.BaseCommentListener loginListener;


    @Override
    public void onLoggedIn(SocialNetwork networkInfo) {
        // A finished network login here leads to a migration, not to a comments login as on the
        // login screen.
        commentsManager.migrate(networkInfo);
    }

    @Override
    public void onLoggedOut(SocialNetwork networkInfo) {

    }

    @Override
    public void onError(SocialNetwork networkInfo) {

    }

    @Override
    public void onClick(View v) {
        // When the user is not signed into the network, its login starts first and onLoggedIn does
        // the migration; when signed in, the migration starts at once.
        if (v.getId() == R.id.login_facebook_container) {
            if (!socialManager.isFacebookLoggedIn()) {
                socialManager.getFacebookSocial().login(getActivity());
            } else {
                commentsManager.migrate(socialManager.getFacebookSocial());
            }
        } else if (v.getId() == R.id.login_twitter_container) {
            if (!socialManager.isTwitterLoggedInIn()) {
                socialManager.getTwitterSocial().login(getActivity());
            } else {
                commentsManager.migrate(socialManager.getTwitterSocial());
            }
        } else if (v.getId() == R.id.login_google_container) {
            if (!socialManager.isGoogleLoggedIn()) {
                socialManager.getGoogleSocial().login(getActivity());
            } else {
                commentsManager.migrate(socialManager.getGoogleSocial());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to all three networks, and each network's own handler receives
        // it.
        socialManager.getFacebookSocial().onActivityResult(requestCode, resultCode, data);
        socialManager.getTwitterSocial().onActivityResult(requestCode, resultCode, data);
        socialManager.getGoogleSocial().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from both singletons, which would otherwise keep calling this destroyed
        // dialog.
        socialManager.removeSocialListener(this);
        commentsManager.removeListener(this.loginListener);
    }
}
