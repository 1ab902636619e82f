/*
 * Wraps the Google Play services Credentials API so the app can save, delete and read Smart Lock
 * credentials and turn off auto sign-in. The save, delete and disable methods each build a new
 * client, register their callbacks and then connect. The real work runs later in onConnected, and
 * the client disconnects itself once the result arrives, so these methods return before anything
 * has happened. request, by contrast, connects and waits on the calling thread. Save progress goes
 * out as an (action, state) pair to a static listener list, and SocialManager.onActivityResult
 * sends the final state of any resolution dialog started here.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class SmartLockHelper {

    /**
     * Shared by every call and every caller. Listeners stay registered until removeListener is
     * called, and they are notified on whichever thread calls dispatchEvent.
     */
    private static List<SmartLockListener> listeners = new ArrayList<>();

    /**
     * Account-type identifiers. The provider-specific ones add a path to this base, so
     * LOGIN_IDENTITY_GOOGLE is this value followed by "/google".
     */
    public static final String LOGIN_IDENTITY_ELNOVIK = "https://login.example";
    public static final String LOGIN_IDENTITY_GOOGLE = LOGIN_IDENTITY_ELNOVIK + "/google";
    public static final String LOGIN_IDENTITY_FACEBOOK = LOGIN_IDENTITY_ELNOVIK + "/facebook";
    public static final String LOGIN_IDENTITY_TWITTER = LOGIN_IDENTITY_ELNOVIK + "/twitter";
    /**
     * The only action value that this class and SocialManager dispatch.
     */
    public static final int ACTION_SAVE = 1;

    /**
     * States sent with ACTION_SAVE. SKIP means null input, PENDING_RESULT means a dialog is being
     * shown, USER_SKIP is sent by SocialManager when that dialog returns a non-OK result, and
     * ERROR_NO_MSG is sent for status code 16.
     */
    public static final int STATE_FINISH_OK = 10;
    public static final int STATE_FINISH_ERROR = 11;
    public static final int STATE_PENDING_RESULT = 12;
    public static final int STATE_SKIP = 13;
    public static final int STATE_USER_SKIP = 14;
    public static final int STATE_FINISH_ERROR_NO_MSG = 15;

    private static final String TAG = SmartLockHelper.class.getCanonicalName();

    /**
     * Only static members, so no instances are created.
     */
    private SmartLockHelper() {}

    /**
     * Save credential in google smart lock
     */
    public static void saveCredential(final Activity activity, final Credential credential)  {
        // Listeners waiting on a save still get a final state when there is nothing to save.
        if(credential == null || activity == null) {
            LogUtils.LOGW(TAG, "SmartLock skipping saveCredential activity || credential are null");
            dispatchEvent(ACTION_SAVE, STATE_SKIP);
            return;
        }

        try {
            // Callbacks are registered before connect() so that the onConnected event cannot be
            // missed.
            final GoogleApiClient client = getClient(activity);
            client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    // The save is issued only once the client is connected. The result then takes
                    // one of three paths: success, a dialog the user must answer, or failure.
                    Auth.CredentialsApi.save(client, credential).setResultCallback(
                            new ResultCallback<Result>() {
                                @Override
                                public void onResult(Result result) {
                                    Status status = result.getStatus();
                                    if (status.isSuccess()) {
                                        dispatchEvent(ACTION_SAVE, STATE_FINISH_OK);
                                        Log.d(TAG, "SmartLock SAVE: OK");
                                    } else if (status.hasResolution()) {
                                        try {
                                            // PENDING_RESULT is sent before the dialog opens. The
                                            // final OK or USER_SKIP state arrives later, when the
                                            // activity result with CREDNTIAL_SAVE_REQ_CODE goes
                                            // through SocialManager.onActivityResult. If the
                                            // intent cannot be sent, the exception is only logged.
                                            dispatchEvent(ACTION_SAVE, STATE_PENDING_RESULT);
                                            status.startResolutionForResult(activity, Constants.CREDNTIAL_SAVE_REQ_CODE);
                                        } catch (IntentSender.SendIntentException e) {
                                            Log.e(TAG, "SmartLock STATUS: Failed to send resolution.", e);
                                        }
                                    } else {
                                        // A failure with status code 16 gets its own state so
                                        // listeners can handle it without showing an error
                                        // message. Any other failure code maps to
                                        // STATE_FINISH_ERROR.
                                        if(status.getStatusCode() == 16) {
                                            dispatchEvent(ACTION_SAVE, STATE_FINISH_ERROR_NO_MSG);
                                        }else{
                                            dispatchEvent(ACTION_SAVE, STATE_FINISH_ERROR);
                                        }

                                        Log.e(TAG, "SmartLock STATUS: failed!");
                                    }
                                    // Runs after every branch, so the per-call client is released
                                    // once the result has been handled.
                                    client.disconnect();
                                }
                            });
                }

                @Override
                public void onConnectionSuspended(int i) {
                    Log.e(TAG, "SmartLock STATUS: failed cant connect to client!");
                }
            });
            // If the connection cannot be made, listeners receive STATE_FINISH_ERROR and the
            // client is dropped.
            client.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    dispatchEvent(ACTION_SAVE, STATE_FINISH_ERROR);
                    Log.e(TAG, "SmartLock STATUS: failed cant connect to client!");
                    client.disconnect();
                }
            });

            // connect it!
            client.connect();
        }catch (Exception ex){

            // An exception while building or connecting the client is only logged, and no state is
            // dispatched.
            Log.w(TAG, "SmartLock Could not execute saveCredential");
        }
    }

    /**
     * Delete credential in google smart lock
     */
    public static void deleteCredential(final Context context, final Credential credential){

        // Deletes report nothing to the listeners. Null input, success and failure all appear only
        // in the log.
        if (credential == null || context == null) {
            LogUtils.LOGW(TAG, "SmartLock skipping deleteCredential context || credential are null");
        }else {
            try {

                // Follows the same register-then-connect pattern as saveCredential. The delete
                // runs only inside onConnected.
                final GoogleApiClient client = getClient(context);
                client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Auth.CredentialsApi.delete(client, credential).setResultCallback(
                                new ResultCallback<Result>() {
                                    @Override
                                    public void onResult(Result result) {
                                        Status status = result.getStatus();
                                        if (status.isSuccess()) {
                                            Log.d(TAG, "SmartLock DELETE: OK");
                                        } else {
                                            Log.e(TAG, "SmartLock STATUS: failed!");
                                        }
                                        client.disconnect();
                                    }
                                });
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.e(TAG, "SmartLock STATUS: failed cant connect to client!");
                    }
                });

                // connect it!
                client.connect();

            } catch (Exception ex) {
                // The message may be null, in which case the log line shows "null".
                LogUtils.LOGW(TAG, String.format("Could not perform deleteCredential() : %1$s", ex.getMessage()));
            }
        }
    }

    /*
     * Request for an existing credential in smart lock
     */
    public static Credential request(Activity activity) {

        // blockingConnect and await both block the calling thread until Play services answers, so
        // this method must not be called on the main thread.
        GoogleApiClient client = new GoogleApiClient.Builder(activity)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        // Without Play services the connection fails, and a
        // request on a client that is not connected would never answer.
        if (!client.blockingConnect().isSuccess()) {
            client.disconnect();
            return null;
        }

        // Asks only for Google and Facebook account credentials and no password credentials, so
        // Twitter credentials are never returned here.
        final CredentialRequest request =
                new CredentialRequest.Builder()
                        .setPasswordLoginSupported(false)
                        .setAccountTypes(LOGIN_IDENTITY_GOOGLE, LOGIN_IDENTITY_FACEBOOK)
                        .build();

        LogUtils.LOGI(TAG, "SmartLock Requesting for existing credentials");
        // The client is disconnected right after await because the result object already holds
        // whatever credential was found.
        CredentialRequestResult credentialRequestResult = Auth.CredentialsApi.request(client, request).await();
        client.disconnect();

        // A credential is returned only when the status is a success and the credential is
        // non-null. Every other path falls through to return null.
        if (credentialRequestResult.getStatus().isSuccess()) {
            // Successfully auto signed in
            Credential credential = credentialRequestResult.getCredential();
            if (credential != null) {
                LogUtils.LOGI(TAG, String.format("SmartLock Found existing credential %s", credential.getAccountType()));
                return credential;
            }
        } else {
            int statusCode = credentialRequestResult.getStatus().getStatusCode();
            try {
                // When the user must choose between stored credentials, a picker is started with
                // CREDNTIAL_READ_REQ_CODE. This method still returns null, and the chosen
                // credential arrives later in SocialManager.onActivityResult, which starts a
                // SilentLoginTask. Other failure codes are only logged.
                if (statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    credentialRequestResult.getStatus().startResolutionForResult(activity, Constants.CREDNTIAL_READ_REQ_CODE);
                }
            } catch (IntentSender.SendIntentException e) {
                LogUtils.LOGI(TAG, "SmartLock Failed to send Credentials intent.");
            }
            LogUtils.LOGI(TAG, "SmartLock Could not find existing credential");
        }
        return null;
    }

    /**
     * Disable auto sign-in for the current app.
     */
    public static void disableAutoSignIn(final Context context) {

        // A null context is logged and ignored, and no client is built.
        if(context == null){
            LogUtils.LOGW(TAG, "SmartLock skipping disableAutoSignIn activity == null");
            return;
        }

        try {
            // Same connect-then-act pattern as the other asynchronous methods. The outcome is only
            // logged.
            final GoogleApiClient client = getClient(context);
            client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    Auth.CredentialsApi.disableAutoSignIn(client).setResultCallback(
                            new ResultCallback<Result>() {
                                @Override
                                public void onResult(Result result) {
                                    Status status = result.getStatus();
                                    if (status.isSuccess()) {
                                        Log.d(TAG, "SmartLock disableAutoSignIn: OK");
                                    } else {
                                        Log.e(TAG, "SmartLock disableAutoSignIn: failed!");
                                    }
                                    client.disconnect();
                                }
                            });
                }

                @Override
                public void onConnectionSuspended(int i) {
                    Log.e(TAG, "SmartLock STATUS: failed cant connect to client!");
                }
            });

            // connect it!
            client.connect();


        } catch (Exception ex) {
            LogUtils.LOGW(TAG, String.format("Could not perform disableAutoSignIn() : %1$s", ex.getMessage()));
        }
    }

    // Creates a new client with the credentials API
    private static GoogleApiClient getClient(Context context){
        // Returns a new, unconnected client on each call. The caller owns connecting it and
        // disconnecting it.
        return new GoogleApiClient.Builder(context)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    /**
     * Separator placed between the user identifier and the login identity by getFinalId and
     * removed again by splitIds.
     */
    public static final String DELIMETER = "::";

    /**
     * Builds the combined identifier, for example ("123", "x") gives "123::x". Both arguments must
     * be non-null, because String.concat throws NullPointerException on a null receiver or
     * argument.
     */
    public static String getFinalId(String identificator, String loginIdentity) {
        return identificator.concat(DELIMETER).concat(loginIdentity);
    }

    /**
     * Returns null for null or empty input, otherwise the parts around each "::". For example,
     * "123::x" gives ["123", "x"], while "123::" gives ["123"], because split drops trailing empty
     * strings. "::" contains no regex metacharacters, so it is matched literally.
     */
    public static String[] splitIds(String auxUserName) {
        try{
            if(!TextUtils.isEmpty(auxUserName)){
                return auxUserName.split(DELIMETER);
            }
        }catch (Exception ex){
            //no log
        }

        return null;
    }


    public static void addListener(SmartLockListener listener) {
        // Duplicates are allowed, so the same listener added twice is notified twice.
        listeners.add(listener);
    }

    public static void removeListener(SmartLockListener listener) {
        // Removes only the first matching occurrence.
        listeners.remove(listener);
    }

    /**
     * Notifies listeners in registration order on the caller's thread. Calls come both from Play
     * services result callbacks and from SocialManager.onActivityResult.
     */
    public static void dispatchEvent(int action, int state) {
        for (SmartLockListener listener : listeners) {
            listener.onStateChanged(action, state);
        }
    }

    /**
     * action is ACTION_SAVE and state is one of the STATE_ constants above.
     */
    public interface SmartLockListener {
        void onStateChanged(int action, int state);
    }
}
