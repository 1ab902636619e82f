/*
 * Adds list placement to the ad consumer contract: getPositions works out where ads go among
 * recycler rows. The consumer also exposes its ads, manager, adapter link and active flag, so fill
 * can ask for more.
 */
package com.elnovik.nfa;

import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public interface AdConsumerV2 extends AdConsumer {
    List<Integer> getPositions(List<RecyclerViewModel> list, List<RecyclerViewModel> result);

    List<NativeAd> getNativeAds();

    NativeAdsManager getAdManager();

    void setActive(boolean isActive);

    void fill();

    int getAdType();

    void setAdapter(AdAdapterV2 adapter);
}
