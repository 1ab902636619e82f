/*
 * Places feed ads in a recycler list at a first index, at a starting index and then every
 * frequency items after it. Item indices are counted over the whole list, but an index whose item
 * is filler gets no ad.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

public class DefaultFeedConsumer extends BaseAdConsumer {

    public DefaultFeedConsumer(Context context, NativeAdsManager adsManager) {
        super(context, adsManager);
    }

    @Override
    public List<Integer> getPositions(List<RecyclerViewModel> items, List<RecyclerViewModel> filler) {
        ArrayList<Integer> positions = new ArrayList<>();
        int firstIndex = getFirstIndex();
        int startingFrequencyIndex = getStartingFrequencyIndex();
        int frequency = getFrequency();

        for (int i = 0; i < items.size(); i++) {
            if (!filler.contains(items.get(i))) {
                if (i == firstIndex) {
                    positions.add(i);
                } else if (i == startingFrequencyIndex && i > firstIndex) {
                    positions.add(i);
                } else if ((i - startingFrequencyIndex) % frequency == 0 && i > startingFrequencyIndex) {
                    positions.add(i);
                }
            }
        }

        // Stored in the inherited field as well as returned, so other base-class code can read the
        // last computed slots.
        this.positions = positions;
        return positions;
    }

    @Override
    public int getAdType() {
        return ConfigFetcher.NATIVE;
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public String getTag() {
        return "Summary";
    }
}
