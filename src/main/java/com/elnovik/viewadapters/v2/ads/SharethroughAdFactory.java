package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.util.SparseArray;

import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.sharethrough.sdk.STRSdkConfig;
import com.sharethrough.sdk.Sharethrough;

//one shared instance per placement key, each keeping its own count of used ads.
public class SharethroughAdFactory {
    private static String TAG = SharethroughAdFactory.class.getSimpleName();
    private Sharethrough sharethrough;
    private long lastFetchTime;
    private static SparseArray<SharethroughAdFactory> instances;
    private int usedAdsCount;

    //return the static instance.
    //create one if doesn't exists.
    public static SharethroughAdFactory getInstance(Context context, String placementKey) {
        // Lazily creates the map on first use. It is not synchronized, so it is meant to be called
        // from one thread.
        if (instances == null) {
            instances = new SparseArray<>();
        }
        SharethroughAdFactory instance;
        // Keys by the placement key's hash, so two keys with the same hash share one instance. A
        // null placementKey throws here.
        int key = placementKey.hashCode();
        instance = instances.get(key);
        if (instance == null) {
            instance = new SharethroughAdFactory(context, placementKey);
            instances.put(key, instance);
        }
        return instance;
    }

    private SharethroughAdFactory(Context context, String placementKey) {
        // Holds the application context, not the caller's, since the instance is static and
        // outlives any activity.
        STRSdkConfig config = new STRSdkConfig(context.getApplicationContext(), placementKey);
        sharethrough = new Sharethrough(config);
        sharethrough.setOnStatusChangeListener(new Sharethrough.OnStatusChangeListener() {
            @Override
            public void noAdsToShow() {
                LogUtils.LOG_MONETIZATION(TAG, "noAdsToShow()");
            }

            @Override
            public void newAdsToShow() {
                usedAdsCount = 0;
            }
        });

        fetchAds();
    }

    private boolean canFetchAds() {
        // Refetches at most once every 15 seconds, and only after more than 15000 ms have passed
        // since the last fetch.
        long MAX_FETCH_ADS_INTERVAL_MILLIS = 15000;//15 S
        return DateTimeUtil.millisSince(lastFetchTime) > MAX_FETCH_ADS_INTERVAL_MILLIS;
    }

    public Sharethrough getSharethrough() {
        return sharethrough;
    }


    public boolean hasAds() {
        // Ads already handed out are subtracted from the SDK's ready count. For example, 3 ready
        // and 3 used means none available, which triggers a fetch if allowed. The used count is
        // reset when the SDK reports new ads.
        boolean hasAds = sharethrough.getNumberOfAdsReadyToShow() - usedAdsCount > 0;
        if(!hasAds && canFetchAds()){
            fetchAds();
        }
        return hasAds;
    }

    private void fetchAds() {
        LogUtils.LOG_MONETIZATION(TAG, "fetchAds()");
        sharethrough.fetchAds();
        lastFetchTime = System.currentTimeMillis();
    }
    public void incAdUsed() {
        usedAdsCount++;
    }
}
