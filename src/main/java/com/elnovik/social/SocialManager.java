/*
 * Holds one shared manager that owns the Facebook, Twitter and Google network objects and passes
 * their login, logout and error events on to registered SocialListener objects. The networks
 * report back through the protected onLoggedIn, onLoggedOut and onError methods, which notify
 * listeners from the most recently added to the first. onActivityResult is the entry point for
 * activity results. It handles the Smart Lock read and save request codes itself and passes other
 * codes on to all three networks. Networks can also be looked up by their display name, which is
 * how logout finds its target.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.auth.api.credentials.Credential;
import com.elnovik.tasks.SilentLoginTask;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;

public class SocialManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SocialManager mInstance;

    private FacebookSocial facebookSocial;
    private TwitterSocial twitterSocial;
    private GoogleSocial googleSocial;

    private static final String TAG = SocialManager.class.getSimpleName();

    public interface SocialListener {
        void onLoggedIn(SocialNetwork socialNetwork);

        void onLoggedOut(SocialNetwork socialNetwork);

        void onError(SocialNetwork socialNetwork);
    }

    /**
     * Changed only through the synchronized add and remove methods and read by the three dispatch
     * methods.
     */
    private ArrayList<SocialListener> socialListeners;

    public static SocialManager getInstance() {
        if (mInstance == null) {
            mInstance = new SocialManager();
        }
        return mInstance;
    }

    /**
     * All three networks are created up front, so the getters never return null.
     */
    private SocialManager() {

        socialListeners = new ArrayList<SocialListener>();
        facebookSocial = new FacebookSocial();
        twitterSocial = new TwitterSocial();
        googleSocial = new GoogleSocial();
    }

    public boolean isGoogleLoggedIn() {
        return googleSocial.isLoggedIn();
    }

    /**
     * Matching is exact and case-sensitive. "Twitter" matches TwitterSocial.getNetworkName, and
     * any other name, including null, gives null.
     */
    public SocialNetwork getSocialWithNetworkName(String name) {

        if ("Facebook".equals(name)) {

            return getFacebookSocial();

        }else if ("Twitter".equals(name)) {

            return getTwitterSocial();

        } else if("Google".equals(name)){
            return getGoogleSocial();
        }

        return null;
    }

    public void logout(Context context, String loginSystem) {

        SocialNetwork socialNetwork = getSocialWithNetworkName(loginSystem);

           // An unknown login-system name is ignored without any log entry.
           if(socialNetwork != null) {
               socialNetwork.logout(context);
           }
    }

    protected void onLoggedIn(SocialNetwork socialNetwork) {
        // socialNetwork must be non-null because its name is read for the log line.
        LogUtils.LOGI(TAG, String.format("Logged in to %1$s", socialNetwork.getNetworkName()));
        // Iterating backwards lets a listener remove itself during the callback without skipping
        // the others. onLoggedOut and onError iterate the same way.
        for(int i = socialListeners.size() - 1; i >= 0; i--) {
            socialListeners.get(i).onLoggedIn(socialNetwork);
        }
    }

    protected void onLoggedOut(SocialNetwork socialNetwork) {
        LogUtils.LOGI(TAG, String.format("Logged out from %1$s", socialNetwork.getNetworkName()));
        for(int i = socialListeners.size() - 1; i >= 0; i--) {
            socialListeners.get(i).onLoggedOut(socialNetwork);
        }
    }

    protected void onError(SocialNetwork socialNetwork) {
        LogUtils.LOGI(TAG, String.format("onError %1$s", socialNetwork.getNetworkName()));
        for(int i = socialListeners.size() - 1; i >= 0; i--) {
            socialListeners.get(i).onError(socialNetwork);
        }
    }


    /**
     * Duplicates are allowed, and each copy receives every event.
     */
    public synchronized void addSocialListener(SocialListener socialListener) {
        LogUtils.LOGI(TAG, "Adding listener " + socialListener);
        socialListeners.add(socialListener);
    }

    public synchronized void removeSocialListener(SocialListener socialListener) {
        LogUtils.LOGI(TAG, "Removing listener " + socialListener);
        socialListeners.remove(socialListener);
    }

    public boolean isFacebookLoggedIn() {
        return facebookSocial.isLoggedIn();
    }

    public boolean isTwitterLoggedInIn() {
        return twitterSocial.isLoggedIn();
    }

    public FacebookSocial getFacebookSocial() {
        return facebookSocial;
    }

    public TwitterSocial getTwitterSocial() {
        return twitterSocial;
    }

    public GoogleSocial getGoogleSocial(){
        return googleSocial;
    }

    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {

        //SMART LOCK
        if(requestCode == Constants.CREDNTIAL_READ_REQ_CODE) {
            // On RESULT_OK, data must carry the picked credential under Credential.EXTRA_KEY, and
            // SilentLoginTask signs in with it on the thread pool. On any other result, the silent
            // login continues without a credential.
            if (resultCode == Activity.RESULT_OK) {
                // auto login succesfull
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);

                //execute
                new SilentLoginTask(context)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, credential);
            } else {
                //continue login flow
                CommentsManager.getInstance(context).loginSilently(null);
            }
        }

        //saving from save operation
        if(requestCode == Constants.CREDNTIAL_SAVE_REQ_CODE) {
            // Sends the final state of the save dialog started by SmartLockHelper.saveCredential,
            // which had already dispatched PENDING_RESULT.
            if (resultCode == Activity.RESULT_OK) {
                //SAVE OK
                SmartLockHelper.dispatchEvent(SmartLockHelper.ACTION_SAVE, SmartLockHelper.STATE_FINISH_OK);
                LogUtils.LOGI(TAG, "SmartLock - SAVE OK");
            }else{
                //SAVE NOT OK
                SmartLockHelper.dispatchEvent(SmartLockHelper.ACTION_SAVE, SmartLockHelper.STATE_USER_SKIP);
                LogUtils.LOGI(TAG, "SmartLock - SAVE FAILED");
            }
        }else{ // route it to the others

            // This else pairs only with the save check, so a result with the read request code is
            // also passed to all three networks after being handled above.
            getInstance().getTwitterSocial().onActivityResult(requestCode, resultCode, data);
            getInstance().getFacebookSocial().onActivityResult(requestCode, resultCode, data);
            getInstance().getGoogleSocial().onActivityResult(requestCode, resultCode, data);
        }
    }

}
