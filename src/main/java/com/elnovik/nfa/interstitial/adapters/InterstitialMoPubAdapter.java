/*
 * Wraps a MoPub interstitial. requestAd builds a new ad for the placement ID on the activity held
 * as context, registers a listener that reports load success or failure to the loader and forwards
 * dismissal to dismissListener, then starts loading. showAd stores the listener, shows only a
 * ready ad and records an impression. destroy tears down the ad and detaches the loader.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialMoPubAdapter extends InterstitialItem<MoPubInterstitial> {


    public InterstitialMoPubAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
    }


    @Override
    public void requestAd() {

        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException when the ad is requested.
        ad = new MoPubInterstitial((Activity) context, mNetwork.getCustomFields().getPlacementID());
        ad.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                mLoader.onAdRequestLoaded(InterstitialMoPubAdapter.this);
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                mLoader.onAdRequestFailed(InterstitialMoPubAdapter.this);
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
            }
        });
        ad.load();
    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener l) {
        // The listener is stored before the readiness check, so it replaces any earlier one even
        // when nothing is shown.
        this.dismissListener = l;
        if (ad != null && ad.isReady()) {
            ad.show();
            mNetworkCapLimiter.recordImpression();
            return true;
        }

        return false;
    }

    @Override
    public void destroy() {
        if (ad != null) {
            ad.destroy();
            ad.setInterstitialAdListener(null);
            // The loader is detached only when an ad existed, so late listener callbacks from that
            // ad do not reach it.
            mLoader = null;
        }

        ad = null;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
