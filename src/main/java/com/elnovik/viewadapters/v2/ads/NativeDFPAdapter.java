/*
 * Acts as a Google Mobile Ads custom banner event that loads a unified native ad and reports it as
 * loaded, wrapped in a NativeAdCarrier. The ad unit is the server parameter unless the network's
 * custom fields carry a DFP path. createAdCarrier is static and shared with NativeDFPLoader. Its
 * carrier binds the ad's headline, body and call to action into a view holder and, for a
 * DFPViewHolder, registers the ad with the holder's root ad view. The loaded ad is kept so that
 * onDestroy can release it.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DFPUtility;

/**
 * Mediation adapter for Google Ad Manager (DFP) and AdMob unified native ads, rendered into the
 * native_ad_dfp_unified_ad layouts.
 */
public class NativeDFPAdapter implements CustomEventBanner {

    private final Network network;
    /**
     * Only the most recent ad loaded by this adapter is kept here.
     */
    private UnifiedNativeAd nativeAd;

    public NativeDFPAdapter(Network network) {
        this.network = network;
    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter,
                                AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle customEventExtras) {
        // A DFP path in the network's custom fields is asked instead of the placement id.
        String adUnit = serverParameter;
        // The network and its custom fields may each be null; in that case the server parameter
        // stays the ad unit.
        if (network != null && network.getCustomFields() != null
                && !TextUtils.isEmpty(network.getCustomFields().getDfpPath())) {
            adUnit = network.getCustomFields().getDfpPath();
        }
        if (TextUtils.isEmpty(adUnit)) {
            // With no ad unit, no request is made and the listener is told of a failure with code
            // 1 at once.
            listener.onAdFailedToLoad(1);
            return;
        }

        new AdLoader.Builder(context, adUnit)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        nativeAd = ad;
                        // The request's custom event extras travel into the carrier, where
                        // applyItemViewChanges and isCollapsed receive them.
                        listener.onAdLoaded(createAdCarrier(context, customEventExtras, ad));
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // Failures and clicks from the SDK are passed straight on to the mediation
                        // listener.
                        listener.onAdFailedToLoad(error);
                    }

                    @Override
                    public void onAdClicked() {
                        listener.onAdClicked();
                    }
                })
                .build()
                .loadAd(DFPUtility.configureRequest().build());
    }

    @Override
    public void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // Nulling after destroy keeps a repeated onDestroy from destroying the same ad twice.
        nativeAd = null;
    }

    /**
     * Nothing is paused or resumed for the ad.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    public static NativeAdCarrier createAdCarrier(final Context context, final Bundle bundle, final UnifiedNativeAd ad) {
        NativeAdCarrier carrier = new NativeAdCarrier(context);
        carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                // Item view changes from the bundle are applied before the ad's texts are set.
                applyItemViewChanges(bundle, holder);
                holder.title.setText(ad.getHeadline());
                holder.description.setText(ad.getBody());
                holder.action.setText(ad.getCallToAction());
                // Only a DFPViewHolder has an ad view, so only there are the call-to-action button
                // and the ad registered; other holders just show the texts.
                if (holder instanceof DFPViewHolder) {
                    UnifiedNativeAdView adView = ((DFPViewHolder) holder).adView;
                    adView.setCallToActionView(holder.action);
                    adView.setNativeAd(ad);
                }
            }

            // Evaluated on each call, so the type follows the current result of isCollapsed for
            // this bundle.
            @Override
            public int getItemViewType() {
                // View type 114 is used for collapsed rows and 113 for the full layout.
                return isCollapsed(context, bundle) ? Constants.ViewTypes.DFP_UNIFIED_AD_COLLAPSED : Constants.ViewTypes.DFP_UNIFIED_AD;
            }

            @Override
            String getProviderName() {
                return "DFP";
            }

            @Override
            public Object getRealNativeAd() {
                return ad;
            }
        });
        return carrier;
    }

    /**
     * Holder of the DFP layouts, whose root is the ad view the ad is registered with.
     */
    public static class DFPViewHolder extends NativeAdViewHolder {
        public final UnifiedNativeAdView adView;

        public DFPViewHolder(View itemView) {
            super(itemView);
            // The cast requires the inflated layout's root to be a UnifiedNativeAdView; any other
            // root throws ClassCastException here.
            adView = (UnifiedNativeAdView) itemView;
        }
    }
}
