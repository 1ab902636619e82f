package com.elnovik.nfa.interstitial;

import android.content.Context;

import com.elnovik.nfa.CapLimiterFactory;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.ICapLimiter;
import com.elnovik.nfa.InterstitialImpressionGuardian;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.adapters.InterstitialDFPAdapter;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.utilities.AdsRemovalHelper;

import java.util.List;

/**
 * Loads one interstitial: asks the networks of the interstitial config in priority order, skipping
 * those at their cap, until one loads, and DFP last (also when no config can be had). Nothing loads
 * for an ads-free user, and the ad is shown only when neither the ad unit's cap nor the 60 second
 * guard forbids it.
 * The adapters show the ad in the SplashActivity, so that is the context to build it with.
 */
public class InterstitialLoader implements ConfigFetcher.onConfigFetchedListener {

    private final Context context;
    private final ICapLimiter guardian = new InterstitialImpressionGuardian();
    private ICapLimiter adUnitCapLimiter;
    private InterstitialListener listener;
    private List<Network> networks;
    private int nextNetwork;
    private boolean started;
    private boolean triedDFP;
    private InterstitialItem requested;
    private InterstitialItem loaded;

    public InterstitialLoader(Context context, InterstitialListener listener) {
        this.context = context;
        this.listener = listener;
        adUnitCapLimiter = CapLimiterFactory.getInstance(context, CapLimiterFactory.getDefaultCapLimit(context));
    }

    /**
     * Starts loading, unless the user is ads-free or the 60 second guard forbids an interstitial
     * now; the ad unit's cap is checked once the config has given its limit.
     */
    public void load() {
        if (!AdsRemovalHelper.canShowAdsCached() || guardian.hasReachedCap()) {
            if (listener != null) listener.onInterstitialFailed();
            return;
        }
        new ConfigFetcher(context).fetchConfig(ConfigFetcher.INTERSTITIAL, this);
    }

    private boolean isCapped() {
        return guardian.hasReachedCap() || adUnitCapLimiter.hasReachedCap();
    }

    @Override
    public void onFetched(NFAResponse response) {
        // A cached config and a fresh one can both arrive; the first one starts the requests.
        if (started) return;
        started = true;
        if (response.getCapLimit() != null) {
            adUnitCapLimiter = CapLimiterFactory.getInstance(context, response.getCapLimit());
        }
        networks = response.getNetworks();
        requestUnlessCapped();
    }

    @Override
    public void onError() {
        if (started) return;
        started = true;
        requestUnlessCapped();
    }

    private void requestUnlessCapped() {
        if (isCapped()) {
            if (listener != null) listener.onInterstitialFailed();
        } else {
            requestNext();
        }
    }

    private void requestNext() {
        while (networks != null && nextNetwork < networks.size()) {
            InterstitialItem item = InterstitialItem.InterstitialItemFactory.getInterstitialItem(context, this,
                    networks.get(nextNetwork++));
            if (item != null && item.canShowAd()) {
                requested = item;
                item.requestAd();
                return;
            }
        }
        if (!triedDFP) {
            triedDFP = true;
            // Loads as it is built.
            InterstitialItem dfp = new InterstitialDFPAdapter(context, this);
            if (dfp.canShowAd()) {
                requested = dfp;
                return;
            }
        }
        requested = null;
        if (listener != null) listener.onInterstitialFailed();
    }

    public void onAdRequestLoaded(InterstitialItem item) {
        if (item != requested) return;
        requested = null;
        loaded = item;
        if (listener != null) listener.onInterstitialLoaded();
    }

    public void onAdRequestFailed(InterstitialItem item) {
        if (item != requested) return;
        item.destroy();
        requestNext();
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    /**
     * Shows the loaded interstitial; false when none is loaded or a cap forbids it.
     */
    public boolean show(InterstitialItem.OnInterstitialDismissedListener dismissListener) {
        if (loaded == null || isCapped() || !loaded.canShowAd() || !loaded.showAd(dismissListener)) {
            return false;
        }
        guardian.recordImpression();
        adUnitCapLimiter.recordImpression();
        return true;
    }

    public void destroy() {
        listener = null;
        if (requested != null) requested.destroy();
        if (loaded != null) loaded.destroy();
        requested = null;
        loaded = null;
    }

    public interface InterstitialListener {
        void onInterstitialLoaded();

        void onInterstitialFailed();
    }
}
