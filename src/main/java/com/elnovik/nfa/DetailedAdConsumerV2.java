/*
 * Holds at most one native ad for an item detail view and places it just after the first item that
 * matches one of the target classes. consume keeps the first ad given and tells the adapter. fill
 * asks the manager for an ad only while visible, and recycleAds hands a recyclable ad back to the
 * manager.
 */
package com.elnovik.nfa;

import com.elnovik.utilities.AdapterUtils;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetailedAdConsumerV2 implements AdConsumerV2 {

    private static final String TAG = DetailedAdConsumerV2.class.getCanonicalName();
    /**
     * Tried in the order given; the first class found in the list decides the position.
     */
    private final Class[] targetClasses;
    private final ArrayList<NativeAd> ads;
    private NativeAd ad;
    private NativeAdsManager adsManager;
    private boolean isVisible;
    private AdAdapterV2 adapter;

    public DetailedAdConsumerV2(NativeAdsManager adsManager, Class... targetClasses) {
        this.adsManager = adsManager;
        this.targetClasses = targetClasses;
        this.ads = new ArrayList<>();
    }

    @Override
    public void consume(List<NativeAd> ads) {
        if (ads != null && !ads.isEmpty()) {
            // Only the first ad of the list is kept; the rest are not stored by this consumer.
            this.ad = ads.get(0);

            if (ad != null) {
                // Layout mode 0 here, while the full-content consumer uses 1.
                ad.setLayoutMode(0);
                LogUtils.LOG_MONETIZATION(TAG, "Consumed ad");
                if (adapter != null) adapter.onAdConsumed(ads);
            }
        }
    }

    @Override
    public void recycleAds() {
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION,"recycleAds()");
        // An ad that is not recyclable stays held and is still counted as present.
        if (ad != null && ad.recyclable()) {
            ad.recycle(adsManager);
            ad = null;
        }
    }

    @Override
    public int missingAdsCount() {
        // One ad is missing until an ad is held and loaded.
        return ad == null ? 1 : ad.isLoaded() ? 0 : 1;
    }

    public NativeAd getAd() {
        return ad;
    }


    @Override
    public void onDestroy() {
        if (ad != null) ad.destroy();
        adapter = null;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    @Override
    public List<Integer> getPositions(List<RecyclerViewModel> items, List<RecyclerViewModel> filler) {
        //the ad goes right after the first item of one of the target classes

        if (targetClasses != null && targetClasses.length > 0) {
            for (Class targetClass : targetClasses) {
                int position = AdapterUtils.indexOfClass(items, targetClass, 0);
                // For example, targets [A, B] with no A and the first B at index 3 give the
                // fixed-size list [4].
                if (position >= 0) return Arrays.asList(position + 1);
            }

        }

        return new ArrayList<>();
    }

    @Override
    public List<NativeAd> getNativeAds() {
        // The same list object is cleared and refilled on each call, so a result kept from an
        // earlier call changes too.
        ads.clear();
        if (ad != null) ads.add(ad);
        return ads;
    }

    @Override
    public NativeAdsManager getAdManager() {
        return adsManager;
    }

    @Override
    public int canImproveAd(int networkPriority) {
        return -1;
    }

    @Override
    public int getAdType() {
        return ConfigFetcher.ITEM_VIEW;
    }

    @Override
    public void setActive(boolean active) {
        isVisible = active;
    }

    public boolean isLoaded() {
        return ad != null && ad.isLoaded();
    }

    @Override
    public String getTag() {
        return "DetailedView";
    }

    @Override
    public List<NativeAdItem> getAds() {
        return null;
    }

    @Override
    public boolean improveAd(NativeAd ad) {
        return false;
    }

    @Override
    public void setAdapter(AdAdapterV2 adapter) {
        this.adapter = adapter;
    }

    @Override
    public void fill() {
        // Visibility comes from setVisible or setActive, which both write the same flag.
        if (isVisible) adsManager.fillConsumer(this);
    }
}
