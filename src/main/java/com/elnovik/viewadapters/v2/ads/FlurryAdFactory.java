package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.util.SparseArray;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;

import java.util.ArrayList;

import static com.elnovik.utilities.LogUtils.LOG_MONETIZATION;

/**
 * Fetches Flurry ads one request each, keeping a pool per placement.
 */
public class FlurryAdFactory implements FlurryAdNativeListener, IAdFactory<FlurryAdNative> {

    private static final String TAG = FlurryAdFactory.class.getSimpleName();

    private static final int MAX_CAPACITY = 4;

    private final Context context;
    private final String placementId;

    private ArrayList<FlurryAdNative> ads;
    private ArrayList<FlurryAdNative> loadingAds;
    private static SparseArray<FlurryAdFactory> instances;
    /**
     * Starts at MAX_CAPACITY and shrinks on repeated errors, never below 1.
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
        // Only requests not already in flight are started, so up to loadCount are pending.
        int toLoad = loadCount - loadingAds.size();

        // Affects only logging; the loop below runs whenever toLoad is positive.
        if (toLoad > 0 && ads.isEmpty()) {
            LOG_MONETIZATION(TAG, String.format("FlurryAdFactory loading %d ads", toLoad));
        } else {
            LOG_MONETIZATION(TAG, "Skipping loadAds()");
        }

        for (int i = 0; i < toLoad; i++) {
            FlurryAdNative fan = new FlurryAdNative(context, placementId);
            fan.setListener(this);
            fan.fetchAd();
            loadingAds.add(fan);
        }
    }

    @Override
    public FlurryAdNative getAd() {
        FlurryAdNative fan = null;

        if (!ads.isEmpty()) {
            FlurryAdNative candidate = ads.remove(0);
            // An expired head is dropped and null returned, even if later ads are valid.
            if (!candidate.isExpired()) {
                fan = candidate;
            } else {
                candidate.destroy();
            }
        }

        // refill if needed
        if (ads.isEmpty()) {
            loadAds();
        }

        if (fan != null)
            LOG_MONETIZATION(TAG, String.format("FlurryAdFactory - getAd() returning %s", fan));

        return fan;
    }

    @Override
    public void restoreAd(FlurryAdNative fan) {
        if (fan != null) {
            LOG_MONETIZATION(TAG, "FlurryAdFactory restored ad " + fan.toString());
            ads.add(fan);
        }
    }

    // FlurryAdNativeListener

    @Override
    public void onFetched(FlurryAdNative fan) {
        loadingAds.remove(fan);
        ads.add(fan);

        LOG_MONETIZATION(TAG, String.format("FlurryAdFactory - ad %s loaded, current ads size: %d", fan.toString(), ads.size()));
    }

    @Override
    public void onError(FlurryAdNative fan, FlurryAdErrorType flurryAdErrorType, int i) {
        LOG_MONETIZATION(TAG, "FlurryAdFactory failed to load ad");

        loadingAds.remove(fan);

        if (fan != null)
            fan.destroy();

        // Load count drops only when everything failed and nothing is pooled.
        if (loadingAds.isEmpty() && ads.isEmpty() && loadCount > 1) {
            loadCount--;
            LOG_MONETIZATION(TAG, "Reducing load count to " + loadCount);
        }
    }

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
