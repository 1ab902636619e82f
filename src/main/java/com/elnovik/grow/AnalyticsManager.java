/*
 * Static front for event analytics that fans each logged event out to a list of network adapters:
 * Flurry always, and Amplitude when enabled. init() builds that list and must run before log or
 * logOutOfSession, which otherwise only warn and return. User properties, user id and revenue go
 * straight to Amplitude and check isAmplitudeEnabled on every call, so a preference change affects
 * them without another init. onNewSession resets the ad counters and the scroll-report flag.
 */
package com.elnovik.grow;

import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.flurry.android.FlurryAgent;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {

    private static String TAG = AnalyticsManager.class.getCanonicalName();

    /**
     * Filled by init and null until then, which is why the isInitialized guard has to come before
     * the loops over it.
     */
    private static List<AnalyticNetwork> networks;
    private static boolean isInitialized = false;

    private AnalyticsManager() {}

    /**
     * Calling init again replaces the list, so the Amplitude choice reflects the preference and
     * key at that moment.
     */
    public static void init() {
        networks = new ArrayList<>(2);
        networks.add(new FlurryNetwork());

        if (isAmplitudeEnabled()) {
            networks.add(new AmplitudeNetwork());
        }
        isInitialized = true;
    }

    /**
     * Sends the flag as a parameter named value with the text true or false.
     */
    public static void log(String eventName, boolean isFirstLaunch) {
        log(eventName, EventParameter.from("value", isFirstLaunch));
    }

    public static void log(String eventName, EventParameter... params) {
        if(isInitialized == false){
            LogUtils.LOGW(TAG,"Skipping log must call checkAdRemovalStatus() before usage!");
            return;
        }

        LogUtils.LOGI(TAG, "Logging " + eventName);
        if (params != null) {
            LogUtils.LOGV(TAG, "Logging params = " + Arrays.toString(params));
        }

        // A null or empty params array uses each network's parameterless overload, so no empty map
        // or JSON object is sent.
        for (AnalyticNetwork pair : networks) {
            if (params != null && params.length != 0) {
                pair.log(eventName, params);
            } else
                pair.log(eventName);
        }
    }

    public static boolean isAmplitudeEnabled(){
        // Amplitude counts as enabled only when the disable_amplitude preference is false (default
        // false) and an application key is set.
        return !SharedPreference.readBoolean("disable_amplitude",false) && !TextUtils.isEmpty(ElnoVikApplication.amplitudeKey);
    }

    public static void logRevenue(String eventName, String value){
        // A non-numeric or null value makes Double.valueOf throw; the exception is swallowed and
        // nothing is sent. Otherwise revenue goes out as quantity 1 at that price.
        try {
            double doubleValue = Double.valueOf(value);
            if (isAmplitudeEnabled())
                Amplitude.getInstance().logRevenue(eventName,1,doubleValue);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Cleared by onNewSession, so the scroll event is sent at most once per session.
     */
    private static boolean reportedScrollThisSession = false;

    /**
     * The event is sent when either session id is missing, or when the stored id differs from
     * Flurry's current one. If they match, nothing is sent and the flag stays false, so later
     * calls check again.
     */
    public static void reportUserScrolledIfNeeded(){
        if(!reportedScrollThisSession){
            String lastSessionId = SharedPreference.readString("last_session_id","");
            String currentSessionId = FlurryAgent.getSessionId();
            if(!TextUtils.isEmpty(lastSessionId) && !TextUtils.isEmpty(currentSessionId)){
                if(!lastSessionId.equals(currentSessionId)){
                    reportedScrollThisSession = true;
                    log("User scrolled a bit in this session");
                }
            } else {
                reportedScrollThisSession = true;
                log("User scrolled a bit in this session");
            }
        }
    }

    public static void setUserProperty(String key, boolean isSignedIn) {
        if (isAmplitudeEnabled()) {
            Identify identify = new Identify().set(key, isSignedIn);
            Amplitude.getInstance().identify(identify);
        }
    }

    public static void setUserProperty(String key, String value) {
        if (isAmplitudeEnabled()) {
            Identify identify = new Identify().set(key, value);
            Amplitude.getInstance().identify(identify);
        }
    }

    public static void setUserProperty(String key, String[] value) {
        if (isAmplitudeEnabled()) {
            Identify identify = new Identify().set(key, value);
            Amplitude.getInstance().identify(identify);
        }
    }

    public static void setUserProperty(Identify identify) {
        if (isAmplitudeEnabled()) {
            Amplitude.getInstance().identify(identify);
        }
    }

    public static void setUserId(String userId){
        if (isAmplitudeEnabled()) {
            Amplitude.getInstance().setUserId(userId);
        }
    }

    public static void onAppGoingToBackground() {
    }

    /**
     * Zeroes the static ad counters kept on NativeAd and lets the scroll event be reported again.
     */
    public static void onNewSession() {
        NativeAd.totalAdImpressions = 0;
        NativeAd.totalAdRequests = 0;
        NativeAd.totalAsFilled = 0;
        reportedScrollThisSession = false;
    }

    /**
     * Amplitude adapter: parameters become a JSONObject, and out-of-session events pass true as
     * the third logEvent argument so they are kept apart from the current session.
     */
    private static class AmplitudeNetwork implements AnalyticsManager.AnalyticNetwork<JSONObject> {

        @Override
        public void log(String event, EventParameter... params) {
            Amplitude.getInstance().logEvent(event, generateParams(params));
        }

        @Override
        public void log(String event) {
            Amplitude.getInstance().logEvent(event);
        }

        @Override
        public JSONObject generateParams(EventParameter... params) {
            JSONObject object = new JSONObject();
            // A failing put is printed and skipped, so the remaining parameters are still added.
            for (EventParameter pair : params) {
                try {
                    object.put(pair.name, pair.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return object;
        }

        @Override
        public void logOutOfSession(String event) {
            Amplitude.getInstance().logEvent(event, null, true);
        }

        @Override
        public void logOutOfSession(String event, EventParameter... params) {
            Amplitude.getInstance().logEvent(event, generateParams(params), true);
        }
    }

    /**
     * Flurry adapter: parameters become a string map, and both out-of-session methods just
     * delegate to the normal log calls.
     */
    private static class FlurryNetwork implements AnalyticsManager.AnalyticNetwork<HashMap<String, String>> {

        @Override
        public void log(String event, EventParameter... params) {
            FlurryAgent.logEvent(event, generateParams(params));
        }

        @Override
        public void log(String event) {
            FlurryAgent.logEvent(event);
        }

        @Override
        public HashMap<String, String> generateParams(EventParameter... params) {
            HashMap<String, String> eventParams = new HashMap<>();
            // When names repeat, the last value wins.
            for (EventParameter pair : params) {
                eventParams.put(pair.name, pair.value);
            }
            return eventParams;
        }

        @Override
        public void logOutOfSession(String event) {
            log(event);
        }

        @Override
        public void logOutOfSession(String event, EventParameter... params) {
            log(event, params);
        }
    }

    /**
     * T is the network's own parameter type, produced by generateParams and handed to that
     * network's logging SDK.
     */
    public interface AnalyticNetwork<T> {

        void log(String event, EventParameter... params);

        void log(String event);

        T generateParams(EventParameter... params);

        void logOutOfSession(String event);

        void logOutOfSession(String event, EventParameter... params);
    }

    public static void logOutOfSession(String event, EventParameter... params) {
        if(isInitialized == false){
            LogUtils.LOGW(TAG,"Skipping log must call checkAdRemovalStatus() before usage!");
            return;
        }

        // With null params only the event name is logged; otherwise only the params are logged, at
        // verbose level.
        if (params == null)
            LogUtils.LOGI(TAG, "Logging out of session" + event);
        else
            LogUtils.LOGV(TAG, "Logging out of session params = " + Arrays.toString(params));

        for (AnalyticNetwork pair : networks) {
            if (params != null && params.length != 0) {
                pair.logOutOfSession(event, params);
            } else
                pair.logOutOfSession(event);
        }
    }

    /**
     * A null nativeAdItem still produces an event, with Position -1, Filled By NONE and First
     * impression false. Otherwise First impression stays true until the item has recorded an
     * impression.
     */
    public static void sendAdImpressionOpportunityEvent(NativeAdItem nativeAdItem, String scenario){
        NativeAd assignedAd = null;
        if(nativeAdItem != null)
            assignedAd = nativeAdItem.getAssignedAd();

        boolean firstImpression = false;
        if(nativeAdItem != null)
            firstImpression = nativeAdItem.hasRecordedImpression() == false;

        String adNetworkName = "NONE";
        if(assignedAd != null) {
            adNetworkName = assignedAd.getNetworkName();
        }

        AnalyticsManager.log("Ad Impression Opportunity",
                EventParameter.from("Type", scenario),
                EventParameter.from("Position", nativeAdItem == null?-1:nativeAdItem.getPosition())
                , EventParameter.from("Filled By", adNetworkName)
                , EventParameter.from("First impression", firstImpression));
    }
}
