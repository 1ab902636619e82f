/*
 * Shared base for list ad consumers that collect ads from a NativeAdsManager and hand them to an
 * AdAdapterV2. In consume, each ad is tagged with the subclass layout mode and then stored.
 * missingAdsCount compares the stored ads with the positions list, and fill asks the manager for
 * more only while the consumer is visible. onDestroy destroys the stored ads and drops the
 * adapter.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdConsumer implements AdConsumerV2 {
    static final String TAG = BaseAdConsumer.class.getCanonicalName();
    NativeAdsManager adsManager;
    List<NativeAd> ads;
    private final Context context;
    AdAdapterV2 adapter;

    List<Integer> positions;
    boolean isVisible;
    /**
     * These two values are returned by getStartingFrequencyIndex and getFirstIndex, which
     * subclasses can override.
     */
    public static final int startFrom = 9;
    public static final int firstAdPosition = 3;
    /**
     * Spacing between ads: getFrequency picks 10 instead of 7 when the list mode is 1.
     */
    public static final int frequencyNativeAds = 7;
    public static final int frequencyNativeAdsCollapsed = 10;

    public BaseAdConsumer(Context context, NativeAdsManager adsManager) {
        this.context = context;
        this.adsManager = adsManager;

        ads = new ArrayList<>();
        positions = new ArrayList<>();
    }

    public int getFrequency() {
        return UIUtils.getListMode(context) == 1 ? frequencyNativeAdsCollapsed : frequencyNativeAds;
    }

    @Override
    public void consume(List<NativeAd> ad) {
        for (int i = 0; i < ad.size(); i++) {
            NativeAd nativeAd = ad.get(i);
            // getLayoutMode returns -1 here unless a subclass overrides it.
            nativeAd.setLayoutMode(getLayoutMode());
            ads.add(nativeAd);

            // An ad without a network logs an empty name instead of failing.
            String network = nativeAd.getNetwork() != null ? nativeAd.getNetwork().getNetworkName() : "";
            LogUtils.LOGD(LogUtils.TAG_MONETIZATION, String.format("%s consumed ad  %s", getTag(), network));

        }

        if (adapter != null && !ad.isEmpty()) {
            // The adapter is notified once with the whole batch, so a batch of 3 gives
            // 1 call.
            adapter.onAdConsumed(ad);
        }
    }

    public void recycleAds() {
        LogUtils.LOGD(LogUtils.TAG_MONETIZATION, "recycleAds()");
        for (int i = 0; i < ads.size(); i++) {
            NativeAd ad = ads.get(i);
            // Only recyclable ads go back to the manager, and every entry stays in the ads list.
            if (ad.recyclable()) {
                ad.recycle(adsManager);
            }
        }
    }

    public int missingAdsCount() {
        int result = 0;
        // Example: 5 positions and 3 ads give 2. The result is negative when ads outnumber
        // positions.
        if (ads != null && positions != null) {
            result = positions.size() - ads.size();
        }
        return result;
    }

    public void onDestroy() {
        for (NativeAd ad : ads) {
            if (ad != null) {
                ad.destroy();
            }
        }

        ads.clear();
        // With the adapter cleared, a later consume no longer notifies it.
        adapter = null;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isActive() {
        return isVisible;
    }

    public List<NativeAd> getNativeAds() {
        return ads;
    }

    public NativeAdsManager getAdManager() {
        return adsManager;
    }

    @Override
    public void setAdapter(AdAdapterV2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public void fill() {
        // While hidden, no request reaches the manager. In this class isVisible is set only
        // through setVisible.
        if (isVisible) {
            adsManager.fillConsumer(this);
        }
    }

    /**
     * The base never replaces ads: -1 and false mean no improvement is offered.
     */
    public int canImproveAd(int networkPriority) {
        return -1;
    }

    public boolean improveAd(NativeAd ad) {
        return false;
    }

    @Override
    public abstract int getAdType();

    @Override
    public abstract String getTag();

    @Override
    public List<NativeAdItem> getAds() {
        return null;
    }

    public int getLayoutMode() {
        return -1;
    }

    public int getStartingFrequencyIndex() {
        return startFrom;
    }

    public int getFirstIndex() {
        return firstAdPosition;
    }
}
