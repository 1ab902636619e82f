/*
 * Builds the comment-settings screen: a sign-in/sign-out button, a nickname editor, a
 * clear-blocked-users action, two switches stored through SharedPreference, and a line saying how
 * the user is signed in. It registers with SocialManager from view creation until onDestroy, and
 * with CommentsManager only between onStart and onStop, so comment events update the text, button
 * and dialogs only while the fragment is started. A successful login can open an identity chooser,
 * a chosen identity can open the terms dialog, and error codes lead to the login or terms dialogs
 * or to snackbars.
 */
package com.elnovik.menu;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.fragments.ChooseIdentityDialog;
import com.elnovik.fragments.CommentChangeDisplayNameDialog;
import com.elnovik.fragments.CommentLoginDialog;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

public class SocialSettingsFragment extends Fragment implements SocialManager.SocialListener {
    private SocialManager mSocialManager;
    private TextView loginButton;
    private TextView clearBlockedUsers;
    private View rootView;
    private TextView mCommentAsText;
    private CommentsManager commentsMgr;
    /**
     * Each switch mirrors a boolean preference, written by its change listener and read back when
     * the views are built.
     */
    private SwitchCompat mCommentsSwitch, mEnableReplyNotificaion;
    private ImageView mEditNickName;
    private Animation extra_zoom_in_animation;
    private ColorStateList csl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so commentsMgr is set by the time initViews and the
        // click handlers use it.
        commentsMgr = CommentsManager.getInstance(getActivity());
        mSocialManager = SocialManager.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing a null parent means the layout_* attributes on the inflated root are not
        // resolved against the container.
        rootView = inflater.inflate(R.layout.fragment_tab_social, null);
        // Pairs with removeSocialListener in onDestroy; SocialManager errors reach onError while
        // registered.
        mSocialManager.addSocialListener(this);
        initViews();
        return rootView;
    }

    private void initViews() {
        loginButton = rootView.findViewById(R.id.login_button);

        // The starting label comes from the static login state, but the click handler checks
        // isLoggedIn again on each tap rather than trusting the label.
        if (CommentsManager.isLoggedIn())
            loginButton.setText(R.string.signout);
        else
            loginButton.setText(R.string.signin);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommentsManager.isLoggedIn())
                    new CommentLoginDialog().show(getFragmentManager(), "CommentLogin");
                else {
                    // After logout the text is hidden and the label reset at once, without waiting
                    // for a listener callback.
                    commentsMgr.logout();
                    mCommentAsText.setVisibility(View.GONE);
                    loginButton.setText(R.string.signin);
                }
            }

        });
        mCommentAsText = rootView.findViewById(R.id.comment_as);
        mEditNickName = rootView.findViewById(R.id.edit_nickname);
        mEditNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentChangeDisplayNameDialog dialog = new CommentChangeDisplayNameDialog();
                dialog.show(getFragmentManager(), "change_dis");
            }
        });
        clearBlockedUsers = rootView.findViewById(R.id.clear_blocked_users);
        clearBlockedUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentsMgr.clearBlockedUsersList();
                Snackbar.make(clearBlockedUsers, R.string.done, Snackbar.LENGTH_LONG).show();

            }
        });
        extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.extra_zoom_in_animation);

        mCommentsSwitch = rootView.findViewById(R.id.enable_comments);
        mEnableReplyNotificaion = rootView.findViewById(R.id.reply_notifications);

        // The listeners are attached before setChecked below, so restoring a state fires them. For
        // example, with no stored value, readBoolean returns true, the switch turns from unchecked
        // to checked, and true is written back.
        mCommentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("comments_ena", isChecked);
            }
        });
        mEnableReplyNotificaion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("comments_reply_not", isChecked);
            }
        });

        mCommentsSwitch.setChecked(SharedPreference.readBoolean("comments_ena", true));
        mEnableReplyNotificaion.setChecked(SharedPreference.readBoolean("comments_reply_not", true));

        // Depends on mCommentAsText having been found above; it sets both the visibility and the
        // text of that line.
        updateCommentAsText();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoggedIn(SocialNetwork network) {

    }

    @Override
    public void onLoggedOut(SocialNetwork network) {

    }

    @Override
    public void onError(SocialNetwork network) {
        Snackbar.make(mCommentAsText, R.string.connection_error, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSocialManager.removeSocialListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added in onStart and removed in onStop, so CommentsManager callbacks never touch the
        // views while the fragment is stopped.
        commentsMgr.addListener(commentsListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        commentsMgr.removeListener(commentsListener);
    }

    /**
     * Extends BaseCommentListener so that only the callbacks this screen reacts to are overridden.
     */
    private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {

        @Override
        public void onLogin(boolean isSilent, boolean isRealLogin, ArrayList<LoginIdentity> identities) {
            if (isRealLogin)
                Snackbar.make(mCommentAsText, R.string.logged_in, Snackbar.LENGTH_LONG).show();

            // The order matters: when the network is "AndroidDevice" and the comments switch is
            // on, updateCommentAsText below replaces this commenting_as text with the
            // signed_in_anonymously text. If the switch is off, this text stays.
            if (CommentsManager.getNetworkName().equals("AndroidDevice")) {
                mCommentAsText.setText(getString(R.string.commenting_as, CommentsManager.getAnonymousNickname()));
            }
            // A silent login leaves the button label as it was.
            if (!CommentsManager.isLoggedInSilently()) {
                loginButton.setText(R.string.signout);
            }
            if (mCommentsSwitch.isChecked())
                updateCommentAsText();


            // The chooser opens only after a real login that returned at least one identity.
            // It uses the activity's support fragment manager, not this fragment's.
            if (isRealLogin && identities != null && !identities.isEmpty()) {
                ChooseIdentityDialog dialog = ChooseIdentityDialog.newInstance(identities);
                dialog.show(getActivity().getSupportFragmentManager(), "choose_identity");
            }
        }

        @Override
        public void onDisplayNameChanged(String newName) {
            if (CommentsManager.getNetworkName().equals("AndroidDevice")) {
                mCommentAsText.setText(getString(R.string.commenting_as, CommentsManager.getAnonymousNickname()));
            }
        }

        @Override
        public void onLoginIdentityChosen(LoginIdentity identity, boolean usingSmartLock) {
            super.onLoginIdentityChosen(identity, usingSmartLock);
            // The tag lookup keeps a second terms dialog from opening while one tagged "tos" is
            // already showing, and it is skipped once the terms are accepted.
            if (getFragmentManager().findFragmentByTag("tos") == null &&
                    !CommentsManager.isTOSAccepted()) {
                CommentTOSDialog tosDialog = new CommentTOSDialog();
                tosDialog.show(getFragmentManager(), "tos");
            }
        }

        @Override
        public void onError(int type, Object... data) {
            // 4: terms of service not accepted, 2: login required, 5: user banned
            if (type == 4) {
                CommentTOSDialog tosDialog = new CommentTOSDialog();
                tosDialog.show(getFragmentManager(), "tos");
            } else if (type == 2) {

                // need to login first
                CommentLoginDialog loginDialog = new CommentLoginDialog();
                loginDialog.show(getFragmentManager(), "CommentLogin");

            } else if (type == 5) {

                // For a ban, data[0] must hold the ban time as a Long; any other value ends the
                // handler without a message.
                if (data[0] == null || !(data[0] instanceof Long))
                    return;

                long banTime = (Long) data[0];

                // DateTimeUtil.getBanTime turns the long into the text placed in the banned
                // message.
                String banText = DateTimeUtil.getBanTime(banTime);

                Snackbar.make(mCommentAsText, getString(R.string.banned, banText), Snackbar.LENGTH_LONG).show();

            } else if (type == -1) {
                // Error types not handled here are ignored without any feedback.
                Snackbar.make(mCommentAsText, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Hidden when logged out. For the "AndroidDevice" network it shows the stored "comments_an"
     * string, defaulting to empty. Otherwise "Google", "Facebook" and "Twitter" are swapped for
     * localized names and any other network name is shown as it is; for example, "Twitter" becomes
     * R.string.twitter in the signed_in_with text.
     */
    private void updateCommentAsText() {
        if (CommentsManager.isLoggedIn()) {
            mCommentAsText.setVisibility(View.VISIBLE);
            if (CommentsManager.getNetworkName().equals("AndroidDevice")) {
                mCommentAsText.setText(getString(R.string.signed_in_anonymously,
                        SharedPreference.readString("comments_an", "")));
            } else {
                String networkName = CommentsManager.getNetworkName();

                if ("Google".equals(networkName))
                    networkName = getString(R.string.google);
                else if ("Facebook".equals(networkName))
                    networkName = getString(R.string.facebook);
                else if ("Twitter".equals(networkName))
                    networkName = getString(R.string.twitter);

                mCommentAsText.setText(getString(R.string.signed_in_with, networkName));
            }
        } else
            mCommentAsText.setVisibility(View.GONE);
    }

}
