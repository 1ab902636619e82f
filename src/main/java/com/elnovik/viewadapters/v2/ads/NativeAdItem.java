/*
 * A list slot at a position for an ad type, which may hold an assigned NativeAd. It forwards
 * binding to the ad's provider, reports impression opportunities to analytics and hands itself
 * back to the manager when recycled. Items order by position.
 */
package com.elnovik.viewadapters.v2.ads;

import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.nfa.ConfigFetcher;

public class NativeAdItem implements Comparable<NativeAdItem> {
    private final NativeAdsManager manager;
    private int position;
    private int adType;
    private NativeAd ad;

    public NativeAdItem(NativeAdsManager manager, int adType) {
        this.manager = manager;
        this.adType = adType;
    }

    public NativeAdItem(NativeAdsManager manager, int position, int adType) {
        this.position = position;
        this.adType = adType;
        this.manager = manager;
    }

    /**
     * Returns without binding when no ad is assigned, the ad has no provider, or the holder's view
     * type is -1. The layout mode is copied into the provider before binding so that isCollapsed
     * sees it. A non-NativeAdViewHolder is bound only when the provider name is "kiip", which
     * requires the provider to be a KiipRealAdProvider.
     */
    public void bindView(RecyclerView.ViewHolder holder, int index) {
        if (ad == null) {
            return;
        }

        NativeAdCarrier.RealAdViewProvider provider = ad.getProvider();
        if (provider == null)
            return;

        if (holder.getItemViewType() == -1) {
            return;
        }

        provider.setLayoutMode(ad.getLayoutMode());

        String source = provider.getProviderName();
        if (holder instanceof NativeAdViewHolder) {
            provider.onBindViewHolder(index, (NativeAdViewHolder) holder);
        } else if (!TextUtils.isEmpty(source) && "kiip".equalsIgnoreCase(source)) {
            ((NativeKiipAdsAdapter.KiipRealAdProvider) provider).onBindViewHolderKiip(index, holder);
        }
    }

    @Override
    public int compareTo(NativeAdItem another) {
        // Subtracting positions sorts items in ascending position order.
        return position - another.position;
    }

    public void assignAd(NativeAd nativeAd) {
        this.ad = nativeAd;
    }

    public NativeAd getAssignedAd() {
        return ad;
    }

    public void recycle() {
        // The manager is called before ad is cleared, so it still sees the assigned ad during
        // recycling.
        manager.recycle(this);
        ad = null;
    }

    public boolean isLoaded() {
        if (ad == null) {
            return false;
        }
        NativeAdCarrier.RealAdViewProvider provider = ad.getProvider();
        return provider != null
                && ad.isLoaded()
                && provider.readyToShowAd(position);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean hasRecordedImpression() {
        return ad != null && ad.impressionRecorded;
    }

    public void reportImpressionOpportunityEvent() {
        // Without an assigned ad, the name comes from the slot's own adType, so an empty slot can
        // still be reported. The impression is recorded on the ad only when one is assigned.
        String adName = ad != null ? ad.getTypeAsString() : ConfigFetcher.adTypeToString(adType);
        if (!TextUtils.isEmpty(adName) && manager.canShowAds()) {
            AnalyticsManager.sendAdImpressionOpportunityEvent(this, adName);

            if (ad != null) {
                ad.recordImpression(position);
            }
        }
    }

    public int getAdType() {
        return adType;
    }

    /**
     * Combines type, position and network name with a 31-multiplier hash. Example: adType 2,
     * position 5, no ad gives 33, then 1028, then 31868. int arithmetic wraps on overflow.
     */
    public long getId() {
        int res = 1;
        res = 31 * res + adType;
        res = 31 * res + position;
        res = 31 * res + (ad == null ? 0 : ad.getNetworkName().hashCode());
        return res;
    }
}
