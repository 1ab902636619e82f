/*
 * Wraps a Flurry interstitial and serves as its listener. requestAd creates a new ad for the
 * network's placement ID and fetches it. onFetched and onError then report to the loader, and
 * onClose forwards dismissal to the listener that showAd stored. showAd displays only an ad that
 * reports ready and records an impression right after displayAd.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialFlurryAdapter extends InterstitialItem<FlurryAdInterstitial> implements FlurryAdInterstitialListener {


    public InterstitialFlurryAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
    }

    @Override
    public void requestAd() {
        // Each request builds a new ad object and registers this adapter as its listener before
        // fetching, so the fetch results reach onFetched or onError.
        ad = new FlurryAdInterstitial(context, mNetwork.getCustomFields().getPlacementID());
        ad.setListener(this);
        ad.fetchAd();
    }

    /**
     * The listener argument is stored so that onClose can notify it.
     */
    @Override
    public boolean showAd(OnInterstitialDismissedListener listener) {
        // The listener is kept in the shared field because dismissal arrives later through
        // onClose, not through this call.
        dismissListener = listener;


        if (ad != null && ad.isReady()) {
            ad.displayAd();
            mNetworkCapLimiter.recordImpression();
            return true;
        }

        return false;
    }

    @Override
    public void destroy() {
        // The base destroy clears context; unlike the Facebook and MoPub adapters, mLoader is
        // cleared here even when no ad exists.
        super.destroy();

        if (ad != null) {
            ad.destroy();
            ad.setListener(null);
        }

        mLoader = null;
        ad = null;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
        mLoader.onAdRequestLoaded(this);
    }

    @Override
    public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onClose(FlurryAdInterstitial flurryAdInterstitial) {

        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int i) {
        // The error type and code are not passed on; the loader only learns that this adapter's
        // request failed.
        mLoader.onAdRequestFailed(this);
    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {

    }
}
