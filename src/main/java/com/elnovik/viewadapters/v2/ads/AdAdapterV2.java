/*
 * Extends NFAdapter with ad operations: filling ads, taking consumed ads, listing and filling ad
 * consumers, and fetching ad models by ad type.
 */
package com.elnovik.viewadapters.v2.ads;

import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.viewadapters.v2.NFAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public interface AdAdapterV2 extends NFAdapter {

    void fillAds();

    void onAdConsumed(List<NativeAd> ads);

    List<AdConsumerV2> getConsumers();

    void fillConsumer(AdConsumerV2 consumer);

    List<RecyclerViewModel> getAdModels(int adType);

}
