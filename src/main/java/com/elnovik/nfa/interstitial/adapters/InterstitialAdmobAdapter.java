/*
 * Wraps the Google Mobile Ads interstitial for the loader. requestAd starts an asynchronous load
 * keyed by the network's placement ID, and the load callback stores the delivered ad and reports
 * success or failure back to the loader. showAd installs a full-screen callback that forwards
 * dismissal to the caller's listener, shows the ad on the splash activity and records an
 * impression with the cap limiter. destroy drops the ad and, if one was held, detaches the loader
 * so later load callbacks are ignored.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.elnovik.SplashActivity;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialAdmobAdapter extends InterstitialItem<InterstitialAd> {

    private SplashActivity mActivity;


    public InterstitialAdmobAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
        // The context must be a SplashActivity because showing needs that activity; any other
        // context makes this cast throw ClassCastException during construction.
        mActivity = (SplashActivity) context;
    }

    @Override
    public void requestAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, mNetwork.getCustomFields().getPlacementID(), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The loader check matters because destroy may have nulled mLoader before the
                // asynchronous load finished; in that case the delivered ad is not stored either.
                if (mLoader != null) {
                    ad = interstitialAd;
                    mLoader.onAdRequestLoaded(InterstitialAdmobAdapter.this);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (mLoader != null) {
                    mLoader.onAdRequestFailed(InterstitialAdmobAdapter.this);
                }

                // Clearing ad after a failure makes showAd return false until a later load
                // succeeds.
                ad = null;
            }
        });

        // This listener is created but never attached to anything, so its callbacks are never
        // invoked; dismissal is reported through the FullScreenContentCallback set in showAd.
        new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (dismissListener != null) {
                    dismissListener.onDismissed();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (mLoader != null)
                    mLoader.onAdRequestFailed(InterstitialAdmobAdapter.this);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (mLoader != null)
                    mLoader.onAdRequestLoaded(InterstitialAdmobAdapter.this);
            }
        };
    }

    @Override
    public boolean showAd(final OnInterstitialDismissedListener dismissListener) {
        this.dismissListener = dismissListener;
        // ad is null before the first successful load and after a failure or destroy, so in those
        // cases nothing is shown and no impression is counted.
        if (ad != null) {
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if (dismissListener != null) {
                        dismissListener.onDismissed();
                    }
                }
            });
            ad.show(mActivity);

            // The impression is counted as soon as show is called, and canShowAd later compares
            // these counts against the network's cap.
            mNetworkCapLimiter.recordImpression();
            return true;
        }

        return false;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (ad != null) {
            // The loader is detached only when an ad was held; with no ad it stays attached, so a
            // load still in flight can still report to it.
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
