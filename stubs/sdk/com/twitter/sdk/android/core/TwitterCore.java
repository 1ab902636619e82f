/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core): the session store and the app's auth
 * config. The app gives no consumer key, so the config is empty.
 */
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();
    private final TwitterAuthConfig authConfig = new TwitterAuthConfig("", "");

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public void logOut() {
        sessionManager.clearActiveSession();
    }
}
