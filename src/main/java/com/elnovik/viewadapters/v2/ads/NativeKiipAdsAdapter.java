/*
 * Serves Kiip native rewards as AdMob custom-event banners. requestBannerAd screens requests by
 * key validity, ad type and list mode, then asks Kiip to save a moment. The callback either fails
 * the request or stores the returned Poptart and reports a NativeAdCarrier. That carrier's
 * KiipRealAdProvider shows the reward through onBindViewHolderKiip and reads kiipPoptart at bind
 * time. Once onDestroy clears the field, later binds show nothing.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipNativeRewardViewHolder;
import me.kiip.sdk.Poptart;

public class NativeKiipAdsAdapter implements CustomEventBanner {

    public Poptart kiipPoptart;

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        // Both a moment id and valid Kiip keys are required; otherwise the request fails with code
        // 1.
        if (TextUtils.isEmpty(serverParameter) || !KiipHelper.hasValidKeys()) {
            listener.onAdFailedToLoad(1);
            return;
        }

        LogUtils.LOG_MONETIZATION("Kiip", "requestBannerAd()");

        int adType = NativeAdCarrier.RealAdViewProvider.getAdType(customEventExtras);
        // Comment and full-content placements never get Kiip, and native placements are refused in
        // list mode 1. All of these fail with code 0.
        if (adType == ConfigFetcher.COMMENTS ||
                adType == ConfigFetcher.FULL_CONTENT) {
            listener.onAdFailedToLoad(0);
            return;
        }

        if (UIUtils.getListMode(context) == 1 && adType == ConfigFetcher.NATIVE) {
            listener.onAdFailedToLoad(0);
            return;
        }

        LogUtils.LOG_MONETIZATION("Kiip", "requesting for ad");

        // serverParameter is used as the moment id.
        Kiip.getInstance().saveMoment(serverParameter, new Kiip.Callback() {
            @Override
            public void onFailed(Kiip kiip, Exception e) {
                LogUtils.LOG_MONETIZATION("Kiip", "onFailed() " + e.getMessage());
                listener.onAdFailedToLoad(3);
            }

            @Override
            public void onFinished(Kiip kiip, Poptart poptart) {
                LogUtils.LOG_MONETIZATION("Kiip", "onFinished()");

                // A finished call without a Poptart fails with code 0, while onFailed reports code
                // 3.
                if (poptart != null) {
                    kiipPoptart = poptart;
                    KiipRealAdProvider provider = new KiipRealAdProvider() {
                        @Override
                        public void onBindViewHolderKiip(final int position, final RecyclerView.ViewHolder holder) {
                            // The holder bound here must be a KiipNativeRewardViewHolder, or the
                            // cast throws ClassCastException.
                            KiipNativeRewardViewHolder h = (KiipNativeRewardViewHolder) holder;
                            if (kiipPoptart != null)
                                kiipPoptart.showNativeReward(h.nativeRewardView);
                        }
                    };
                    NativeAdCarrier carrier = new NativeAdCarrier(context);
                    carrier.setRealAdProvider(provider);
                    listener.onAdLoaded(carrier);
                } else {
                    listener.onAdFailedToLoad(0);
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        kiipPoptart = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Fixes the view type, the provider name and a null real ad. The bind that takes a
     * NativeAdViewHolder does nothing, so rendering happens only through onBindViewHolderKiip,
     * which takes a plain RecyclerView.ViewHolder.
     */
    public abstract static class KiipRealAdProvider extends NativeAdCarrier.RealAdViewProvider {

        @Override
        public int getItemViewType() {
            return Constants.ViewTypes.KIIP;
        }

        @Override
        public void onBindViewHolder(int position, NativeAdViewHolder holder) {

        }

        @Override
        String getProviderName() {
            return "kiip";
        }

        @Override
        public Object getRealNativeAd() {
            return null;
        }

        public abstract void onBindViewHolderKiip(int position, RecyclerView.ViewHolder viewHolder);

    }
}
