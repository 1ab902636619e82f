/*
 * Keeps one pool of Facebook native ads per placement. The SDK's NativeAdsManager loads the ads in
 * batches of six, and the pool hands them out one at a time. loadAds starts a batch only when none
 * is in flight. onAdsLoaded and onAdError clear that flag, and onAdsLoaded appends each unique ad
 * of the batch to loadedAds. getAd takes ads from the front, skips any already handed out, and
 * starts another load whenever three or fewer remain. restoreAd puts an ad back at the end, and
 * clearExpiredAds drops the whole pool once the last batch is over an hour old.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.util.SparseArray;

import com.facebook.ads.AdError;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;

import static com.elnovik.utilities.LogUtils.LOG_MONETIZATION;

public class FacebookAdFactory implements com.facebook.ads.NativeAdsManager.Listener, IAdFactory<com.facebook.ads.NativeAd> {
    com.facebook.ads.NativeAdsManager adsManager;
    private static final String TAG = FacebookAdFactory.class.getSimpleName();
    private ArrayList<com.facebook.ads.NativeAd> loadedAds;
    /**
     * Hash codes of ads currently handed out; an ad whose hash code is here is not returned again
     * until restoreAd removes it.
     */
    private HashSet<Integer> usedAds = new HashSet<>();
    private boolean isLoading;
    private long lastBatchTime;
    /**
     * When the pool holds this many ads or fewer after a getAd call, another batch is requested.
     */
    private static final int LOWER_BOUND_TO_LOAD_ADS = 3;

    private static final int BATCH_COUNT = 6;

    private static SparseArray<FacebookAdFactory> instances;

    public static FacebookAdFactory getInstance(Context context, String placementId) {
        if (instances == null) {
            instances = new SparseArray<>();
        }

        // Instances are keyed by the placement string's hash code, so repeated calls with the same
        // placement get the same factory and pool.
        int hashCode = placementId.hashCode();
        FacebookAdFactory factory = instances.get(hashCode);
        if (factory == null) {
            factory = new FacebookAdFactory(context, placementId);
            instances.put(hashCode, factory);
        }
        return factory;
    }

    private FacebookAdFactory(Context context, String placementId) {
        adsManager = new com.facebook.ads.NativeAdsManager(context.getApplicationContext(), placementId, BATCH_COUNT);
        adsManager.setListener(this);
        loadedAds = new ArrayList<>();
    }

    @Override
    public void onAdsLoaded() {
        isLoading = false;
        LOG_MONETIZATION(TAG, "Loaded %d ads", adsManager.getUniqueNativeAdCount());
        lastBatchTime = System.currentTimeMillis();
        for (int i = 0; i < adsManager.getUniqueNativeAdCount(); i++) {
            loadedAds.add(adsManager.nextNativeAd());
        }
    }

    @Override
    public void onAdError(AdError adError) {
        isLoading = false;
        LOG_MONETIZATION(TAG, "Failed to load ads");
    }

    @Override
    public void loadAds() {
        if (!isLoading) {
            LOG_MONETIZATION(TAG, "Starting to load ads");
            isLoading = true;
            if (ImageLoader.canDisplayLargeImages()) {
                adsManager.loadAds(com.facebook.ads.NativeAdBase.MediaCacheFlag.ALL);
            } else {
                adsManager.loadAds();
            }
        }
    }

    @Override
    public com.facebook.ads.NativeAd getAd() {
        if (hasAds()) {
            com.facebook.ads.NativeAd fan = loadedAds.remove(0);
            // The ad is removed from the pool even when it fails these checks, so an unloaded or
            // already-used ad is dropped and the method returns null rather than trying the next
            // one.
            if (fan != null && fan.isAdLoaded() && !usedAds.contains(fan.hashCode())) {
                LOG_MONETIZATION(TAG, "Returned an ad");
                usedAds.add(fan.hashCode());
                // For example, with five ads pooled, taking one leaves four and no load starts;
                // with four, taking one leaves three and a new batch starts.
                if (loadedAds.size() <= LOWER_BOUND_TO_LOAD_ADS) {
                    loadAds();
                }
                return fan;
            }
        }
        if (loadedAds.size() <= LOWER_BOUND_TO_LOAD_ADS) {
            loadAds();
        }
        LOG_MONETIZATION(TAG, "No ad to return");
        return null;
    }

    /**
     * Returns an ad to the pool
     */
    @Override
    public void restoreAd(com.facebook.ads.NativeAd fan) {
        if (fan != null) {
            LOG_MONETIZATION(TAG, "Restored ad");
            usedAds.remove(fan.hashCode());
            loadedAds.add(fan);
        }
    }

    public void clearExpiredAds() {
        // Nothing expires before the first batch arrives, since lastBatchTime stays 0 until
        // onAdsLoaded sets it.
        if (lastBatchTime > 0 && DateTimeUtil.minsSince(lastBatchTime) > 60) {
            LOG_MONETIZATION(TAG, "Facebook ad factory removing expired ads");
            loadedAds.clear();
            loadAds();
        }
    }

    @Override
    public boolean hasAds() {
        return !loadedAds.isEmpty();
    }
}
