/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core), which Maven Central does not serve.
 * Sign-in is not rebuilt: the app's callback gets the result handed to TwitterAuthClient.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
