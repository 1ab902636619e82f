/*
 * Loads one native ad by walking through the ad networks that NativeAdsManager supplies, wrapping
 * each network in a CustomEventBanner adapter built by the nested factory. loadAd() installs a
 * single banner listener and calls requestForAd(), which prefers a network that already has filled
 * ads and checks the cap and destroyed flag before asking the adapter for an ad. Every load
 * failure first goes to retry(), which asks the manager for the next network and reschedules
 * requestForAd() on the main-thread handler. The caller's AdListener hears of a failure only when
 * retry() gives up. destroy() cancels pending retries and releases the current adapter, while
 * impressions count against both the ad-unit and the network cap limiters.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.Network;

import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.TAG_MONETIZATION;

public class NativeNFALoader implements NativeAdLoader {

    /**
     * Delay before retrying the same network; retry() drops it to 0 when it moves to a different
     * network.
     */
    private static final int AD_LOAD_DELAY_2s = 2000;
    private AdListener adListener;
    private CustomEventBanner adsAdapter;//it could be a real object based on ads network OR it could be a wrapper adapter
    private final NativeAdsManager adsManager;
    private Network network;
    private View adView; // this is a transitory object. "getAdView" may return a null. we can't really rely on it.
    private Context mContext;
    private int adType;
    protected CapLimiter mAdUnitCapLimiter;
    protected CapLimiter mNetworkCapLimiter;
    private Handler handler;
    /**
     * Priority ceiling: retry() never settles on a network whose priority is at or above this
     * value, and getNetworkWithFilledAd() ignores filled networks at or above it.
     */
    private int maxNetworkPriority;
    /**
     * Counts every retry across all networks and is never reset; only toString() reports it.
     */
    private int totalRetryCount;
    /**
     * Retries on the current network, passed to the manager to choose the next one and reset to 0
     * whenever the network changes.
     */
    private int networkRetryCount;
    private boolean destroyed;
    /**
     * Network that mNetworkCapLimiter was built for, compared by identity in requestForAd() to
     * decide whether to rebuild the limiter.
     */
    private Network capLimitedNetwork;

    /**
     * Starts with the manager's network at index 0.
     */
    public NativeNFALoader(Context context, NativeAdsManager adsManager) {
        this(context, adsManager, adsManager.getNetworksAt(0));
    }


    public NativeNFALoader(Context context, NativeAdsManager adsManager, Network network) {
        this.adsManager = adsManager;
        mContext = context;
        this.network = network;
        // The network cap limiter starts bound to the starting network; requestForAd() rebinds it
        // when retry() or getNetworkWithFilledAd() switch the network field.
        mAdUnitCapLimiter = new CapLimiter(network.getAdUnit(), network.getCapLimit());
        mNetworkCapLimiter = new CapLimiter(network);
        capLimitedNetwork = network;
        // Bound to the main looper, so delayed retries and their adapter calls run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        maxNetworkPriority = adsManager.getMaxNetworkPriority();
    }

    @Override
    public void setAdType(int adType) {
        this.adType = adType;
    }

    @Override
    public void loadAd(AdListener adListener) {
        this.adListener = adListener;
        // The int overload of onAdFailedToLoad passes the code on as a LoadAdError, so both forms
        // retry or report failure to the caller's listener.
        customListener = new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                // adView holds whatever view the adapter delivered; for the adapters in this
                // package that is a NativeAdCarrier.
                LOGI(TAG_MONETIZATION, String.format("Loaded ad: %s %s", ConfigFetcher.adTypeToString(adType), getNetworkName()));
                adView = view;
                adListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                onAdFailedToLoad(new LoadAdError(i, "", "", null, null));
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdFailedToLoad(AdError adError) {
                // When retry() schedules another attempt, the caller hears nothing now and only
                // learns the outcome of that later attempt.
                if (retry())
                    return;
                LOGI(TAG_MONETIZATION, String.format("Failed to load ad: %s %s)", ConfigFetcher.adTypeToString(adType), getNetworkName()));
                // Failures raised inside this class always arrive here as a LoadAdError built by
                // the int overload.
                adListener.onAdFailedToLoad((LoadAdError) adError);
            }
        };
        requestForAd();
    }

    private String getNetworkName() {
        if (network != null)
            return network.getNetworkName();
        return "Unknown";
    }

    /**
     * Requests an ad from a higher priority network that already has filled ads,
     * otherwise from the current network.
     */
    private void requestForAd() {
        // Side effect: this may replace the network field with the filled network, so the checks
        // below use the switched network.
        CustomEventBanner backFillAds = getNetworkWithFilledAd();
        adsAdapter = backFillAds;
        if (backFillAds == null) {
            // A null adapter here, for an unknown network name, fails the request below and sends
            // it into retry().
            adsAdapter = NativeAdAdapterFactory.getNativeAdapter(network, adsManager);
        }
        // The limiter is rebuilt only when the network object itself changes, so impressions on
        // one network keep counting across its own retries.
        if (network != null && network != capLimitedNetwork) {
            mNetworkCapLimiter = new CapLimiter(network);
            capLimitedNetwork = network;
        }
        // Cap, destroy and lookup failures go through the int overload, like the adapters' own.
        if (network == null || adsAdapter == null || mNetworkCapLimiter.hasReachedCap() || destroyed) {
            customListener.onAdFailedToLoad(0);
        } else {
            LOGI(TAG_MONETIZATION, String.format("Loading ad: %s %s", ConfigFetcher.adTypeToString(adType), getNetworkName()));
            Bundle bundle = new Bundle();
            // The bundle is the only way the adapter learns the ad type.
            bundle.putInt("bundle_ad_type", adType);
            // The network's placement ID becomes the server parameter; the ad size and mediation
            // request are passed as null.
            adsAdapter.requestBannerAd(mContext, customListener, network.getCustomFields().getPlacementID(), null, null, bundle);
        }
    }

    private CustomEventBanner getNetworkWithFilledAd() {
        Network filledAdsList = adsManager.getNetworkWithFilledAds();
        // Example: a filled network with priority 1, a ceiling of 5 and a current priority of 3
        // switches to the filled network. An equal priority of 1 also switches, because the check
        // uses >=.
        if (filledAdsList != null && filledAdsList.getPriority() < maxNetworkPriority && network != null) {
            if (network.getPriority() >= filledAdsList.getPriority()) {
                network = filledAdsList;
                return NativeAdAdapterFactory.getNativeAdapter(filledAdsList, adsManager);
            }
        }
        return null;
    }

    private CustomEventBannerListener customListener;

    /**
     * Returns true only when another requestForAd() has been scheduled. It returns false if the
     * loader is destroyed, the manager has no network, or the next network is at or above the
     * priority ceiling.
     */
    private boolean retry() {
        if (destroyed) {
            return false;
        }
        ++totalRetryCount;
        ++networkRetryCount;
        Network oldNetwork = network;
        if (adsAdapter == null) {
            // With no adapter there is nothing to retry on this network, so the count is pushed to
            // 2 before the manager picks the next network.
            networkRetryCount = 2;
        }
        network = adsManager.getNetworkByRetryCount(networkRetryCount, network);
        if (network == null) {
            return false;
        }
        int loadDelay = AD_LOAD_DELAY_2s;
        // The comparison is by identity, so a different object for the same network also counts as
        // a switch.
        if (oldNetwork != network) {// a different Network
            LOGI(TAG_MONETIZATION, "Changed network to  " + network.getNetworkName());
            networkRetryCount = 0;
            loadDelay = 0;
        }

        if (network.getPriority() >= maxNetworkPriority) {
            // Restoring the old network keeps getNetworkName() and toString() naming the last
            // network actually tried.
            network = oldNetwork;
            return false;
        }
        LOGI(TAG_MONETIZATION, "Retrying ad request in " + loadDelay + " ms");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The previous adapter is destroyed before requestForAd() replaces it with a new
                // one.
                if (adsAdapter != null) {
                    adsAdapter.onDestroy();
                }
                requestForAd();
            }
        }, loadDelay);
        return true;
    }


    @Override
    public void recordManualImpression() {
        // Each manual impression counts against both the per-network cap and the per-ad-unit cap.
        mNetworkCapLimiter.recordImpression();
        mAdUnitCapLimiter.recordImpression();
    }

    @Override
    public boolean hasReachedNetworkCapLimit() {
        return mNetworkCapLimiter.hasReachedCap();
    }

    @Override
    public void destroy() {
        destroyed = true;
        if (adsAdapter != null) {
            adsAdapter.onDestroy();
        }
        // Removes any retry still waiting on the handler, so no new request starts after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void setAdView(View view) {
        adView = view;
    }

    @Override
    public String toString() {
        // For example, this gives "[Admob,2]" after two retries, or "[Unknown,0]" when there is no
        // network.
        return String.format("[%s,%d]", getNetworkName(), totalRetryCount);
    }

    public Network getNetwork() {
        return network;
    }

    /**
     * The cap limiter is not rebuilt here; requestForAd() does that when it next runs.
     */
    public void setNetwork(Network network) {
        this.network = network;

    }


    public void setMaxNetworkPriority(int maxNetworkPriority) {
        this.maxNetworkPriority = maxNetworkPriority;
    }

    public int getMaxNetworkPriority() {
        return maxNetworkPriority;
    }



    public static class NativeAdAdapterFactory {

        /**
         * Matches the network name case-insensitively. "Admob", "DFP_DS" and "AdmobNative" all map
         * to NativeDFPAdapter. "SharethroughSandwich" needs custom fields for its placement key.
         * Any other name returns null, which requestForAd() treats as a failure.
         */
        public static CustomEventBanner getNativeAdapter(final Network network, NativeAdsManager networkContainer) {
            if (network.getNetworkName().equalsIgnoreCase("Facebook")) {
                // The sandwich variant below passes no ad factory and true instead.
                return new NativeFBAudienceAdsAdapter(networkContainer.getFacebookAdFactory(), false);

            } else if (network.getNetworkName().equalsIgnoreCase("Flurry"))
                return new NativeFlurryAdsAdapter(networkContainer.getFlurryAdFactory());
            else if (network.getNetworkName().equalsIgnoreCase("Sharethrough"))
                return new NativeSharethroughAdsAdapter(network, networkContainer.getDefaultSharethroughAdFactory());
            else if (network.getNetworkName().equalsIgnoreCase("Admob"))
                return new NativeDFPAdapter(network);
            else if (network.getNetworkName().equalsIgnoreCase("MoPub"))
                return new NativeMoPubAdapter();
            else if (network.getNetworkName().equalsIgnoreCase("DFP_DS") || network.getNetworkName().equalsIgnoreCase("AdmobNative")) {
                return new NativeDFPAdapter(network);
            } else if (network.getNetworkName().equalsIgnoreCase("FacebookSandwich"))
                return new NativeFBAudienceAdsAdapter(null, true);
            else if (network.getNetworkName().equalsIgnoreCase("SharethroughSandwich") && network.getCustomFields() != null)
                return new NativeSharethroughAdsAdapter(network, networkContainer.getSharethroughAdFactory(network.getCustomFields().getPlacementKey()));
            else if (network.getNetworkName().equalsIgnoreCase("Kiip")) {
                return new NativeKiipAdsAdapter();
            } else if (network.getNetworkName().equalsIgnoreCase("MobFox")) {
                return new NavieMobFoxAdapter();
            }
            return null;
        }
    }

}
