/*
 * Serves MoPub static native ads as AdMob custom-event banners. requestBannerAd binds the view ids
 * of the native_ad_mopub layout to ad assets, registers a static renderer on a new MoPubNative and
 * requests five assets. Each loaded ad is wrapped in its own NativeAdCarrier, whose provider
 * renders and prepares that ad on every bind. The moPubNative field lives until onDestroy destroys
 * it.
 */
package com.elnovik.viewadapters.v2.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.elnovik.R;
import com.elnovik.utilities.Constants;

import java.util.EnumSet;

public class NativeMoPubAdapter implements CustomEventBanner {

    private MoPubNative moPubNative;
    private MoPubStaticNativeAdRenderer staticNativeAdRenderer;

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle customEventExtras) {
        if (TextUtils.isEmpty(serverParameter)) {
            listener.onAdFailedToLoad(1);
            return;
        }

        // Maps assets to views of native_ad_mopub: the main image goes to the cover, the icon to
        // the brand logo, and the title and text to their labels. The sponsored-string extra goes
        // to the description view.
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_mopub)
                .mainImageId(R.id.ad_cover)
                .iconImageId(R.id.brand_logo)
                .titleId(R.id.ad_title)
                .textId(R.id.ad_description)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .addExtra(context.getResources().getString(R.string.sponsored), R.id.description)
                .build();

        staticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        // The context must be an Activity, or this cast throws ClassCastException.
        moPubNative = new MoPubNative((Activity) context, serverParameter, new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(final com.mopub.nativeads.NativeAd nativeAd) {
                NativeAdCarrier carrier = new NativeAdCarrier(context);
                NativeAdCarrier.RealAdViewProvider adViewProvider = new NativeAdCarrier.RealAdViewProvider() {

                    @Override
                    public void onBindViewHolder(final int position, final NativeAdViewHolder holder) {
                        // Layout changes are applied first. Then the ad is rendered into the
                        // holder's root, and prepare registers that view with the ad for tracking.
                        applyItemViewChanges(customEventExtras, holder);
                        nativeAd.renderAdView(holder.root);
                        nativeAd.prepare(holder.root);
                    }

                    @Override
                    public int getItemViewType() {
                        if (isCollapsed(context, customEventExtras)) {
                            return Constants.ViewTypes.MOPUB_COLLAPSED;
                        } else {
                            return Constants.ViewTypes.MOPUB;
                        }
                    }

                    @Override
                    public Object getRealNativeAd() {
                        // Each carrier returns the ad from its own onNativeLoad callback; the
                        // adapter keeps no field for it.
                        return nativeAd;
                    }

                    @Override
                    String getProviderName() {
                        return "MoPub";
                    }

                    @Override
                    String priorityString() {
                        return null;
                    }
                };
                carrier.setRealAdProvider(adViewProvider);
                listener.onAdLoaded(carrier);
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                // Every failure is reported as code 3, whatever the NativeErrorCode.
                listener.onAdFailedToLoad(3);
            }

        });
        // The renderer is registered before makeRequest, so a loaded ad can be rendered with the
        // binder above.
        moPubNative.registerAdRenderer(staticNativeAdRenderer);

        // Asks for title, text, icon, main image and call-to-action text.
        final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.ICON_IMAGE,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT
        );
        final RequestParameters mRequestParameters = new RequestParameters.Builder()
                .desiredAssets(desiredAssets)
                .build();
        moPubNative.makeRequest(mRequestParameters);
    }

    @Override
    public void onDestroy() {
        // Only the request object is destroyed and cleared. Carriers already handed out still hold
        // their own ads.
        if (moPubNative != null)
            moPubNative.destroy();
        moPubNative = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
