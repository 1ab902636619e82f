/*
 * Keeps a list of ad placeholder slots that are merged into a summary list, sizes that list from
 * the content count and puts incoming ads into empty slots. fillAds strips old placeholders,
 * computes how many slots fit, grows or shrinks the slot list, merges it back and asks the manager
 * for ads if slots are empty and the consumer is visible. consume, improveAd and canImproveAd work
 * on the same slots. setAdapter must run before consume, which notifies the adapter.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ListMergeUtil;
import com.elnovik.viewadapters.v2.ads.AdAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SummaryAdConsumer implements AdConsumer{
    private static final String TAG = SummaryAdConsumer.class.getSimpleName();

    /**
     * These values feed getTotalAds, adjustAdsSize and the merge call; getFrequency picks 10 in
     * list mode 1 and 7 otherwise.
     */
    public static final int firstAdPosition = 3;
    public static final int startFrom = 9;
    public static final int frequencyNativeAds = 7;
    public static final int frequencyNativeAdsCollapsed = 10;

    private final ArrayList<NativeAdItem> ads;
    private final NativeAdsManager adsManager;
    private final int perspective;
    private final Context context;
    private boolean isVisible;
    private AdAdapter adapter;

    public SummaryAdConsumer(Context context, NativeAdsManager adsManager, int perspective) {
        this.context = context;
        this.perspective = perspective;
        this.ads = new ArrayList<>(16);
        this.adsManager = adsManager;
    }

    /**
     * Index i walks the slots and j walks the incoming ads; only empty slots take an ad, and the
     * loop ends when either list runs out. With slots [filled, empty, empty] and ads [x], slot 1
     * gets x. Ads beyond the empty slots are not used.
     */
    @Override
    public void consume(List<NativeAd> nativeAds) {
        for (int j = 0, i = 0; i < ads.size() && j < nativeAds.size(); i++) {
            final NativeAdItem item = ads.get(i);
            if (item.getAssignedAd() == null) {
                final NativeAd nativeAd = nativeAds.get(j);
                item.assignAd(nativeAd);
                String networkName = nativeAd.getNetwork() != null ? nativeAd.getNetwork().getNetworkName() : "";
                j++;
                LogUtils.LOGI(NativeAdsManager.TAG, String.format("%s consumed ad #%d  at position %d %s", getTag(), i, ads.get(i).getPosition(), networkName));
                // Throws NullPointerException if setAdapter was never called.
                adapter.onAdConsumed(ads.get(i));
            }
        }
    }

    /**
     * Releases only ads that are assigned and report themselves recyclable; the slots stay in
     * place.
     */
    @Override
    public void recycleAds() {
        for (int i = 0; i < ads.size(); i++) {
            NativeAdItem ad = ads.get(i);
            if (ad.getAssignedAd() != null && ad.getAssignedAd().recyclable()) {
                ad.recycle();
            }
        }
    }

    /**
     * Recycles first so assigned ads are released before the slots are dropped.
     */
    public void clearAds() {
        recycleAds();
        ads.clear();
    }

    @Override
    public int missingAdsCount() {
        return ads.size() - countFilledAds();
    }

    private int countFilledAds() {
        int count = 0;
        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).getAssignedAd() != null)
                count++;
        }
        return count;
    }

    @Override
    public List<NativeAdItem> getAds() {
        return ads;
    }

    @Override
    public void onDestroy() {
        clearAds();
    }

    /**
     * Swaps betterAd into the first slot whose loaded, not yet impressed ad has a strictly higher
     * priority value, then destroys the old ad. A slot at priority 3 is replaced by a betterAd at
     * 1, but not by one at 3. At most one slot changes. betterAd must have a network, or this
     * throws.
     */
    @Override
    public boolean improveAd(NativeAd betterAd) {
        if (ads.isEmpty()) {
            return false;
        }

        for (NativeAdItem ad : ads) {
            if (ad.getAssignedAd() == null)
                continue;
            NativeAd nativeAd = ad.getAssignedAd();
            if (nativeAd.isLoaded() && !nativeAd.isImpressionRecorded() && nativeAd.getNetwork() != null && nativeAd.getNetwork().getPriority() > betterAd.getNetwork().getPriority()) {
                LogUtils.LOGI(LogUtils.TAG_MONETIZATION, String.format("Improving ad at position %d from %s to %s", ad.getPosition(),
                        nativeAd.getNetwork().getNetworkName(), betterAd.getNetwork().getNetworkName()));
                ad.assignAd(betterAd);
                nativeAd.destroy();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the priority of the first loaded, not yet impressed ad whose priority value is above
     * the given one, or -1 if there is none or there are no slots.
     */
    @Override
    public int canImproveAd(int currentNetworkPriority) {
        if (ads.isEmpty()) {
            return -1;
        }

        for (NativeAdItem adItem : ads) {
            if (adItem.getAssignedAd() == null)
                continue;
            NativeAd ad = adItem.getAssignedAd();
            if (ad.isLoaded() && !ad.isImpressionRecorded() && ad.getNetwork() != null) {
                if (ad.getNetwork() != null && ad.getNetwork().getPriority() > currentNetworkPriority) {
                    LogUtils.LOG_MONETIZATION(TAG, "Found ad to improve! - %s (from %d to %d) ", ad.getNetwork().getNetworkName(),
                            ad.getNetwork().getPriority(), currentNetworkPriority);
                    return ad.getNetwork().getPriority();
                }
            }
        }
        return -1;
    }

    /**
     * With frequency 7: 3 items give 0 slots, 4 to 8 give 1, 9 gives (0 / 6 + 1) + 1 = 2, 15 gives
     * 3 and 21 gives 4. In list mode 1 the divisor is 9. The literal 9 equals startFrom.
     */
    private int getTotalAds(int itemCount) {
        if (itemCount > 0) {
            if (itemCount > SummaryAdConsumer.firstAdPosition) {
                int adsLeft = 0;
                if (itemCount >= SummaryAdConsumer.startFrom) {
                    adsLeft = (itemCount - 9) / (getFrequency() - 1) + 1;
                }
                return adsLeft + 1;
            }
        }
        return 0;
    }

    @Override
    public boolean isActive() {
        return isVisible;
    }

    /**
     * isActive returns this flag, and fillAds asks for ads only while it is true.
     */
    public void setVisible(boolean visible) {
        this.isVisible = visible;
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, getTag() + " " + visible);
    }

    /**
     * Changes the given list: old placeholders are removed first, so the count covers content only
     * and the merge does not add slots twice.
     */
    public void fillAds(List<Object> items) {
        Iterator<Object> iterator = items.iterator();
        int itemCount = 0;
        while (iterator.hasNext()) {
            if (iterator.next() instanceof NativeAdItem)
                iterator.remove();
            else
                itemCount++;
        }
        adjustAdsSize(getTotalAds(itemCount));
        List<Integer> adHolderPositions = ListMergeUtil.mergeWithFrequency(items, ads, firstAdPosition, startFrom, getFrequency());
        LogUtils.LOGI(LogUtils.TAG_MONETIZATION, Arrays.toString(adHolderPositions.toArray()));
        if (missingAdsCount() > 0 && isActive()) {
            adsManager.fillConsumer(this);
        }
    }

    /**
     * New slot positions: index 0 gets 4, and index i gets (i - 1) * frequency + 10, so with
     * frequency 7 they are 4, 10, 17 and 24. Existing slots keep their positions even if the
     * frequency has changed. Shrinking removes slots from the end and recycles each one.
     */
    private void adjustAdsSize(int totalAds) {
        if (ads.size() < totalAds) {
            int length = ads.size();
            for (int i = length; i < totalAds; i++) {
                int position = i == 0 ? 4 : (i - 1) * getFrequency() + startFrom + 1;
                ads.add(new NativeAdItem(adsManager, position, 0));
            }
        } else if (ads.size() > totalAds) {
            ListIterator<NativeAdItem> iterator = ads.listIterator(ads.size());
            while (iterator.hasPrevious() && ads.size() > totalAds) {
                NativeAdItem previous = iterator.previous();
                previous.recycle();
                iterator.remove();
            }
        }
    }

    @Override
    public String getTag() {
        return String.format("Summary - %d", perspective);
    }

    /**
     * Reads the list mode from the context on every call, so a mode change affects the next
     * fillAds.
     */
    private int getFrequency() {
        int listMode = UIUtils.getListMode(context);
        return listMode == 1 ? frequencyNativeAdsCollapsed : frequencyNativeAds;
    }

    /**
     * Releases recyclable ads but keeps the slots, so fillAds or consume can fill them again.
     */
    public void onPause() {
        recycleAds();
    }

    public void setAdapter(AdAdapter adapter) {
        this.adapter = adapter;
    }


}
