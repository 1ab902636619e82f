/*
 * Contract for anything that receives native ads. It takes ads in batches through consume, reports
 * how many it still lacks, and recycles or destroys what it holds.
 */
package com.elnovik.nfa;

import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import java.util.List;

public interface AdConsumer {
    void consume(List<NativeAd> ad);

    void recycleAds();

    int missingAdsCount();

    void onDestroy();

    boolean isActive();

    List<NativeAdItem> getAds();

    boolean improveAd(NativeAd nativeAd);

    int canImproveAd(int networkPriority);
    String getTag();
}
