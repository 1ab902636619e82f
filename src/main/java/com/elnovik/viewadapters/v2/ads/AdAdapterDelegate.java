package com.elnovik.viewadapters.v2.ads;

import android.content.Context;

import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.viewadapters.v2.AdsAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elnovik.utilities.LogUtils.LOG_MONETIZATION;

public class AdAdapterDelegate {

    private AdsAdapter adapter;

    public AdAdapterDelegate(AdsAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns the model indices that got an ad and were notified, empty when ads is null or empty.
     * Only ads matching the first ad's type can be placed, since slots are gathered by that type.
     */
    public List<Integer> onAdConsumed(List<NativeAd> ads, List<RecyclerViewModel> models) {
        List<Integer> changedIndices = new ArrayList<>();
        if (null == ads || ads.isEmpty()) {
            LOG_MONETIZATION("AdsAdapter", "onAdConsumed with empty ads");
            return changedIndices;
        }

        List<RecyclerViewModel> emptyAdModels = getAdModels(ads.get(0).getType(), models);

        // assign each ad to the first unassigned ad slot of the same type
        for (NativeAd n : ads) {
            boolean isAdAssigned = false;
            for (RecyclerViewModel vm : emptyAdModels) {
                // The flag limits each ad to one slot; the loop keeps scanning but assigns nothing
                // more.
                if (!isAdAssigned && vm.getModel() instanceof NativeAdItem) {
                    NativeAdItem item = (NativeAdItem) vm.getModel();
                    if (item.getAssignedAd() == null && item.getAdType() == n.getType()) {
                        item.assignAd(n);

                        // A slot not found in models is skipped and the ad stays unassigned.
                        int position = models.indexOf(vm);
                        if (position != -1) {
                            changedIndices.add(position);
                            adapter.notifyItemChanged(position);
                            isAdAssigned = true;
                        }
                    }
                }
            }
        }
        LOG_MONETIZATION("AdsAdapter", String.format("Consumed at positions %s", Arrays.toString(changedIndices.toArray())));
        return changedIndices;
    }

    /**
     * Despite the name, this returns every ad model of the type, assigned or not.
     */
    public ArrayList<RecyclerViewModel> getAdModels(int adType, List<RecyclerViewModel> models) {
        ArrayList<RecyclerViewModel> emptyAdModels = new ArrayList<>();
        for (RecyclerViewModel rvm : models) {
            if (rvm.getModel() instanceof NativeAdItem) {
                if (((NativeAdItem) rvm.getModel()).getAdType() == adType)
                    emptyAdModels.add(rvm);
            }
        }
        return emptyAdModels;
    }

    /**
     * Ad models whose item reports not loaded.
     */
    public ArrayList<RecyclerViewModel> getEmptyAdModels(List<RecyclerViewModel> models) {
        ArrayList<RecyclerViewModel> emptyAdModels = new ArrayList<>();
        for (RecyclerViewModel rvm : models) {
            if (rvm.getModel() instanceof NativeAdItem) {
                NativeAdItem item = (NativeAdItem) rvm.getModel();
                if (item != null && !item.isLoaded()) {
                    emptyAdModels.add(rvm);
                }
            }
        }
        return emptyAdModels;
    }

    /**
     * Works on a copy so the adapter's list changes only once, through setModels.
     */
    public void fillAds(Context context, AdConsumerV2 consumer, List<RecyclerViewModel> models) {
        List<RecyclerViewModel> newModels = new ArrayList<>(models);

        List<RecyclerViewModel> emptyModels = getAdModels(consumer.getAdType(), newModels); // ad placeholders of the consumer's ad type
        List<NativeAd> ads = consumer.getNativeAds(); // ads held by the consumer

        // take the existing ad models out of the data set, they are placed again below
        for (RecyclerViewModel rvm : emptyModels) {
            // Removing by index drops the first equal entry; placeholders are re-inserted at fresh
            // positions below.
            newModels.remove(newModels.indexOf(rvm));
        }

        // positions are computed on the data set without ad models
        List<Integer> positions = new ArrayList<>(consumer.getPositions(newModels, emptyModels));
        LOG_MONETIZATION("AdsAdapter", String.format("Filling ads in positions %s", Arrays.toString(positions.toArray())));

        // put actual ad data models in recycler data set
        int tmp_ad_index = 0;
        // Positions are consumed in order, so each insert shifts later ones; e.g. inserting at 2
        // then 5 puts the second ad after four content items plus the first ad.
        while (!positions.isEmpty()) {
            int adPosition = positions.get(0);
            // case 1. we have existing ad placeholders, we use them as much as possible
            if (!emptyModels.isEmpty()) {
                RecyclerViewModel removedFromEmptyModels = emptyModels.get(0);
                // the position may lie beyond the end of the data set
                if (adPosition <= newModels.size()) {
                    newModels.add(adPosition, removedFromEmptyModels);
                } else {
                    LOG_MONETIZATION("AdsAdapter", "Wrong ad position");
                }
                positions.remove(0);
                emptyModels.remove(removedFromEmptyModels);

                // an ad already assigned to this model is not handed out again
                NativeAd usedAd = ((NativeAdItem) removedFromEmptyModels.getModel()).getAssignedAd();
                if (usedAd != null) {
                    // Removing from ads shifts the list read by tmp_ad_index below.
                    ads.remove(usedAd);
                }

            } else {
                // Placeholders ran out, so new ad models are created for the remaining positions.
                NativeAdItem adItem = new NativeAdItem(consumer.getAdManager(), adPosition, consumer.getAdType());
                RecyclerViewModel viewModel = new NativeAdModel(context, adItem);

                // assign the next loaded ad of the consumer to this ad model
                if (tmp_ad_index < ads.size()) {
                    NativeAd ad = ads.get(tmp_ad_index);
                    // An unloaded ad still uses up its index, leaving that model without an ad.
                    if (ad != null && ad.isLoaded())
                        adItem.assignAd(ad);
                    tmp_ad_index++;
                }
                if (adPosition <= newModels.size()) {
                    newModels.add(adPosition, viewModel);
                } else {
                    LOG_MONETIZATION("AdsAdapter", "Wrong ad position");
                }
                positions.remove(0);
            }
        }
        // Published before consumer.fill so filling sees the new models.
        adapter.setModels(newModels, false);
        consumer.fill();
    }

}
