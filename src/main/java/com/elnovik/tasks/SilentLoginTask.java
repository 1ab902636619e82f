package com.elnovik.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SmartLockHelper;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;

/**
 * Logs the user in without asking. Started at launch by CommentsManager.doInitialSilentLogin with
 * no credential, and by SocialManager.onActivityResult with the credential the user picked in the
 * Smart Lock resolution (request code 10). It runs off the main thread because the Smart Lock
 * request and Google's silent sign-in block.
 *
 * Without a credential: a logged-in Google user gets a fresh id token (the token is kept only in
 * memory); any other logged-in user is left as is. A user who is not logged in gets the Smart Lock
 * credential if one is saved, otherwise the anonymous device login.
 * With a credential (id "networkId::userName", see SmartLockHelper.getFinalId): the credential's
 * network is signed in silently for that account, a temporary login lists the identities, and the
 * one with the credential's user name is set as the login.
 */
public class SilentLoginTask extends AsyncTask<Credential, Void, Void> {

    private static final String TAG = SilentLoginTask.class.getSimpleName();

    private final Activity activity;
    private final CommentsManager commentsManager;

    public SilentLoginTask(Activity activity) {
        this.activity = activity;
        this.commentsManager = CommentsManager.getInstance(activity);
    }

    @Override
    protected Void doInBackground(Credential... params) {
        Credential credential = params != null && params.length > 0 ? params[0] : null;
        if (credential == null) {
            if (CommentsManager.isLoggedIn()) {
                if (CommentsManager.NETWORK_GOOGLE.equals(CommentsManager.getNetworkName())) {
                    commentsManager.reviveGoogleLogin();
                }
                return null;
            }
            try {
                credential = SmartLockHelper.request(activity);
            } catch (RuntimeException e) {
                // No Play services on the device
                LogUtils.LOGW(TAG, "SmartLock request failed " + e.getMessage());
            }
        }
        if (credential == null || !loginWithCredential(credential)) {
            commentsManager.loginSilently(null);
        }
        return null;
    }

    private boolean loginWithCredential(Credential credential) {
        final String[] ids = SmartLockHelper.splitIds(credential.getId());
        final SocialNetwork social;
        if (SmartLockHelper.LOGIN_IDENTITY_GOOGLE.equals(credential.getAccountType())) {
            social = SocialManager.getInstance().getGoogleSocial();
        } else if (SmartLockHelper.LOGIN_IDENTITY_FACEBOOK.equals(credential.getAccountType())) {
            social = SocialManager.getInstance().getFacebookSocial();
        } else {
            social = null;
        }
        if (social == null || ids == null || ids.length < 2) {
            return false;
        }
        LogUtils.LOGI(TAG, "SmartLock logging in to " + social.getNetworkName());

        final CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
            @Override
            public void onLogin(boolean isSilent, boolean isRealLogin, ArrayList<LoginIdentity> identities) {
                if (isSilent || isRealLogin) {
                    return;
                }
                commentsManager.removeListener(this);
                if (identities != null) {
                    for (LoginIdentity identity : identities) {
                        if (ids[1].equals(identity.userName)) {
                            commentsManager.setLoginIdentity(identity, social.getNetworkName(), true);
                            return;
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, Object... objects) {
                commentsManager.removeListener(this);
            }
        };
        final SocialManager.SocialListener socialListener = new SocialManager.SocialListener() {
            @Override
            public void onLoggedIn(SocialNetwork socialNetwork) {
                if (socialNetwork == social) {
                    SocialManager.getInstance().removeSocialListener(this);
                    commentsManager.addListener(commentsListener);
                    commentsManager.login(false, social);
                }
            }

            @Override
            public void onLoggedOut(SocialNetwork socialNetwork) {
            }

            @Override
            public void onError(SocialNetwork socialNetwork) {
                if (socialNetwork == social) {
                    // The removal is posted, so it runs after the current dispatch ends
                    final SocialManager.SocialListener listener = this;
                    new Handler(Looper.getMainLooper()).post(
                            () -> SocialManager.getInstance().removeSocialListener(listener));
                    commentsManager.loginSilently(null);
                }
            }
        };
        SocialManager.getInstance().addSocialListener(socialListener);
        try {
            // Google signs in here and now; Facebook answers through the activity's result
            social.loginSilently(activity, ids[0]);
        } catch (RuntimeException e) {
            LogUtils.LOGW(TAG, "SmartLock silent sign-in failed " + e.getMessage());
        }
        if (social == SocialManager.getInstance().getGoogleSocial() && !social.isLoggedIn()) {
            SocialManager.getInstance().removeSocialListener(socialListener);
            return false;
        }
        return true;
    }
}
