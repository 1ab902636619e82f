/*
 * Implements SocialNetwork on Google Sign-In through GoogleApiClient. The ID token is kept in
 * memory as the access token, and the display name, account id and email are kept in shared
 * preferences. Interactive login launches the sign-in intent, and onActivityResult passes the
 * result to handleResult, reporting to SocialManager only when an ID token was stored.
 * loginSilently, getSignInResult and refreshToken wait synchronously for a connection and a silent
 * sign-in, so they block their thread. Logout clears local state first and then signs out over a
 * connected client, connecting one if needed.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

public class GoogleSocial implements SocialNetwork, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = GoogleSocial.class.getCanonicalName();
    /**
     * Identifies this class's sign-in result in onActivityResult; other request codes are not
     * parsed.
     */
    private static final int RC_SIGN_IN = 9091;
    /**
     * Held only in memory and never persisted, unlike the profile fields saved by handleResult.
     */
    private String accessToken;
    private GoogleApiClient googleApiClient;
    private boolean isLoggedIn;
    private String apiKey;
    /**
     * Set by interactive login; getCredential prefers it over the saved preferences.
     */
    private GoogleSignInAccount lastAccount;

    public GoogleSocial() {
        // accessToken is still null here, so a new instance always starts with isLoggedIn false.
        isLoggedIn = !TextUtils.isEmpty(getAccessToken());
    }

    @Override
    public void login(Context context) {

        try {
            // connect() is asynchronous, and the sign-in intent is built right after it. A failure
            // is only logged; SocialManager is not told.
            googleApiClient = getClient(context, null);
            googleApiClient.connect();

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            ((Activity) context).startActivityForResult(signInIntent, RC_SIGN_IN);
        } catch (Exception exception) {
            LogUtils.LOGI(TAG, "Could not sign-in to google, make sure to call onStart/onStop methods to " +
                    "initialize GoogleApiClient properly");
        }
    }

    /**
     * Blocks on getSignInResult. Success passes the new ID token to the listener and a failed
     * result calls onError. An exception is only logged, and the listener then gets no call.
     */
    void refreshToken(Context context, TaskListener<String> listener) {
        try {
            GoogleSignInResult result = getSignInResult(context);

            if (handleResult(result)) {
                listener.onSuccess(getAccessToken());
            } else {
                listener.onError();
            }
        } catch (Exception exception) {
            LogUtils.LOGW(TAG, "Could not refresh token " + exception.getMessage());
        }
    }

    GoogleSignInResult getSignInResult(Context context) {
        GoogleSignInResult result = null;
        try {
            GoogleApiClient client = getClient(context, null);
            // If blockingConnect fails, result stays null, which handleResult treats as failure.
            if (client.blockingConnect().isSuccess()) {
                OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(client);
                result = opr.await();
                client.disconnect();
            }
        } catch (Exception exception) {
            LogUtils.LOGW(TAG, "Could not get getSignInResult " + exception.getMessage());
        }
        return result;
    }

    /**
     * Handles the Google Sign in result, if no error occurs, returns true and sets `accessToken` value
     *
     * @param result result of SignIn
     * @return true if and only if no error happens
     */
    private boolean handleResult(GoogleSignInResult result) {
        // Both a successful result and a non-empty ID token are required; otherwise no state
        // changes and false is returned.
        if (result != null && result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null && !TextUtils.isEmpty(acct.getIdToken())) {
                LogUtils.LOGD(TAG, "Logged in :" + acct.getDisplayName());
                accessToken = acct.getIdToken();

                SharedPreference.writeString("googleDisplayName", acct.getDisplayName());
                SharedPreference.writeString("googleUseId", acct.getId());
                SharedPreference.writeString("googleEmail", acct.getEmail());
                isLoggedIn = true;
                return true;
            }
        }
        return false;
    }

    private GoogleApiClient getClient(Context context, String accountName) {
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.google_web_client_id))
                .requestEmail();
        // A non-empty account name limits silent sign-in to that account; loginSilently passes its
        // expected id here.
        if (!TextUtils.isEmpty(accountName)) {
            gsoBuilder.setAccountName(accountName);
        }

        GoogleSignInOptions gso = gsoBuilder.build();
        return new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void logout(Context context) {

        // Local state is cleared before the remote sign-out, so isLoggedIn is false at once
        // whatever the sign-out outcome.
        isLoggedIn = false;
        accessToken = null;
        SharedPreference.removeKey("googleDisplayName");
        SharedPreference.removeKey("googleUseId");
        SharedPreference.removeKey("googleEmail");

        try {
            // A connected client is reused; otherwise a new one is built whose connection callback
            // runs doLogout.
            if (googleApiClient != null && googleApiClient.isConnected()) {
                doLogout();
            } else {
                googleApiClient = getClient(context, null);
                googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        doLogout();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                });
                googleApiClient.connect();
            }
        } catch (Exception ignored) {
            // Even when client setup throws, SocialManager is still told about the logout.
            SocialManager.getInstance().onLoggedOut(this);
        }
    }

    private void doLogout() {
        // SocialManager is notified before the sign-out result arrives; the client is disconnected
        // only when the sign-out succeeds.
        SocialManager.getInstance().onLoggedOut(this);
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            LogUtils.LOGI(TAG, "logged out succeeded");

                            tryClientDisconnect();
                        }
                    }
                });
    }

    public void doRevoke() {

    }

    @Override
    public boolean isLoggedIn() {
        // Recomputed from the in-memory token on each call, so it reflects the latest handleResult
        // or logout.
        isLoggedIn = !TextUtils.isEmpty(getAccessToken());
        return isLoggedIn;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getAccessSecret() {
        return "";
    }

    @Override
    public String getAvatarURL(String id) {
        return "";
    }

    @Override
    public void share(Context context, String title, String url, String previewImageUrl) {
    }

    @Override
    public String getNetworkName() {
        return "Google";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // Login is reported only when handleResult stored an id token.
                if (result.isSuccess()) {
                    boolean stored = handleResult(result);
                    // lastAccount is kept even when no ID token was stored, so getCredential can
                    // still use it.
                    lastAccount = result.getSignInAccount();
                    if (stored) {
                        SocialManager.getInstance().onLoggedIn(this);
                    }
                } else {
                    LogUtils.LOGI(TAG, "not successful or user signed out");
                }
            } finally {
                tryClientDisconnect();
            }
        }

        tryClientDisconnect();
    }

    private void tryClientDisconnect() {
        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public String getUsername() {
        // Read from preferences, so it outlives this instance until logout removes the key.
        return SharedPreference.readString("googleDisplayName", "");
    }

    @Override
    public Credential getCredential(LoginIdentity identity) {
        try {
            // First use lastAccount
            String email;
            String displayName;
            Uri imgUri;

            // Without lastAccount, email and name come from preferences, and the image URI is
            // parsed from getAvatarURL, which this class leaves empty.
            if (lastAccount != null) {
                email = lastAccount.getEmail();
                displayName = lastAccount.getDisplayName();
                imgUri = lastAccount.getPhotoUrl();
            } else {
                email = SharedPreference.readString("googleEmail", "");
                displayName = SharedPreference.readString("googleDisplayName", "");

                imgUri = Uri.parse(getAvatarURL(getUsedId()));
            }

            // Both name and email are needed for a credential. Anonymous identities get their
            // display name appended in parentheses. Any exception yields null.
            if (!TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(email)) {
                String title = displayName;
                if (identity.isAnonymous()) {
                    title = title.concat(String.format(" (%s)", identity.displayName));
                }

                return new Credential.Builder(SmartLockHelper.getFinalId(email, identity.userName))
                        .setAccountType(SmartLockHelper.LOGIN_IDENTITY_GOOGLE)
                        .setName(title)
                        .setProfilePictureUri(imgUri)
                        .build();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public void loginSilently(Context context, String expectedNetworkId) {
        // The expected id is used as the account name for sign-in rather than compared afterward.
        // The new client is not yet connected, so blockingConnect runs and a failure returns
        // silently.
        googleApiClient = getClient(context, expectedNetworkId);
        if(!googleApiClient.isConnected() && !googleApiClient.blockingConnect().isSuccess()){
            return;
        }
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        GoogleSignInResult result = opr.await();
        // The client is disconnected before the result is handled, since only the result object is
        // needed afterward.
        tryClientDisconnect();
        if (result.isSuccess()) {
            LogUtils.LOGI(TAG, "Google sign in result is good");
            // Success is reported only if an ID token was stored; a bad result is logged with its
            // status.
            if(handleResult(result)){
                SocialManager.getInstance().onLoggedIn(this);
            }
        } else {
            LogUtils.LOGI(TAG, "Google sign in result is bad " + result.getStatus().toString());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        String errorMessage = connectionResult.getErrorMessage();
        if (!TextUtils.isEmpty(errorMessage)) {
            LogUtils.LOGE(GoogleSocial.class.getSimpleName(), connectionResult.getErrorMessage());
        }
    }

    public String getUsedId(){
        // Returns the account id saved by handleResult, or "" after logout.
        return SharedPreference.readString("googleUseId", "");
    }

    /**
     * Get api key
     * @return api key
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Set api key
     * @param apiKey api key
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Handle the error state
     */
    public void onError() {
        // Lets callers report a failure to SocialManager under this network.
        SocialManager.getInstance().onError(this);
    }
}
