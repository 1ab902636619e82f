/*
 * Requests a unified native ad from the unit that ElnoVikApplication provides. On success it wraps
 * the ad with NativeDFPAdapter.createAdCarrier and keeps the carrier as the ad view. The same
 * AdListener receives the SDK's events and also an explicit onAdLoaded once the carrier exists.
 * Call setAdType before loadAd, because the type is copied into the request bundle when loading
 * starts.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.DFPUtility;

/**
 * Loads one native ad straight from the app's DFP native ad unit, with no network config and so
 * no network cap; DFP counts its own impressions.
 */
public class NativeDFPLoader implements NativeAdLoader {

    private final Context context;
    private UnifiedNativeAd nativeAd;
    private View adView;
    private int adType;

    public NativeDFPLoader(Context context) {
        this.context = context;
    }

    @Override
    public boolean hasReachedNetworkCapLimit() {
        return false;
    }

    @Override
    public void loadAd(final AdListener adListener) {
        final Bundle bundle = new Bundle();
        // This bundle is what the carrier later hands to applyItemViewChanges and isCollapsed.
        bundle.putInt("bundle_ad_type", adType);
        new AdLoader.Builder(context, ElnoVikApplication.getDFPNativeUnitID())
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        nativeAd = ad;
                        adView = NativeDFPAdapter.createAdCarrier(context, bundle, ad);
                        // Called by hand after adView is set, so the listener can read getAdView
                        // straight away.
                        adListener.onAdLoaded();
                    }
                })
                .withAdListener(adListener)
                .build()
                .loadAd(DFPUtility.configureRequest().build());
    }

    @Override
    public void recordManualImpression() {
    }

    @Override
    public View getAdView() {
        // Null until an ad loads, unless setAdView supplied a view.
        return adView;
    }

    @Override
    public void setAdView(View view) {
        adView = view;
    }

    @Override
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // Only the SDK ad is released; adView still holds the carrier.
        nativeAd = null;
    }

    @Override
    public void setAdType(int adType) {
        this.adType = adType;
    }
}
