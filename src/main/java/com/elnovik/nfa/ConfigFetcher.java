/*
 * Fetches the ad network configuration for one ad type from a remote endpoint and caches the raw
 * JSON in SharedPreference under a key built from the ad type and an optional source, with a
 * separate timestamp key for a two-hour expiry. fetchConfig first answers from a valid cache. It
 * goes to the network only when there is no cache or the cache has expired. The async callback
 * falls back to the cache on failure, stamps the ad unit and sorts the networks in handleResponse,
 * and writes the cache only for a valid network body. Results pass through the shared nfaResponse
 * field and reach the listener via posts to the main looper.
 */
package com.elnovik.nfa;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ConfigFetcher {
    /**
     * Source-retained marker for the int ad type parameters; it lists no allowed values, so any
     * int compiles, and an unknown value maps to the empty string in adTypeToString.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdType {
    }

    public static final String TAG = ConfigFetcher.class.getCanonicalName();

    /**
     * Ad type constants passed as adType; adTypeToString turns each into the name used in cache
     * keys and logs.
     */
    public static final int NATIVE = 0;
    public static final int INTERSTITIAL = 1;
    public static final int COMMENTS = 2;
    public static final int ITEM_VIEW = 3;
    public static final int FULL_CONTENT = 4;

    /**
     * Filled in order with the ad unit, the SDK level and the device type.
     */
    private static String URL_FMT = "https://ads.adconfig.example/v1%1s/android/%2s/%3s";

    /**
     * Past this age a cached config is still served, but fetchConfig also starts a network
     * refresh.
     */
    private static final long CACHE_TIME = TimeUnit.HOURS.toMillis(2);

    private final Context context;
    private HTTPSConnection client;
    private boolean isTablet;
    private NFAResponse nfaResponse;
    /**
     * Shared by every call on this instance; fetchFromNFA copies it when its request starts, so
     * the async callback sees the value of its own fetch.
     */
    private boolean respondedWithCached;

    public ConfigFetcher(Context context) {
        client = new HTTPSConnection(context);
        isTablet = context.getResources().getBoolean(R.bool.isTablet);
        // Only the application context is kept, so the fetcher does not hold on to an Activity
        // passed in.
        this.context = context.getApplicationContext();
    }

    public void fetchConfig(@AdType int adType, onConfigFetchedListener listener) {
        // A null source gives cache keys with no source suffix and a URL without the source
        // parameter.
        fetchConfig(adType, null, listener);
    }

    public void fetchConfig(@AdType int adType, String source, onConfigFetchedListener listener) {
        //we need a valid adunit for a request
        String adUnit = getAdUnit(adType);
        // This failure is reported synchronously on the caller's thread, not posted like the
        // network errors.
        if (TextUtils.isEmpty(adUnit)) {
            LogUtils.LOGW(TAG, "Empty ad unit,skipping request");
            listener.onError();
            return;
        }
        //First lets see what we've got on cache
        respondedWithCached = false;
        NFAResponse cachedResponse = getCachedResponse(adType, source);
        if (cachedResponse != null) {
            //We gotta respond with the cache we have
            LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Responded with cache with: adType %s, adUnit %s - %s", adTypeToString(adType), adUnit, cachedResponse.toString()));
            // Stamped and sorted before the listener sees it, the same as a network result.
            handleResponse(cachedResponse, adUnit, source);
            listener.onFetched(cachedResponse);
            //The cache can be expired for the next step
            respondedWithCached = true;
        }

        boolean cacheExpired = CacheUtil.isCacheExpired(getCacheExpirationKey(adType, source), CACHE_TIME);

        // With no cache it fetches; with a fresh cache it stops here; with an expired cache the
        // listener has already had the cache and a fetch still runs, so it can be called a second
        // time.
        if (!respondedWithCached || cacheExpired) {
            //No cache or an expired one, so fetch from the network
            fetchFromNFA(adType, source, listener, adUnit);
        }
    }

    public void fetchFromNFA(final int adType, final String source, final onConfigFetchedListener listener, final String adUnit) {
        LogUtils.LOGI(TAG, String.format("Fetching adType %s, adUnit %s from NFA", adTypeToString(adType), adUnit));
        String sdkVersion = getSystemVersion();
        String deviceType = getDeviceType();
        // For example, ad unit "/abc", SDK 30 on a phone gives ".../v1/abc/android/30/phone".
        String url = String.format(URL_FMT, adUnit, sdkVersion, deviceType);
        // Captured now because a later fetchConfig call on this instance resets the field before
        // this callback runs.
        final boolean alreadyResponded = respondedWithCached;
        if (!TextUtils.isEmpty(source)) {
            url = CommonUtilities.addURLParameter(url, "source", source);
        }
        client.getDataAsync(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // When the cache was already delivered, a failed request is silent: no analytics
                // event and no listener call.
                if (!alreadyResponded) {
                    //if we responded with cache, then the client already got a fetch
                    //otherwise fall back to the cached response
                    nfaResponse = getCachedResponse(adType, source);
                    if (nfaResponse != null) handleResponse(nfaResponse, adUnit, source);

                    if (nfaResponse != null) {
                        dispatchOnFetched(listener);
                    } else {
                        reportError(e, call.request().url().url());
                        dispatchOnError(listener);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Gson gson = new Gson();
                    // The body can be read only once, so the same string is both parsed and stored
                    // in the cache.
                    String resString = response.body().string();
                    nfaResponse = null;
                    if (!TextUtils.isEmpty(resString))
                        nfaResponse = gson.fromJson(resString, NFAResponse.class);

                    // An empty body leaves nfaResponse null, so it fails validation and the
                    // cached config is used instead.
                    boolean validFromNetwork = isValidResponse(nfaResponse);
                    // Invalid covers a null object, null networks or an empty network list.
                    if (!validFromNetwork) {
                        nfaResponse = getCachedResponse(adType, source);
                        if (nfaResponse == null) {
                            // A null exception is logged as an "Empty response" cause, even when
                            // the body held JSON with no networks.
                            reportError(null, response.request().url().url());
                            dispatchOnError(listener);
                            return;
                        }

                    }

                    LogUtils.LOGI(LogUtils.TAG_MONETIZATION + " - " + adTypeToString(adType), nfaResponse.toString());
                    LogUtils.LOGI(LogUtils.TAG_MONETIZATION, " URL = " + response.request().url().toString());


                    handleResponse(nfaResponse, adUnit, source);
                    //success, write cache
                    LogUtils.LOGI(TAG, String.format("Writing NFAResponse of %s to cache", adTypeToString(adType)));
                    // The raw body string is stored, not the sorted object, so each cache read
                    // parses and sorts it again.
                    // The timestamp is written only on success, so a failed fetch keeps the old
                    // expiry and the next call retries.
                    if (validFromNetwork) {
                        SharedPreference.writeString(getCacheKey(adType, source), resString);
                        SharedPreference.writeLong(getCacheExpirationKey(adType, source), System.currentTimeMillis());
                    }

                    // Dispatched even when the cache was already delivered, so the listener can
                    // receive onFetched twice for one fetchConfig call.
                    dispatchOnFetched(listener);
                } catch (Exception e) {
                    reportError(e, response.request().url().url());
                    dispatchOnError(listener);
                }
            }


            // The analytics event carries the cause and message, the resolved host IP,
            // connectivity and the current time. A failed DNS lookup is swallowed so that the
            // event is still logged.
            protected void reportError(Exception ex, URL url) {
                List<EventParameter> params = new ArrayList<>();

                if (ex != null) {
                    params.add(EventParameter.from("Cause", ex.getClass().getCanonicalName()));
                    params.add(EventParameter.from("Message", TextUtils.isEmpty(ex.getMessage()) ? "" : ex.getMessage()));
                } else params.add(EventParameter.from("Cause", "Empty response"));

                if (url != null) {
                    try {
                        String domain = url.getHost();
                        params.add(EventParameter.from("IP", InetAddress.getByName(domain).getHostAddress()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                params.add(EventParameter.from("Has internet", NetworkUtil.hasInternet(context)));
                params.add(EventParameter.from("Time", System.currentTimeMillis()));
                AnalyticsManager.log("NFA Error", params.toArray(new EventParameter[params.size()]));
            }
        });
    }

    /**
     * Mutates the response in place: it records the source, gives every network the ad unit and
     * sorts the list by Network's natural order.
     */
    private void handleResponse(NFAResponse nfaResponse, String adUnit, String sourceUsed) {
        if (nfaResponse == null || nfaResponse.getNetworks() == null) return;
        nfaResponse.sourceUsed = sourceUsed;
        for (Network network : nfaResponse.getNetworks()) {
            network.setAdUnit(adUnit);
        }

        Collections.sort(nfaResponse.getNetworks());
    }

    /**
     * Reads the field when the Runnable is posted, so a later fetch cannot change what the
     * listener receives.
     */
    private void dispatchOnFetched(final onConfigFetchedListener listener) {
        final NFAResponse response = nfaResponse;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFetched(response);
            }
        });
    }

    /**
     * Posted to the main looper, like onFetched, so network-path listeners never run on the
     * callback thread.
     */
    private void dispatchOnError(final onConfigFetchedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError();
            }
        });
    }

    /**
     * Parses the stored string again on each call, so each caller gets a new object that
     * handleResponse can change. It returns null for a missing, empty, malformed or network-less
     * entry.
     */
    private NFAResponse getCachedResponse(@AdType int adType, String source) {
        LogUtils.LOGI(TAG, String.format("Recovering NFAResponse of %s", adTypeToString(adType)));
        NFAResponse cachedResponse = null;

        String cacheKey = getCacheKey(adType, source);
        String cachedResponseString = SharedPreference.readString(cacheKey, "");

        if (TextUtils.isEmpty(cachedResponseString)) return null;

        try {
            Gson gson = new Gson();
            cachedResponse = gson.fromJson(cachedResponseString, NFAResponse.class);

            if (isValidResponse(cachedResponse)) {
                LogUtils.LOGI(TAG, String.format("Recovered - %s", cachedResponse.toString()));

            } else {
                cachedResponse = null;
            }
        } catch (Exception e) {
            cachedResponse = null;
            LogUtils.LOGI(TAG, String.format("Could not recover - %s", adTypeToString(adType)));
        }

        return cachedResponse;
    }

    private boolean isValidResponse(NFAResponse nfaResponse) {
        return nfaResponse != null && nfaResponse.getNetworks() != null && !nfaResponse.getNetworks().isEmpty();
    }

    private String getSystemVersion() {
        // For example, "30" on API level 30.
        return String.valueOf(Build.VERSION.SDK_INT);
    }


    private String getDeviceType() {
        return isTablet ? "tablet" : "phone";
    }

    /**
     * Starts from the native unit id. For interstitials a non-empty string stored under the key
     * below takes precedence over the built-in id. Comments has its own id, and any other value
     * keeps the native id.
     */
    public static String getAdUnit(@AdType int adType) {
        String adUnit = ElnoVikApplication.getDFPNativeUnitID();
        if (adType == INTERSTITIAL) {

            String Value = SharedPreference.readString("IOS_CONFIG_NTERSTITIAL", "");
            adUnit = TextUtils.isEmpty(Value) ? ElnoVikApplication.getDFPInterstitialUnitID() : Value;

        } else if (adType == NATIVE) {
            adUnit = ElnoVikApplication.getDFPNativeUnitID();
        } else if (adType == ITEM_VIEW) {
            adUnit = ElnoVikApplication.getDFPNativeUnitID();
        } else if (adType == COMMENTS) {
            adUnit = ElnoVikApplication.getDfpCommentsUnitID();
        } else if (adType == FULL_CONTENT) {
            adUnit = ElnoVikApplication.getDFPNativeUnitID();
        }
        return adUnit;
    }

    public interface onConfigFetchedListener {
        void onFetched(NFAResponse response);

        void onError();

    }

    public String getCacheKey(@AdType int adType, String source) {
        // The source is appended with no separator, for example NATIVE with source "home" gives
        // "NFA_feedhome", and with no source "NFA_feed".
        return "NFA" + "_" + adTypeToString(adType).concat(TextUtils.isEmpty(source) ? "" : source);
    }

    public String getCacheExpirationKey(@AdType int adType, String source) {
        // The same key with "_EXP" appended, for example "NFA_feedhome_EXP", holding the time of
        // the last successful network write.
        return "NFA" + "_" + adTypeToString(adType).concat(TextUtils.isEmpty(source) ? "" : source).concat("_EXP");
    }

    /**
     * Unknown values return "", so their cache key is just "NFA_".
     */
    public static String adTypeToString(@AdType int adType) {
        if (adType == NATIVE) {
            return "feed";
        } else if (adType == COMMENTS) {
            return "comments";
        } else if (adType == INTERSTITIAL) {
            return "interstitial";
        } else if (adType == ITEM_VIEW) {
            return "itemview";
        } else if (adType == FULL_CONTENT) {
            return "full_content";

        }
        return "";

    }

    private void forceNetwork(List<Network> networkList,String adUnit,String sourceUsed) {

    }
}
