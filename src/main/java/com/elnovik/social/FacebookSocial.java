/*
 * Implements SocialNetwork on the Facebook SDK. login asks for the public_profile read permission,
 * and the SDK reports back through this object's callback methods once onActivityResult forwards
 * the result into the shared CallbackManager. On success the token is saved to shared preferences
 * and the profile is checked, using a ProfileTracker when the SDK has not loaded it yet. A profile
 * whose id differs from the one passed to loginSilently is logged out and reported as an error.
 * Sharing shows a ShareDialog, and setShareCallback must be called first.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.model.LoginIdentity;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.Arrays;
import java.util.List;

public class FacebookSocial implements SocialNetwork, FacebookCallback<LoginResult> {
    private static final String TAG = FacebookSocial.class.getCanonicalName();
    /**
     * Login and the share dialog both register on this manager, so their callbacks fire only if
     * onActivityResult forwards results to it.
     */
    CallbackManager mCallbackManager = CallbackManager.Factory.create();
    FacebookCallback<Sharer.Result> mShareCallback;
    /**
     * Set only by loginSilently and cleared by handleProfile or onError; when null or empty, any
     * profile is accepted.
     */
    String expectedNetworkId;


    @Override
    public void login(Context context) {
        LoginManager.getInstance().registerCallback(mCallbackManager, this);

        List<String> permissionNeeds = Arrays.asList("public_profile");

        // context must be an Activity, or the cast throws.
        LoginManager.getInstance().logInWithReadPermissions((Activity) context, permissionNeeds);
    }

    @Override
    public void logout(Context context) {
        // SocialManager is notified before the SDK session ends and the saved token is blanked to
        // the same empty default that getAccessToken returns.
        SocialManager.getInstance().onLoggedOut(this);
        LoginManager.getInstance().logOut();
        SharedPreference.writeString("facebookAccessToken", "");
    }

    @Override
    public void share(Context context, String title, String url, String previewImageUrl) {
        if (mShareCallback == null) {
            throw new IllegalStateException("Must call setShareCallback() before share()");
        }

        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentUrl(Uri.parse(url))
                .setContentDescription(previewImageUrl)
                .build();

        ShareDialog dialog = new ShareDialog((Activity) context);
        dialog.registerCallback(mCallbackManager, mShareCallback);
        dialog.show(linkContent);

    }

    public void setShareCallback(FacebookCallback<Sharer.Result> shareCallback) {
        mShareCallback = shareCallback;
    }

    @Override
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // All four checks must hold: a token object, a loaded profile, a non-empty token string
        // and a token that has not expired.
        boolean isLoggedIn = accessToken != null &&
                Profile.getCurrentProfile() != null &&
                (!TextUtils.isEmpty(accessToken.getToken())) && !accessToken.isExpired();
        return isLoggedIn;
    }

    @Override
    public String getAccessToken() {
        // Returns the token saved by onSuccess, not the SDK's current token; it is empty after
        // logout.
        return SharedPreference.readString("facebookAccessToken", "");
    }

    @Override
    public String getAccessSecret() {
        return "";
    }

    @Override
    public String getAvatarURL(String id) {
        return String.format("https://graph.facebook.com/%1$s/picture?width=128&height=128", id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getNetworkName() {
        return "Facebook";
    }

    @Override
    public String getUsername() {
        Profile profile = Profile.getCurrentProfile();
        // The name is returned only when isLoggedIn passes, so a loaded profile with an expired
        // token gives "".
        return isLoggedIn() && profile != null ? profile.getName() : "";
    }

    @Override
    public Credential getCredential(LoginIdentity identity) {
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            String title = getUsername();
            if (identity.isAnonymous()) {
                // For an anonymous identity its display name is appended in parentheses, so "X"
                // becomes "X (Y)". Returns null when no profile is loaded.
                title = title.concat(String.format(" (%s)", identity.displayName));
            }

            return new Credential.Builder(SmartLockHelper.getFinalId(profile.getId(), identity.userName))
                    .setAccountType(SmartLockHelper.LOGIN_IDENTITY_FACEBOOK)
                    .setName(title)
                    .setProfilePictureUri(profile.getProfilePictureUri(128, 128))
                    .build();
        }
        return null;
    }

    @Override
    public void loginSilently(Context context, String expectedNetworkId) {
        // The id is stored before login so that handleProfile can compare the profile that arrives
        // against it.
        this.expectedNetworkId = expectedNetworkId;
        login(context);
    }

    /**
     * Callbacks for Facebook login
     */
    @Override
    public void onSuccess(LoginResult loginResult) {
        SharedPreference.writeString("facebookAccessToken", loginResult.getAccessToken().getToken());
        // The tracker stops itself after the first profile change and then runs the same check as
        // the immediate path below.
        final ProfileTracker profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                Profile.setCurrentProfile(newProfile);
                stopTracking();
                handleProfile(newProfile);
            }
        };
        profileTracker.startTracking();
        LogUtils.LOGI(TAG, "Logged in to Facebook successfully");
        // If the profile already exists, it is checked right away and the tracker is stopped.
        if (Profile.getCurrentProfile() != null) {
            profileTracker.stopTracking();
            handleProfile(Profile.getCurrentProfile());
        }
    }

    private void handleProfile(Profile profile) {
        if (profile != null) {
            boolean isExpected = isExpectedProfile(profile);
            // Cleared before the outcome is reported so that a later normal login accepts any
            // profile.
            expectedNetworkId = null;
            if (isExpected) {
                SocialManager.getInstance().onLoggedIn(this);
            } else {
                // Passing null is acceptable because logout never uses its context.
                logout(null);
                SocialManager.getInstance().onError(this);
            }
        }
    }

    private boolean isExpectedProfile(Profile profile) {

        boolean isExpectedProfile = true;
        if (!TextUtils.isEmpty(expectedNetworkId)) {
            isExpectedProfile = profile.getId().equals(expectedNetworkId);
            LogUtils.LOGI(TAG, "isExpectedProfile: " + isExpectedProfile);
        }
        return isExpectedProfile;
    }

    @Override
    public void onCancel() {
        // A cancel is reported the same way as an error, but expectedNetworkId is left set.
        SocialManager.getInstance().onError(this);
    }

    @Override
    public void onError(FacebookException error) {
        SocialManager.getInstance().onError(this);
        expectedNetworkId = null;
    }
}
