/*
 * Sets up a Google Ad Manager interstitial entirely at construction. It picks the ad unit from a
 * stored preference or the application default, builds its own Network and cap limiter, and starts
 * loading at once. The loaded ad is kept in mAdManagerInterstitialAd, while ad holds a wrapper
 * whose show forwards to that loaded ad, so requestAd has nothing to do. showAd attaches a
 * dismissal callback to the loaded ad, shows it through the wrapper on the splash activity and
 * records an impression.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.admanager.AppEventListener;
import com.elnovik.SplashActivity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.SharedPreference;

public class InterstitialDFPAdapter extends InterstitialItem<AdManagerInterstitialAd> {

    private SplashActivity mActivity;
    private AdManagerInterstitialAd mAdManagerInterstitialAd;

    public InterstitialDFPAdapter(Context context, InterstitialLoader loader) {
        // This uses the loader-only base constructor, so context stays null, and mNetwork and
        // mNetworkCapLimiter are filled in below instead of from a network supplied by the caller.
        super(loader);
        mActivity = (SplashActivity) context;
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

        // A non-empty stored value overrides the application's default unit ID; TextUtils.isEmpty
        // treats both null and an empty string as missing, so either falls back to the default.
        String adUnits = SharedPreference.readString("IOS_CONFIG_NTERSTITIAL", "");
        if (TextUtils.isEmpty(adUnits)) {
            adUnits = ElnoVikApplication.getDFPInterstitialUnitID();
        }

        mNetwork = new Network();
        mNetwork.setNetworkName("DFP");
        mNetwork.setAdUnit(adUnits);
        mNetwork.setCapLimit(new CapLimit(1, 1));
        mNetworkCapLimiter = new CapLimiter(mNetwork);

        // This copy exists because the anonymous wrapper can only capture an effectively final
        // variable, and adUnits may be reassigned above.
        String adUnitId = adUnits;


        // Loading begins as soon as the adapter is constructed, and requestAd is empty, so this is
        // the only load this instance makes.
        AdManagerInterstitialAd.load(context, adUnits, new AdManagerAdRequest.Builder().build(), new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(AdManagerInterstitialAd adManagerInterstitialAd) {
                // The delivered ad is stored apart from ad, which always holds the wrapper.
                mAdManagerInterstitialAd = adManagerInterstitialAd;

                mLoader.onAdRequestLoaded(InterstitialDFPAdapter.this);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mLoader.onAdRequestFailed(InterstitialDFPAdapter.this);
            }
        });

        // Wrapper that forwards showing to the ad delivered by the load callback.
        this.ad = new AdManagerInterstitialAd() {
            // Apart from getAdUnitId and show, the wrapper's methods do nothing or return null, so
            // settings applied to it never reach the loaded ad; showAd therefore sets the content
            // callback on mAdManagerInterstitialAd directly.
            @Override
            public String getAdUnitId() {
                return adUnitId;
            }

            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {

            }

            @Override
            public FullScreenContentCallback getFullScreenContentCallback() {
                return null;
            }

            @Override
            public void setOnPaidEventListener(com.google.android.gms.ads.OnPaidEventListener onPaidEventListener) {

            }

            @Override
            public com.google.android.gms.ads.OnPaidEventListener getOnPaidEventListener() {
                return null;
            }

            @Override
            public ResponseInfo getResponseInfo() {
                return null;
            }

            @Override
            public void setAppEventListener(AppEventListener appEventListener) {

            }

            @Override
            public AppEventListener getAppEventListener() {
                return null;
            }

            @Override
            public void setImmersiveMode(boolean b) {

            }

            @Override
            public void show(Activity activity) {
                // Showing before the load callback has delivered an ad does nothing.
                if (InterstitialDFPAdapter.this.mAdManagerInterstitialAd != null) {
                    InterstitialDFPAdapter.this.mAdManagerInterstitialAd.show(activity);
                }
            }
        };

    }

    @Override
    public void requestAd() {

    }

    @Override
    public boolean showAd(final OnInterstitialDismissedListener listener) {
        // ad is the wrapper and is never null, so the ad delivered by the load callback is checked
        // too before showing and recording an impression.
        if (ad != null && mAdManagerInterstitialAd != null) {
            mAdManagerInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if (listener != null) {
                        listener.onDismissed();
                    }
                }
            });
            ad.show(mActivity);
            // An impression is counted for each show call that gets past the readiness check.
            mNetworkCapLimiter.recordImpression();
            return true;
        }

        return false;
    }

    /**
     * The base destroy is not called here; context is already null, because the loader-only
     * constructor never sets it.
     */
    @Override
    public void destroy() {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

}
