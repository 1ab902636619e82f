/*
 * Implements every CommentsManager.CommentsListener callback with an empty body. A subclass
 * overrides only the events it needs and inherits no-ops for the rest, including the login,
 * logout, identity and display-name events. Nothing is stored and no callback has any effect here,
 * so the callbacks can arrive in any order.
 */
package com.elnovik.features.comments;

import com.elnovik.model.Comment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialNetwork;

import java.util.ArrayList;

public class BaseCommentsListener implements CommentsManager.CommentsListener {
    @Override
    public void onPosted(Comment comment, int position, long id) {

    }

    @Override
    public void onReplied(Comment comment, int position, long id) {

    }

    @Override
    public void onReported(Comment comment, long id) {

    }

    @Override
    public void onVoted(Comment comment, boolean upvote, long id) {

    }

    @Override
    public void onError(int type, Object... args) {

    }

    @Override
    public void onMigrate(SocialNetwork network) {

    }

    @Override
    public void onLogin(boolean isSilent, boolean isRealLogin, ArrayList<LoginIdentity> identities) {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onLoginIdentityChosen(LoginIdentity identity, boolean usingSmartLock) {

    }

    @Override
    public void onIdentityLinked(String fromNetwork, String toNetwork) {

    }

    @Override
    public void onDisplayNameChanged(String newDisplayName) {

    }

    @Override
    public void onUserBlocked(String authorNetworkId) {

    }
}
