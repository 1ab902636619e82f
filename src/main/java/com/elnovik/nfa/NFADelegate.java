/*
 * Holds the network list and cap limiter from a config response, builds at most one ad factory per
 * recognised network name, and decides which network to try next. The constructor runs init, which
 * takes the networks and builds a CapLimiter for the ad unit that matches the number of ads
 * already loaded. initFactories reads that list, so it must run after init. getBestPriority and
 * getMaxNetworkPriority read the first and last entries, so they hold only while the list is in
 * ascending priority order, the order Network.compareTo defines.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.flurry.android.ads.FlurryAdNative;
import com.elnovik.viewadapters.v2.ads.FacebookAdFactory;
import com.elnovik.viewadapters.v2.ads.FlurryAdFactory;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.ads.SharethroughAdFactory;

import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class NFADelegate {
    /**
     * getNextNetwork keeps the current network while retries is at most this value, so with 1 a
     * network is kept for retries 0 and 1 and left at retries 2.
     */
    public static final int RETRIES_PER_NETWORK = 1;
    private final NativeAdsManager adsManager;
    /**
     * Set by init; its order drives rotation in getNextNetwork and the values of getBestPriority
     * and getMaxNetworkPriority.
     */
    List<Network> networks;
    private Context context;
    private SharethroughAdFactory sharethroughAdFactory;
    private FlurryAdFactory flurryAdFactory;
    private CapLimiter adUnitCapLimiter;
    private FacebookAdFactory facebookAdFactory;

    public NFADelegate(Context context, NFAResponse nfaResponse, int loadedAdsSize, NativeAdsManager adsManager) {
        this.context = context;
        this.adsManager = adsManager;
        init(nfaResponse, loadedAdsSize);
    }

    /**
     * Calls getInstance on every call instead of returning the cached field, so the placement key
     * can differ from the one getDefaultSharethroughAdFactory holds.
     */
    public SharethroughAdFactory getSharethroughAdFactory(String placementKey) {
        return SharethroughAdFactory.getInstance(context, placementKey);
    }

    public SharethroughAdFactory getDefaultSharethroughAdFactory() {
        return sharethroughAdFactory;
    }

    public FacebookAdFactory getFacebookAdFactory() {
        return facebookAdFactory;
    }

    public FlurryAdFactory getFlurryAdFactory() {
        return flurryAdFactory;
    }

    /**
     * Only the first call creates the factory; later calls, even with another placement ID, leave
     * it unchanged. The two methods below work the same way.
     */
    void initFacebookAdFactory(String placementId) {
        if (facebookAdFactory == null)
            facebookAdFactory = FacebookAdFactory.getInstance(context, placementId);
    }

    void initSharethroughFactory(String placementKey) {
        if (sharethroughAdFactory == null)
            sharethroughAdFactory = SharethroughAdFactory.getInstance(context, placementKey);
    }

    void initFlurryFactory(String placementId) {
        if (flurryAdFactory == null)
            flurryAdFactory = FlurryAdFactory.getInstance(context, placementId);
    }

    /**
     * Replaces the network list and the cap limiter; factories already created are kept.
     */
    public void init(NFAResponse response, int loadedAdsSize) {
        String currentAdUnit = ConfigFetcher.getAdUnit(loadedAdsSize);
        networks = response.getNetworks();
        adUnitCapLimiter = new CapLimiter(currentAdUnit, response.getCapLimit());
    }

    /**
     * Names are matched case-insensitively, and a network that matches no name is skipped. A
     * matched network must have non-null custom fields, or this throws NullPointerException.
     */
    public void initFactories() {
        for (final Network n : networks) {
            if ("Facebook".equalsIgnoreCase(n.getNetworkName())) {
                initFacebookAdFactory(n.getCustomFields().getPlacementID());
            }
            if ("Sharethrough".equalsIgnoreCase(n.getNetworkName())) {
                initSharethroughFactory(n.getCustomFields().getPlacementKey());
            }
            if ("Flurry".equalsIgnoreCase(n.getNetworkName())) {
                initFlurryFactory(n.getCustomFields().getPlacementID());
            }
        }
    }

    /**
     * Removes each ad without a recorded impression and gives its SDK object back to its factory.
     * Ads that already have an impression stay in the queue. A null queue does nothing.
     */
    public void onDestroy(PriorityQueue<NativeAd> notUsedNativeAds) {
        if (notUsedNativeAds == null) return;
        Iterator<NativeAd> iterator = notUsedNativeAds.iterator();
        while (iterator.hasNext()) {
            NativeAd next = iterator.next();
            if (!next.isImpressionRecorded()) {
                Object realAd = next.getRealAd();
                restoreAd(realAd);
                // Removing through the iterator avoids ConcurrentModificationException while
                // walking the queue.
                iterator.remove();
            }
        }
    }

    /**
     * Only the two SDK ad types checked here are handed back; any other object, or a type whose
     * factory was never created, is ignored.
     */
    private void restoreAd(Object realAd) {
        if (realAd instanceof com.facebook.ads.NativeAd && facebookAdFactory != null)
            facebookAdFactory.restoreAd((com.facebook.ads.NativeAd) realAd);
        else if (realAd instanceof FlurryAdNative && flurryAdFactory != null)
            flurryAdFactory.restoreAd((FlurryAdNative) realAd);
    }

    /**
     * False when no limiter exists.
     */
    public boolean hasReachedAdUnitCapLimit() {
        return adUnitCapLimiter != null && adUnitCapLimiter.hasReachedCap();
    }

    /**
     * With networks [A, B, C], current C and retries 2: indexOf gives 2, and (2 + 1) % 3 = 0 picks
     * A. A network missing from the list gives index -1, which becomes 0, the first network. An
     * empty list makes the modulo throw ArithmeticException.
     */
    public Network getNextNetwork(int retries, Network currentNetwork) {
        if (retries <= RETRIES_PER_NETWORK) return currentNetwork;
        int index = networks.indexOf(currentNetwork);
        index = ++index % networks.size();
        return networks.get(index);
    }

    /**
     * A negative index throws IndexOutOfBoundsException; an index at or past the end returns null.
     */
    public Network getNetworksAt(int index) {
        if (index < networks.size()) {
            return networks.get(index);
        }
        return null;
    }

    /**
     * Throws on an empty list; see the overview for the ordering this needs.
     */
    public int getBestPriority() {
        return networks.get(0).getPriority();
    }

    public int getMaxNetworkPriority() {
        return networks.get(networks.size() - 1).getPriority();
    }

    /**
     * Factories are checked in a fixed order, and the first one with ads wins. The result is null
     * if no factory has ads or the list has no entry with that name.
     */
    public Network getNetworkWithFilledAds() {
        if (facebookAdFactory!=null && facebookAdFactory.hasAds())
            return getNetworkWithName("Facebook");
        if (sharethroughAdFactory!=null && sharethroughAdFactory.hasAds())
            return getNetworkWithName("Sharethrough");
        if (flurryAdFactory!=null && flurryAdFactory.hasAds())
            return getNetworkWithName("Flurry");
        return null;
    }

    private Network getNetworkWithName(String name) {
        for (Network network : networks)
            if (name.equalsIgnoreCase(network.getNetworkName()))
                return network;
        return null;
    }
}
