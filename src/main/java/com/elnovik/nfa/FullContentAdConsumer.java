/*
 * Collects native ads for a full-content article and places them at the body slots the article
 * marks as ads. onFullContentReceived must give the header index and items before getPositions can
 * return anything. consume appends ads, missingAdsCount compares slots with held ads, and fill
 * asks the manager for more only while visible.
 */
package com.elnovik.nfa;

import com.elnovik.fullcontent.FullContentItem;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FullContentAdConsumer implements AdConsumerV2{

    private static final String TAG = FullContentAdConsumer.class.getCanonicalName();
    /**
     * Grows with each consume call and shrinks only through recycleAds or onDestroy.
     */
    private final ArrayList<NativeAd> ads;

    private NativeAdsManager adsManager;
    private List<FullContentItem> fullContentItems;
    private boolean isVisible;
    private ArrayList<Integer> positions;
    private AdAdapterV2 adapter;
    private int headerIndex;


    public FullContentAdConsumer(NativeAdsManager adsManager) {
        this.adsManager = adsManager;
        this.ads = new ArrayList<>();
    }

    @Override
    public void consume(List<NativeAd> ads) {
        if (ads == null || ads.isEmpty()) return;

        for (int i = 0; i < ads.size(); i++) {
            NativeAd finalAd = ads.get(i);

                // Layout mode 1 here, while the detail consumer uses 0.
                finalAd.setLayoutMode(1);
                this.ads.add(finalAd);
                String network = finalAd.getNetwork() != null ? finalAd.getNetwork().getNetworkName() : "";
                LogUtils.LOG_MONETIZATION(TAG, String.format("%s consumed ad #%d  %s", getTag(), i, network));

        }
        // The adapter gets the incoming batch, not the accumulated list.
        if (adapter != null) adapter.onAdConsumed(ads);
    }

    @Override
    public void recycleAds() {
        // Removing through the iterator lets recycled ads drop out while looping, and ads that are
        // not recyclable stay.
        for (Iterator<NativeAd> iterator = ads.iterator(); iterator.hasNext(); ) {
            NativeAd next = iterator.next();

            if (next != null && next.recyclable()) {
                next.recycle(adsManager);
                iterator.remove();
            }
        }
    }

    @Override
    public int missingAdsCount() {
        // Zero before getPositions has run. The count goes negative when more ads are held than
        // there are slots.
        return positions == null ? 0 : positions.size() - ads.size();
    }

    @Override
    public void onDestroy() {
        for (NativeAd next : ads) if (next != null) next.destroy();
        ads.clear();
        adapter = null;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    @Override
    public boolean isActive() {
        return isVisible;
    }

    @Override
    public List<Integer> getPositions(List<RecyclerViewModel> items, List<RecyclerViewModel> ignored) {
        // Both list arguments are ignored and the slots come from the stored article items. For
        // example, header index 2 and item types [0, 1, 0, 1] give positions 4 and 6.
        ArrayList<Integer> positions = new ArrayList<>();

        if (fullContentItems != null) {
            for (int i = 0; i < fullContentItems.size(); i++) {
                FullContentItem next = fullContentItems.get(i);
                if (next.getType() == 1) {
                    positions.add(headerIndex + 1 + i);
                }

            }
        }
        this.positions = positions;
        return positions;
    }

    @Override
    public List<NativeAd> getNativeAds() {
        // Returns the live list, so callers see later consume and recycle changes.
        return this.ads;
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
        return ConfigFetcher.FULL_CONTENT;
    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public String getTag() {
        return "FullContent";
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
        if (isVisible) adsManager.fillConsumer(this);
    }

    public void onFullContentReceived(int headerIndex, List<FullContentItem> items) {
        this.fullContentItems = items;
        this.headerIndex = headerIndex;
    }
}
