/*
 * Decides whether ads should be shown by combining three sources: a server-side free-trial check,
 * the in-app billing service's purchase records, and a profile server's ads-free flag. One
 * process-wide instance binds the billing service when a listener is added while unbound. Once
 * billing support is confirmed, it runs the status check on a background thread, filling a fresh
 * IABData snapshot. Results are saved to shared preferences so canShowAdsCached can answer without
 * a connection. Listeners receive onConnected or onError, and local broadcasts announce trial
 * start, ads-free changes and purchases. The check does nothing until the user is logged in,
 * normally or silently, and billing setup is done.
 */
package com.elnovik.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsRemovalHelper {
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Compared against the RESPONSE_CODE value in billing service bundles.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * The only error code this class passes to IABEventListener.onError.
     */
    public static final int IABHELPER_ERROR = -1000;
    public static final int IABHELPER_OK = 1000;

    /**
     * Product id of the ad-removal item, used for the purchase intent, the price lookup and the
     * owned-item scan.
     */
    public static final String AD_REMOVAL_SKU = "ads_removal";
    public static final String TEST_SKU = "android.test.purchased";

    @SuppressLint("StaticFieldLeak")
    private static AdsRemovalHelper instance;

    private ArrayList<IABEventListener> listeners;
    public static String TAG = AdsRemovalHelper.class.getCanonicalName();
    private final Context context;
    private final HTTPSConnection client;
    /**
     * Replaced by an empty IABData at the start of every status check and filled on the worker
     * thread; volatile so UI-thread readers see the newest snapshot reference.
     */
    private volatile IABData mData;
    /**
     * Set only after the billing service reports in-app support; it gates both the status check
     * and a new bind.
     */
    private boolean isIABSetupDone;
    /**
     * Holds what bindService returned, which addListener and unbindIAB read.
     */
    private boolean isServiceBounded;

    /**
     * Used only in log messages. start is taken when binding begins, so the logged check duration
     * counts from bind start, not from the check itself.
     */
    private long start;
    /**
     * Filled with the device id and product id in checkTrial.
     */
    private String URL_FMT_TRIAL = "https://iap.billing.example/api/android/check_trial/%1s/%2s";
    /**
     * Ads-free value from before the latest check, compared with the new value to decide whether
     * to broadcast a change.
     */
    private boolean lastAdsFreeState;
    /**
     * Set by setIsAdsFree; once true, checkAdsFree copies isAdsFree instead of calling the server.
     */
    private boolean isAdsFreeResponseAvailable;
    private boolean isAdsFree;
    /**
     * Set by beginTrial. It makes checkTrial query the server even when the cached on_trial flag
     * is false, and makes each successful check broadcast the trial-started event.
     */
    private boolean firstTrialRequest;
    private long end;

    private AdsRemovalHelper(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the Activity
        // or service it was created from.
        this.context = context.getApplicationContext();
        client = new HTTPSConnection(context);
        listeners = new ArrayList<>();
    }

    /**
     * Not synchronized. The first caller's context creates the instance, and context arguments
     * from later calls are ignored.
     */
    public static AdsRemovalHelper getInstance(Context context) {
        if (instance == null) instance = new AdsRemovalHelper(context);
        return instance;
    }

    public void addListener(IABEventListener listener) {
        if (!isServiceBounded) {
            bindIAB();
        }
        listeners.add(listener);
    }

    /**
     * Unbinds as soon as the last listener is removed.
     */
    public void removeListener(IABEventListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) unbindIAB();
    }

    /**
     * Snapshot of one status check. Gson fills the trial fields by field name from the trial
     * server's JSON, the billing service supplies price and purchase state, and the profile server
     * supplies isAdFree.
     */
    public static class IABData {
        public boolean isInTrial;
        public long timeToExpiration;
        public long trialEndDate;
        public boolean purchasedRemoval;
        public String adRemovalPrice;
        public boolean isAdFree;

        @Override
        public String toString() {
            return "trail " + isInTrial
                    + "\ntimeToExpiration " + timeToExpiration
                    + "\ntrialEndDate " + trialEndDate + "\npurchsedRemoval " + purchasedRemoval
                    + "\nisAdsFree " + isAdFree;
        }
    }

    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * Needs a connected service. It asks the billing service (API version 3) for a purchase intent
     * for the ad-removal item and launches it; the activity gets the result under request code
     * 1001, and an already-owned item is only logged.
     */
    public void purchaseAdRemoval(Activity activity) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), AD_REMOVAL_SKU, ITEM_TYPE_INAPP, null);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null)
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), 0, 0, 0);
            } else if (response == RESULT_ITEM_ALREADY_OWNED) {
                LogUtils.LOGW(TAG, " item already owned!");
            }
        } catch (IntentSender.SendIntentException | RemoteException e) {
            e.printStackTrace();
        }
    }

    public void checkAdRemovalStatus() {
        LogUtils.LOGI(TAG, "checkAdRemovalStatus()");
        // Either login kind is enough; the check is skipped when neither applies or billing setup
        // has not completed.
        if (!CommentsManager.isLoggedIn() && !CommentsManager.isLoggedInSilently() || !isIABSetupDone) {
            LogUtils.LOGI(TAG, "Not logged in or IAB setup isn't done, skipping checkAdRemovalStatus");
            return;
        }
        // Run on the thread pool so it does not queue behind other AsyncTasks on the serial
        // executor.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                mData = new IABData();
                // Each check returns true on success, so these are failure flags. All three run
                // even if an earlier one fails, and any single failure turns the whole result into
                // an error.
                boolean expired = !checkTrial();
                boolean purchased = !checkPurchase();
                boolean adsFree = !checkAdsFree();
                end = System.currentTimeMillis();
                LogUtils.LOGI(TAG, String.format("total checkAdRemovalStatus took %d ms", (end - start)));
                return expired || purchased || adsFree;
            }

            @Override
            protected void onPostExecute(Boolean err) {
                if (!err) {
                    LogUtils.LOGI(TAG, "doneQuery - " + mData.toString());
                    // Reads the previously stored ads-free value before it is overwritten so the
                    // comparison below can detect a change; the new value is the default when
                    // nothing was stored yet.
                    lastAdsFreeState = SharedPreference.readBoolean("ads_free", mData.isAdFree);
                    SharedPreference.writeBoolean("ad_removal", mData.purchasedRemoval);
                    SharedPreference.writeBoolean("on_trial", mData.isInTrial);
                    SharedPreference.writeBoolean("ads_free", mData.isAdFree);
                    dispatchOnConnected();
                    if (firstTrialRequest) {
                        broadcastEvent("EVENT_IAB_TRIAL_STARTED");
                    }
                    if (lastAdsFreeState != mData.isAdFree)
                        broadcastEvent("EVENT_ADSFREE_CHANGED");
                } else {
                    dispatchOnError(IABHELPER_ERROR);
                }
                // Updated on both outcomes, so the next check compares against this snapshot's
                // value.
                lastAdsFreeState = mData.isAdFree;
                super.onPostExecute(err);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @WorkerThread
    private boolean checkAdsFree() {
        if (isAdsFreeResponseAvailable) {
            mData.isAdFree = isAdsFree;
            return true;
        }
        try {
            // Posts the base session JSON to the profile server. A non-2xx status, a reply without
            // success true, or any exception returns false; a missing adsFree key counts as false.
            Response response = client.post(UserProfileManager.URL_PERSONAL_ENG, CommentsManager.getBaseJsonObject().toString());
            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(responseBody).getAsJsonObject();
                boolean success = jsonObject.get("success").getAsBoolean();
                if (success) {
                    boolean adsFree = jsonObject.has("adsFree") ? jsonObject.get("adsFree").getAsBoolean() : false;
                    mData.isAdFree = adsFree;
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cached trial flag written by successful checks; false when never stored.
     */
    public static boolean onTrial() {
        return SharedPreference.readBoolean("on_trial", false);
    }

    public boolean showAds() {
        if (mData != null) LogUtils.LOGI(TAG, "showAds() " + mData.toString());
        // Ads show only when a snapshot exists and none of trial, purchase or ads-free applies, so
        // before the first check starts this returns false.
        return mData != null && !mData.isInTrial && !mData.purchasedRemoval && !mData.isAdFree;
    }

    public boolean purchasedAdRemoval() {
        return (mData != null && mData.purchasedRemoval);
    }

    public String getDeviceId() {
        return Settings.Secure.getString(this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Package name with ".ads" appended: package a.b gives a.b.ads.
     */
    public String getProductId() {
        return context.getPackageName().concat(".ads");
    }

    // returns a flag indicating whether the user has ever begun a free trial
    public boolean startedTrial() {
        return SharedPreference.readBoolean("started_trial", false);
    }

    @WorkerThread
    private boolean checkTrial() {
        // Three outcomes. No trial was ever started, or the trial is known to be over and no first
        // request is pending: both skip the network and count as success. Otherwise the server is
        // queried.
        if (!startedTrial()) {
            // user has not ever elected to try an ad-free experience
            mData.isInTrial = false;
            return true;
        } else if (!onTrial() && !firstTrialRequest) {
            // user had a trial but it's expired, no need to query again
            mData.isInTrial = false;
            return true;
        }
        final String
                url = String.format(URL_FMT_TRIAL, getDeviceId(), getProductId());
        String dataFromServer = client.getDataFromServer(url);
        // A null or empty reply counts as failure and leaves on_trial unchanged.
        if (!TextUtils.isEmpty(dataFromServer)) {
            IABData data;
            try {
                // Only the three trial fields are copied. The local clock overrides isInTrial once
                // trialEndDate has passed: trialEndDate 1000 with a current time of 1500 gives
                // false. That value is stored as on_trial, so later checks can skip the server.
                data = new Gson().fromJson(dataFromServer, IABData.class);
                mData.isInTrial = data.isInTrial;
                mData.timeToExpiration = data.timeToExpiration;
                mData.trialEndDate = data.trialEndDate;
                if (System.currentTimeMillis() >= mData.trialEndDate)
                    mData.isInTrial = false;
                SharedPreference.writeBoolean("on_trial", mData.isInTrial);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Needs a connected service. Consumes every owned in-app item, not only the ad-removal one,
     * and skips entries whose JSON has no readable purchaseToken. It then reruns the status check.
     */
    public void consumePurchase() {
        try {
            Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                if (purchaseDataList != null && !purchaseDataList.isEmpty()) {
                    for (String purchaseData : purchaseDataList) {
                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            String token = jo.getString("purchaseToken");
                            mService.consumePurchase(3, context.getPackageName(), token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        checkAdRemovalStatus();
    }

    @WorkerThread
    private boolean checkPurchase() {
        try {
            // Looks up the ad-removal price first, then scans the owned item ids for the
            // ad-removal id.
            Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add(AD_REMOVAL_SKU);
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle skus = mService.getSkuDetails(3, context.getPackageName(), ITEM_TYPE_INAPP, querySkus);
                response = skus.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> responseList
                            = skus.getStringArrayList("DETAILS_LIST");
                    // A details entry without productId or price throws JSONException, which the
                    // outer catch turns into a failed check.
                    if (responseList != null) {
                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            if (sku.equals(AD_REMOVAL_SKU)) {
                                mData.adRemovalPrice = price;
                            }
                        }
                    }
                }
                // purchasedRemoval keeps its default of false unless an owned id equals the
                // ad-removal id. A getPurchases code other than OK still returns true with price
                // and purchase left at their defaults.
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
                if (purchaseDataList == null || purchaseDataList.isEmpty()) {
                    mData.purchasedRemoval = false;
                } else {
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String sku = purchaseDataList.get(i);
                        if (!TextUtils.isEmpty(sku)) {
                            if (sku.equals(AD_REMOVAL_SKU)) {
                                mData.purchasedRemoval = true;
                            }
                        }
                    }
                    return true;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Records locally that a trial began and flags the next checks as a first trial request, so
     * checkTrial contacts the server.
     */
    public void beginTrial() {
        SharedPreference.writeBoolean("started_trial", true);
        firstTrialRequest = true;
        checkAdRemovalStatus();
    }

    /**
     * Reads the current snapshot, so it needs a status check to have started.
     */
    public long getTrialEndDate() {
        return mData.trialEndDate;
    }

    /**
     * Empty until a billing lookup has stored the price in the current snapshot.
     */
    public String getAdsRemovalPrice() {
        if (mData != null) {
            if (mData.adRemovalPrice != null) return mData.adRemovalPrice;
        }
        return "";
    }

    public interface IABEventListener {
        void onConnected();

        void onError(int code);
    }

    /**
     * The status check only starts here and runs in the background. The broadcast and revenue log
     * therefore happen before purchasedRemoval is refreshed, and the logged price comes from the
     * current snapshot.
     */
    public void onAdRemovalPurchased() {
        checkAdRemovalStatus();
        broadcastEvent("EVENT_AD_REMOVAL_PURCHASED");
        AnalyticsManager.logRevenue(AD_REMOVAL_SKU, getAdsRemovalPrice());
    }

    /**
     * Uses stored preferences only, for use before the service connects. A missing ad_removal
     * entry defaults to true, so this returns false until a check has stored real values.
     */
    public static boolean canShowAdsCached() {
        boolean onTrial = onTrial();
        boolean adsFree = SharedPreference.readBoolean("ads_free", false);
        boolean purchasedAdRemoval = SharedPreference.readBoolean("ad_removal", true);
        Log.i(TAG, String.format("canShowAdsCached: [onTrial %b,AdsFree %b,Purchased %b]",
                onTrial, adsFree, purchasedAdRemoval));
        return !(onTrial || adsFree || purchasedAdRemoval);
    }

    /**
     * Returns early once setup is done. Otherwise it creates the connection callback and binds
     * only if the billing intent resolves to a service, reporting an error to listeners when none
     * does.
     */
    public void bindIAB() {
        if (isIABSetupDone) {
            LogUtils.LOGI(TAG, "IAB setup done, skipping binding");
            return;
        }
        LogUtils.LOGI(TAG, "Binding to service.");
        start = System.currentTimeMillis();

        if (isIABSetupDone) {
            throw new IllegalStateException("IAB helper is already set up or destroyed");
        }

        LogUtils.LOGI(TAG, "Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtils.LOGI(TAG, "Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                LogUtils.LOGI(TAG, "Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();
                try {
                    // Setup counts as done only when in-app items are supported at API version 3;
                    // success starts the first status check right away.
                    int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) dispatchOnError(IABHELPER_ERROR);
                    else {
                        isIABSetupDone = true;
                        end = System.currentTimeMillis();
                        LogUtils.LOGI(TAG, String.format("binding took %d ms", (end - start)));
                        checkAdRemovalStatus();
                    }
                } catch (RemoteException e) {
                    dispatchOnError(IABHELPER_ERROR);
                    e.printStackTrace();
                }
            }
        };
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // bindService needs an explicit package, because implicit service intents are rejected on
        // Android 5.0 and later.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices
                = context.getPackageManager()
                .queryIntentServices(serviceIntent, 0);
        if (intentServices != null && !intentServices.isEmpty()) {
            // Records whether bindService accepted the request, not whether the connection has
            // arrived.
            isServiceBounded = context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            dispatchOnError(IABHELPER_ERROR);
        }
    }

    private void dispatchOnConnected() {
        for (IABEventListener l : listeners) {
            l.onConnected();
        }
    }

    private void dispatchOnError(int result) {
        for (IABEventListener l : listeners) {
            l.onError(result);
        }
    }

    public void unbindIAB() {
        if (mServiceConn != null) {
            // Clears isServiceBounded first, then calls unbindService only if a service interface
            // has been received.
            if (isServiceBounded){
                isServiceBounded = false;
                LogUtils.LOGI(TAG, "Unbinding from service.");
                if (context != null && mService != null) context.unbindService(mServiceConn);
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app see it; the event name is
     * the intent action.
     */
    private void broadcastEvent(String event) {
        Intent intent = new Intent(event);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * After this call, every later check takes the ads-free value from here instead of from the
     * server.
     */
    public void setIsAdsFree(boolean isAdsFree) {
        LogUtils.LOGD(TAG, "Setting isAdsFree =" + isAdsFree);
        this.isAdsFreeResponseAvailable = true;
        this.isAdsFree = isAdsFree;
    }
}
