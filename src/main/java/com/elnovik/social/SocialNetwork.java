/*
 * Contract for the network wrappers that SocialManager holds. It covers login and logout, token
 * and user lookup, conversion to a Smart Lock Credential, and receiving the activity results that
 * the host activity passes on.
 */
package com.elnovik.social;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.model.LoginIdentity;

public interface SocialNetwork {
    String getNetworkName();
    void login(Context context);
    void loginSilently(Context context, String expectedNetworkId);
    void logout(Context context);
    void share(Context context, String comment, String title, String url);
    boolean isLoggedIn();
    String getAvatarURL(String username);
    String getAccessToken();
    String getAccessSecret();
    String getUsername();
    Credential getCredential(LoginIdentity loginIdentity);
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
