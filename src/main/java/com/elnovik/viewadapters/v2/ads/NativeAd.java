package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ViewUtils;

/**
 * View advertising container for DFP and NFA
 */

public class NativeAd implements Comparable<NativeAd> {
    // total ads the app requested
    public static int totalAdRequests = 0;
    // total ads loaded
    public static int totalAsFilled = 0;
    // total ad impression achieved
    public static int totalAdImpressions = 0;
    private NativeAdLoader nativeLoader;
    protected boolean isLoaded = false;
    protected boolean recyclable = true;
    protected boolean impressionRecorded;
    protected boolean isLoading = false;
    protected long loadTime;
    private int type;
    private int layoutMode;
    private NativeAdCarrier.RealAdViewProvider provider;
    private NativeAdListener listener;
    protected int priority;
    // only a subset of the ad event callbacks in the AdListener class is implemented
    protected AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(LoadAdError errorCode) {
            // A failed ad is marked non-recyclable before listeners hear of it; isLoaded stays
            // false.
            recyclable = false;
            notifyListener();
            if (getNetwork() != null) {
                getNetwork().getNetworkName();
            }
        }

        @Override
        public void onAdLoaded() {

            isLoaded = true;
            // loadTime drives isExpired; 0 means never loaded and never expired.
            loadTime = System.currentTimeMillis();
            notifyListener();
            totalAsFilled++;
            if (getNetwork() != null) {
                getNetwork().getNetworkName();
            }
        }
    };
    /**
     * The context-only constructor uses DFP, which has no network, so priority, network name and
     * type string use fallbacks.
     */
    public NativeAd(Context context) {
        nativeLoader = new NativeDFPLoader(context);
        layoutMode = -1;
    }

    public NativeAd(Context context, NativeAdsManager adsManager) {
        nativeLoader = new NativeNFALoader(context, adsManager);
        layoutMode = -1;
    }

    public NativeAd(Context context, NativeAdsManager adsManager, Network network) {
        nativeLoader = new NativeNFALoader(context, adsManager, network);
        layoutMode = -1;
    }

    public void setAdType(int adType) {
        nativeLoader.setAdType(adType);
        type = adType;
    }

    public void loadAd() {
        // Repeated calls never start a second load; isLoading is never reset here.
        if (!isLoading) {
            isLoading = true;
            nativeLoader.loadAd(adListener);
            totalAdRequests++;
        }
    }

    /**
     * A convenience method to start loading ad from a certain ad network priority
     * Excludes NativeDFPLoader
     */
    public void loadAd(int maxPriority) {
        if (nativeLoader instanceof NativeNFALoader) {
            ((NativeNFALoader) nativeLoader).setMaxNetworkPriority(maxPriority);
        }
        loadAd();
    }

    /**
     * True when ad is properly loaded
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * True when ad is recyclable
     */
    public boolean recyclable() {
        // False after an impression, a failed load, destroy, or 60 minutes since load.
        return recyclable && !isExpired();
    }

    public boolean isExpired() {
        return loadTime > 0 && DateTimeUtil.minsSince(loadTime) > 60;
    }

    /**
     * Mark impression and log revenue, once per ad.
     */
    public void recordImpression(int index) {
        // Recorded once; also makes the ad non-recyclable. Revenue is logged only when a provider
        // is found.
        if (!impressionRecorded) {
            impressionRecorded = true;
            recyclable = false;
            nativeLoader.recordManualImpression();
            totalAdImpressions++;
            if (getProvider() != null)
                AnalyticsManager.logRevenue("Ad impression", "0.003");
        }
    }

    /**
     * Last network used, null for loaders without networks
     */
    public Network getNetwork() {
        if (nativeLoader instanceof NativeNFALoader) {
            return ((NativeNFALoader) nativeLoader).getNetwork();
        } else {
            return null;
        }
    }

    /**
     * Network name, or "Unknown" when there is no network
     */
    public String getNetworkName() {
        if (getNetwork() != null)
            return getNetwork().getNetworkName();
        return "Unknown";
    }

    /**
     * Get this ad's type, an int
     */
    public int getType() {
        return type;
    }

    /**
     * Get this ad's type as string, empty for non-NFA loaders
     */
    public String getTypeAsString() {
        if (nativeLoader instanceof NativeNFALoader) {
            return ConfigFetcher.adTypeToString(type);
        } else
            return "";
    }

    /**
     * Layout mode of the ad, -1 unless set
     */
    public int getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    /**
     * Retrieve native ad underneath
     *
     * @return the underlying native ad object, or null
     */
    public Object getRealAd() {
        if (getProvider() != null)
            return getProvider().getRealNativeAd();
        return null;
    }

    public void setAdView(NativeAdCarrier adView) {
        nativeLoader.setAdView(adView);
    }

    // set network
    public void setNetwork(Network network) {
        if (nativeLoader instanceof NativeNFALoader)
            ((NativeNFALoader) nativeLoader).setNetwork(network);
    }

    /**
     * Get a listener for when this ad's loading finishes
     */
    public NativeAdListener getListener() {
        return listener;
    }

    // set this to receive ad loading events
    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    protected void notifyListener() {
        if (listener != null)
            listener.onAdLoaded(this);
    }

    @Override
    public int compareTo(NativeAd another) {
        // Priorities are refreshed on each comparison, so ordering can change as networks change;
        // lower priority sorts first, no network sorts last.
        updatePriority();
        another.updatePriority();
        // Subtraction can overflow when a network priority is negative and the other is
        // Integer.MAX_VALUE.
        return this.priority - another.priority;
    }

    /**
     * Get the provider of the real ad, looked up from the ad view once loaded
     */
    public NativeAdCarrier.RealAdViewProvider getProvider() {
        // Looked up lazily and cached, so the first non-null provider stays even if the view
        // changes.
        if (provider == null && isLoaded) {
            NativeAdCarrier carrier = ViewUtils.firstChildOfType(nativeLoader.getAdView(), NativeAdCarrier.class);
            if (carrier != null) {
                provider = carrier.getRealAdProvider();
                if (provider != null)
                    updatePriority();
            }
        }

        return provider;
    }

    private void updatePriority() {
        if (getNetwork() != null)
            priority = getNetwork().getPriority();
        else
            priority = Integer.MAX_VALUE;
    }

    public interface NativeAdListener {
        void onAdLoaded(NativeAd nativeAd);
    }

    public void destroy() {
        nativeLoader.destroy();
        // Cleared so the ad is neither shown as loaded nor recycled afterwards.
        isLoaded = false;
        recyclable = false;
        listener = null;
    }

    public void recycle(NativeAdsManager manager) {
        manager.recycle(this);
    }

    public boolean hasReachedNetworkCapLimit() {
        return nativeLoader.hasReachedNetworkCapLimit();
    }

    public View getAdView() {
        return nativeLoader.getAdView();
    }

    public boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    @Override
    public String toString() {
        return "NativeAd{" +
                "priority=" + priority +
                ", provider=" + provider +
                ", type=" + ConfigFetcher.adTypeToString(type) +
                '}';
    }
}
