package com.elnovik.viewadapters.v2.ads;

import android.content.Context;

import com.elnovik.nfa.AdConsumer;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.NFADelegate;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Native ads of one ad type for a screen: fetches that type's network config and fills the
 * screen's ad consumers, with recycled ads first and then new loads started on the best network
 * that has not reached its cap.
 */
public class NativeAdsManager implements ConfigFetcher.onConfigFetchedListener {
    public static final String TAG = NativeAdsManager.class.getSimpleName();

    private final Context context;
    private final int adType;
    private final ConfigFetcher configFetcher;
    private NFADelegate delegate;
    private final PriorityQueue<NativeAd> recycledAds = new PriorityQueue<>();
    private final Map<NativeAd, AdConsumer> loadingAds = new HashMap<>();
    private AdConsumer activeConsumer;
    private boolean canShowAds;
    private boolean paused;

    public NativeAdsManager(Context context, int adType) {
        this(context, adType, true);
    }

    /**
     * With fetchConfig false the config is fetched later, by fetchConfigWithSource.
     */
    public NativeAdsManager(Context context, int adType, boolean fetchConfig) {
        this.context = context;
        this.adType = adType;
        configFetcher = new ConfigFetcher(context);
        // The last known answer holds until the ads-removal check calls setCanShowAds.
        canShowAds = AdsRemovalHelper.canShowAdsCached();
        if (fetchConfig) {
            configFetcher.fetchConfig(adType, this);
        }
    }

    public void fetchConfigWithSource(String source) {
        configFetcher.fetchConfig(adType, source, this);
    }

    @Override
    public void onFetched(NFAResponse response) {
        if (delegate == null) {
            delegate = new NFADelegate(context, response, adType, this);
        } else {
            delegate.init(response, adType);
        }
        delegate.initFactories();
        fillConsumer(activeConsumer);
    }

    @Override
    public void onError() {
        LogUtils.LOGW(TAG, "No ad config for " + ConfigFetcher.adTypeToString(adType));
    }

    /**
     * The consumer of the visible page; it is filled again when the config arrives or ads are
     * allowed again.
     */
    public void setActiveConsumer(AdConsumer consumer) {
        activeConsumer = consumer;
    }

    public void setCanShowAds(boolean canShowAds) {
        this.canShowAds = canShowAds;
        fillConsumer(activeConsumer);
    }

    public boolean canShowAds() {
        return canShowAds;
    }

    /**
     * Gives the consumer the ads it misses, less those already loading for it. With none missing,
     * one ad is loaded to replace a worse one the consumer can improve. Nothing happens before the
     * config arrives, while ads may not be shown or paused, or once the ad unit reached its cap.
     */
    public void fillConsumer(AdConsumer consumer) {
        if (consumer == null || delegate == null || !canShowAds || paused || delegate.hasReachedAdUnitCapLimit()) {
            return;
        }
        int missing = consumer.missingAdsCount() - loadingFor(consumer);
        List<NativeAd> reused = new ArrayList<>();
        while (reused.size() < missing && !recycledAds.isEmpty()) {
            NativeAd ad = recycledAds.poll();
            if (ad.recyclable() && ad.isLoaded()) {
                reused.add(ad);
            } else {
                ad.destroy();
            }
        }
        if (!reused.isEmpty()) {
            consumer.consume(reused);
        }

        Network network = firstNetworkUnderCap();
        if (network == null) {
            return;
        }
        for (int i = reused.size(); i < missing; i++) {
            load(consumer, network, 0);
        }
        if (missing <= 0 && loadingFor(consumer) == 0) {
            int worsePriority = consumer.canImproveAd(delegate.getBestPriority());
            if (worsePriority > network.getPriority()) {
                load(consumer, network, worsePriority);
            }
        }
    }

    private int loadingFor(AdConsumer consumer) {
        int count = 0;
        for (AdConsumer c : loadingAds.values()) {
            if (c == consumer) count++;
        }
        return count;
    }

    private Network firstNetworkUnderCap() {
        Network network;
        for (int i = 0; (network = delegate.getNetworksAt(i)) != null; i++) {
            if (!new CapLimiter(network).hasReachedCap()) {
                return network;
            }
        }
        return null;
    }

    /**
     * Loads one ad for the consumer; with maxPriority above 0 only networks better than that are
     * tried and the ad replaces a worse one of the consumer.
     */
    private void load(final AdConsumer consumer, Network network, final int maxPriority) {
        NativeAd ad = new NativeAd(context, this, network);
        ad.setAdType(adType);
        ad.setListener(new NativeAd.NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAd nativeAd) {
                loadingAds.remove(nativeAd);
                if (!nativeAd.isLoaded()) {
                    nativeAd.destroy();
                } else if (maxPriority == 0) {
                    consumer.consume(Collections.singletonList(nativeAd));
                } else if (!consumer.improveAd(nativeAd)) {
                    recycle(nativeAd);
                }
            }
        });
        loadingAds.put(ad, consumer);
        if (maxPriority > 0) {
            ad.loadAd(maxPriority);
        } else {
            ad.loadAd();
        }
    }

    public void recycle(NativeAdItem item) {
        if (item.getAssignedAd() != null) {
            recycle(item.getAssignedAd());
        }
    }

    /**
     * Keeps the ad for another slot, unless it was shown, failed or expired.
     */
    public void recycle(NativeAd ad) {
        if (ad.recyclable() && !recycledAds.contains(ad)) {
            recycledAds.add(ad);
        }
    }

    public void onListModeChanged() {
        fillConsumer(activeConsumer);
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        fillConsumer(activeConsumer);
    }

    /**
     * Gives unshown ads back to their network's pool and destroys the rest.
     */
    public void onDestroy() {
        if (delegate != null) {
            delegate.onDestroy(recycledAds);
        }
        for (NativeAd ad : recycledAds) {
            ad.destroy();
        }
        for (NativeAd ad : loadingAds.keySet()) {
            ad.destroy();
        }
        recycledAds.clear();
        loadingAds.clear();
        activeConsumer = null;
    }

    public Network getNetworksAt(int index) {
        return delegate.getNetworksAt(index);
    }

    public int getMaxNetworkPriority() {
        return delegate.getMaxNetworkPriority();
    }

    public Network getNetworkWithFilledAds() {
        return delegate.getNetworkWithFilledAds();
    }

    public Network getNetworkByRetryCount(int retries, Network currentNetwork) {
        return delegate.getNextNetwork(retries, currentNetwork);
    }

    public FacebookAdFactory getFacebookAdFactory() {
        return delegate.getFacebookAdFactory();
    }

    public FlurryAdFactory getFlurryAdFactory() {
        return delegate.getFlurryAdFactory();
    }

    public SharethroughAdFactory getDefaultSharethroughAdFactory() {
        return delegate.getDefaultSharethroughAdFactory();
    }

    public SharethroughAdFactory getSharethroughAdFactory(String placementKey) {
        return delegate.getSharethroughAdFactory(placementKey);
    }

    /**
     * An activity that holds the native ad managers its fragments use.
     */
    public interface INativeAdActivity {
        List<NativeAdsManager> getManagers();
    }
}
