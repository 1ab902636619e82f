/*
 * Implements the network contract for Twitter using the Twitter SDK. login starts authorization
 * with a shared callback that stores the token, secret and user name in shared preferences and
 * then reports the login to SocialManager. The SDK delivers that result only when the activity
 * result reaches onActivityResult here. Login state, tokens and user name are read from the SDK's
 * active session, not from the stored preferences. getAuthHeaderValue signs a GET to the avatar
 * URL and returns one header value from the signed set.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.model.LoginIdentity;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Map;

public class TwitterSocial implements SocialNetwork {


    // Constants
    private static final String TAG = TwitterSocial.class.getCanonicalName();

    // Helpers / Managers
    private TwitterAuthClient mAuthClient;

    // Private Fields
    private Callback<TwitterSession> callback;

    /**
     * The auth client and callback are built once and reused by every login call.
     */
    public TwitterSocial(){
        mAuthClient = new TwitterAuthClient();


        callback = new Callback<TwitterSession>(){
            @Override
            public void success(Result<TwitterSession> result) {
                // The three values are stored under these keys before listeners hear about the
                // login.
                SharedPreference.writeString("twitter_token", result.data.getAuthToken().token);
                SharedPreference.writeString("twitter_secret", result.data.getAuthToken().secret);
                SharedPreference.writeString("twitter_user", result.data.getUserName());

                LogUtils.LOGI(TAG, "Logged in to Twitter successfully");
                SocialManager.getInstance().onLoggedIn(TwitterSocial.this);
            }

            @Override
            public void failure(TwitterException e) {
                // A failed sign-in is only logged.
                LogUtils.LOGI(TAG, "Error signing in to Twitter, make sure to override onActivityResult on the activity sign in is called");
                LogUtils.LOGE(TAG, e.getMessage());
            }
        };
    }

    @Override
    public String getNetworkName() {
        return "Twitter";
    }

    @Override
    public void login(Context context) {
        // context must be an Activity, otherwise the cast throws ClassCastException.
        mAuthClient.authorize((Activity) context, callback);
    }

    /**
     * Does nothing for Twitter. share below is also empty.
     */
    @Override
    public void loginSilently(Context context, String expectedNetworkId) {

    }

    @Override
    public void logout(Context context) {
        // The SDK session is cleared before listeners are told, so isLoggedIn is already false
        // when they run.
        TwitterCore.getInstance().logOut();
        // SocialManager#onLoggedOut
        SocialManager.getInstance().onLoggedOut(this);
    }

    @Override
    public void share(Context context, String comment, String title, String url) {

    }

    @Override
    public boolean isLoggedIn() {
        // True only for a non-expired session with a non-empty token. When there is no session,
        // getAccessToken returns null and the check stops before isExpired could be called on a
        // null token.
        return !(TextUtils.isEmpty(getAccessToken())) && !(TextUtils.isEmpty(getAccessToken())) && !getAuthToken().isExpired();
    }

    @Override
    public String getAccessToken() {
        if (getAuthToken() != null) {
            return getAuthToken().token;
        }
        return null;
    }

    @Override
    public String getAccessSecret() {
        // Requires an active session, because getAuthToken returns null without one.
        return getAuthToken().secret;
    }

    @Override
    public String getAvatarURL(String username) {
        // Places the argument into the user_id query parameter, so "42" gives a URL ending in
        // user_id=42.
        return String.format("https://api.twitter.com/1.1/users/show.json?user_id=%1$s", username);
    }

    @Override
    public Credential getCredential(LoginIdentity loginIdentity) {
        // Twitter logins never produce a Smart Lock credential.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Without this call, the authorize callback set up in the constructor never fires.
        mAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    private TwitterAuthToken getAuthToken() {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        // Null when no session is active, which getAccessToken and isLoggedIn rely on.
        return session != null ? session.getAuthToken() : null;
    }

    @Override
    public String getUsername() {
        // Returns an empty string rather than null when logged out.
        if (isLoggedIn()) {
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            return session.getUserName();
        }
        return "";
    }

    public String getAuthHeaderValue(String username) {
        // Returns null, not an empty string, when there is no valid session.
        if (!SocialManager.getInstance().getTwitterSocial().isLoggedIn())
            return null;
        TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
        TwitterAuthToken authToken = ((TwitterSession) TwitterCore.getInstance()
                .getSessionManager().getActiveSession())
                .getAuthToken();

        OAuthSigning authSigning = new OAuthSigning(authConfig, authToken);

        String authHeaderValue = "";
        String url = getAvatarURL(username);
        // Signs a GET to the avatar URL. The loop keeps the value of the second entry in the map's
        // iteration order, so entries [A, B, C] give B's value, and fewer than two entries leave
        // the empty string.
        Map<String, String> authHeaders = authSigning.getOAuthEchoHeaders("GET", url, null);
        int counter = 0;
        for (Map.Entry<String, String> entry : authHeaders.entrySet()) {
            if (counter == 1) {
                authHeaderValue = entry.getValue();
            }
            counter++;
        }
        return authHeaderValue;
    }
}
