/*
 * Dialog that lets the user choose which login identity to comment with, from a list passed in
 * through the arguments. Rows are built only for anonymous identities and for social ones whose
 * network is logged in. Picking a row either sets that identity as the login with the root social
 * identity's network, or, for an anonymous identity with no display name, first opens a nickname
 * dialog as a child. The CommentsManager listener registered in onCreate then gets the new name,
 * links the identities and finishes the login, which dismisses this dialog. chosenIdentity is the
 * state shared between the click handler and that callback.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SmartLockHelper;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.ImageLoader;

import java.util.ArrayList;

public class ChooseIdentityDialog extends DialogFragment {

    CommentsManager commentsMgr;

    /**
     * Set by a row click and read later by the display-name callback, so it stays null until the
     * user picks a row.
     */
    private LoginIdentity chosenIdentity;
    private ArrayList<LoginIdentity> identities;

    public static ChooseIdentityDialog newInstance(ArrayList<LoginIdentity> identities) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("identities", identities);
        ChooseIdentityDialog fragment = new ChooseIdentityDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate and removing in onDestroy keeps the listener active while the
        // child nickname dialog is open.
        commentsMgr = CommentsManager.getInstance(getActivity());
        commentsMgr.addListener(commentsListener);
        // Arguments written by newInstance under the same key; any other creation path leaves
        // identities null, and then no rows are built.
        identities = getArguments().getParcelableArrayList("identities");
    }

    @Override @NonNull public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.great));

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View contentView = inflater.inflate(R.layout.dialog_choose_identity, null);
        builder.setView(contentView);

        final ViewGroup container = contentView.findViewById(R.id.container);
        ImageLoader imageLoader = new ImageLoader(getContext());
        if (identities != null) {
            for (LoginIdentity identity : identities) {
                if (!identity.isAnonymous()) {
                    // only offer social identities whose network is currently logged in
                    SocialNetwork social = SocialManager.getInstance().getSocialWithNetworkName(identity.networkName);
                    if (social == null || !social.isLoggedIn()) {
                        continue;
                    }
                }
                ViewGroup v = (ViewGroup) inflater.inflate(R.layout.choose_identity_row, container, false);
                imageLoader.loadUserAvatar(((ImageView) v.findViewById(R.id.image_avatar)), identity.networkName, identity.userName);
                TextView tv = v.findViewById(R.id.text_identity);
                tv.setText(identity.displayName);
                // An anonymous identity with no display name shows a prompt to choose a nickname
                // in place of an empty label.
                if (identity.isAnonymous() && TextUtils.isEmpty(identity.displayName)) {
                    tv.setText(getString(R.string.choose_nickname));
                }
                // The identity travels on the row's tag, so the click handler needs no index into
                // the list.
                v.setTag(identity);
                container.addView(v);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        LoginIdentity tag = (LoginIdentity) v.getTag();
                        chosenIdentity = tag;
                        // Anonymous without a name needs a nickname first; the login then finishes
                        // in commentsListener once CommentsManager reports the new name.
                        if (tag.isAnonymous() && TextUtils.isEmpty(tag.displayName)) {
                            DialogFragment changeDisplayNameDialog = new CommentChangeDisplayNameDialog();
                            changeDisplayNameDialog.show(getChildFragmentManager(), CommentChangeDisplayNameDialog.TAG);
                        } else {
                            setLoginIdentity(getSocialIdentity());
                        }
                    }
                });
            }
        }

        return builder.create();
    }

    /**
     * Runs after any display-name change reported while registered; it acts only once a row has
     * been picked, copying the name onto the chosen identity before linking it to the root social
     * identity.
     */
    private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override public void onDisplayNameChanged(String displayName) {
            if (chosenIdentity != null) {
                chosenIdentity.displayName = displayName;
                LoginIdentity socialIdentity = getSocialIdentity();
                if (socialIdentity != null) {
                    commentsMgr.linkIdentity(chosenIdentity, socialIdentity);
                }
                setLoginIdentity(socialIdentity);
            }
        }
    };

    /**
     * The name change is requested only when a root social identity exists and the picked identity
     * is anonymous.
     */
    public void onDisplayNameChosen(String displayName) {
        LoginIdentity toLinkIdentity = getSocialIdentity();
        if (toLinkIdentity != null && chosenIdentity.isAnonymous()) {
            commentsMgr.changeDisplayName(displayName, chosenIdentity);
        }
    }

    private void setLoginIdentity(LoginIdentity socialIdentity) {
        // Without a picked row nothing is set and the dialog stays open. Without a root social
        // identity there is no network to link from, so none is passed and no credential saved.
        if (chosenIdentity != null) {
            String fromNetwork = socialIdentity != null ? socialIdentity.networkName : null;
            commentsMgr.setLoginIdentity(chosenIdentity, fromNetwork, false);
            SocialNetwork social = SocialManager.getInstance().getSocialWithNetworkName(fromNetwork);
            if (social != null) {
                // Saves the picked identity's credential from its network through the SmartLock
                // helper; if the network name is unknown the login still goes ahead without
                // saving.
                SmartLockHelper.saveCredential(getActivity(), social.getCredential(chosenIdentity));
            }
            dismiss();
        }
    }

    /**
     * Returns the first identity that is both non-anonymous and marked as root, or null when the
     * list has none.
     */
    public LoginIdentity getSocialIdentity() {
        for (LoginIdentity identity : identities) {
            if (!identity.isAnonymous() && identity.rootIdentity) {
                return identity;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        commentsMgr.removeListener(commentsListener);
    }
}
