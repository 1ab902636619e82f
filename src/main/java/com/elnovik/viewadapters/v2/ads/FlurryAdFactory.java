/*
 * Keeps one pool of Flurry native ads per placement, each fetched individually. loadAds starts
 * fetches for loadCount minus the number still in flight. onFetched moves an ad from loadingAds to
 * ads. onError destroys the failed ad and, once nothing is pooled or pending, lowers loadCount by
 * one, down to a minimum of one. getAd takes the oldest pooled ad, destroys it instead if it has
 * expired, and requests a refill whenever the pool is then empty; restoreAd appends an ad back to
 * the pool.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.util.SparseArray;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;

import java.util.ArrayList;

import static com.elnovik.utilities.LogUtils.LOG_MONETIZATION;

public class FlurryAdFactory implements FlurryAdNativeListener, IAdFactory<FlurryAdNative> {

    private static final String TAG = FlurryAdFactory.class.getSimpleName();

    private static final int MAX_CAPACITY = 4;

    private final Context context;
    private final String placementId;

    private ArrayList<FlurryAdNative> ads;
    private ArrayList<FlurryAdNative> loadingAds;
    private static SparseArray<FlurryAdFactory> instances;
    /**
     * Target number of concurrent fetches; starts at four and only onError changes it.
     */
    private int loadCount =MAX_CAPACITY;

    private FlurryAdFactory(Context context, String placementId) {
        this.context = context.getApplicationContext();
        this.placementId = placementId;

        ads = new ArrayList<>();
        loadingAds = new ArrayList<>();
    }

    public static FlurryAdFactory getInstance(Context context, String placementId) {
        if (instances == null)
            instances = new SparseArray<>();

        int hash = placementId.hashCode();
        FlurryAdFactory instance = instances.get(hash);
        if (instance == null) {
            LOG_MONETIZATION(TAG, String.format("Creating FlurryAdFactory for placement %s", placementId));
            instance = new FlurryAdFactory(context, placementId);
            instances.put(hash, instance);
        }
        return instance;
    }

    @Override
    public boolean hasAds() {
        return !ads.isEmpty();
    }

    @Override
    public void loadAds() {
        // For example, with loadCount 4 and one fetch still pending, three new fetches start; with
        // four pending, toLoad is 0 and the loop does nothing.
        int toLoad = loadCount - loadingAds.size();

        // This check only chooses the log message; the fetch loop below runs whenever toLoad is
        // positive, even when ads are already pooled.
        if (toLoad > 0 && ads.isEmpty()) {
            LOG_MONETIZATION(TAG, String.format("FlurryAdFactory loading %d ads", toLoad));
        } else {
            LOG_MONETIZATION(TAG, "Skipping loadAds()");
        }

        for (int i = 0; i < toLoad; i++) {
            FlurryAdNative flurryAd = new FlurryAdNative(context, placementId);
            flurryAd.setListener(this);
            flurryAd.fetchAd();
            // Tracking the pending ad keeps later loadAds calls within loadCount and lets the
            // callbacks remove it again.
            loadingAds.add(flurryAd);
        }
    }

    @Override
    public FlurryAdNative getAd() {
        FlurryAdNative flurryAd = null;

        if (!ads.isEmpty()) {
            FlurryAdNative candidate = ads.remove(0);
            // An expired candidate is destroyed and not replaced by the next pooled ad, so getAd
            // can return null while ads remain.
            if (!candidate.isExpired()) {
                flurryAd = candidate;
            } else {
                candidate.destroy();
            }
        }

        // refill if needed
        if (ads.isEmpty()) {
            loadAds();
        }

        if (flurryAd != null)
            LOG_MONETIZATION(TAG, String.format("FlurryAdFactory - getAd() returning %s", flurryAd));

        return flurryAd;
    }

    @Override
    public void restoreAd(FlurryAdNative flurryAd) {
        if (flurryAd != null) {
            LOG_MONETIZATION(TAG, "FlurryAdFactory restored ad " + flurryAd.toString());
            ads.add(flurryAd);
        }
    }

    // FlurryAdNativeListener

    @Override
    public void onFetched(FlurryAdNative flurryAd) {
        loadingAds.remove(flurryAd);
        ads.add(flurryAd);

        LOG_MONETIZATION(TAG, String.format("FlurryAdFactory - ad %s loaded, current ads size: %d", flurryAd.toString(), ads.size()));
    }

    @Override
    public void onError(FlurryAdNative fan, FlurryAdErrorType flurryAdErrorType, int i) {
        LOG_MONETIZATION(TAG, "FlurryAdFactory failed to load ad");

        loadingAds.remove(fan);

        if (fan != null)
            fan.destroy();

        // For example, with loadCount 4, four failed fetches in a row lower it to 3 on the last
        // failure, so the next loadAds starts three fetches.
        if (loadingAds.isEmpty() && ads.isEmpty() && loadCount > 1) {
            loadCount--;
            LOG_MONETIZATION(TAG, "Reducing load count to " + loadCount);
        }
    }

    /**
     * The callbacks from here on are required by FlurryAdNativeListener and do nothing.
     */
    @Override
    public void onAppExit(FlurryAdNative fan) {
    }

    @Override
    public void onClicked(FlurryAdNative fan) {
    }

    @Override
    public void onCloseFullscreen(FlurryAdNative fan) {
    }

    @Override
    public void onCollapsed(FlurryAdNative fan) {
    }

    @Override
    public void onExpanded(FlurryAdNative fan) {
    }

    @Override
    public void onImpressionLogged(FlurryAdNative fan) {
    }

    @Override
    public void onShowFullscreen(FlurryAdNative fan) {
    }


}
