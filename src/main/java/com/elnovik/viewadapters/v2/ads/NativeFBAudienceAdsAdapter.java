/*
 * Serves Facebook Audience Network native ads as AdMob custom-event banners. requestBannerAd
 * either takes a preloaded ad from the factory or falls back to requestSingleAd, which loads a new
 * ad and reports the result to the mediation listener. Either way, createAdCarrier wraps the ad in
 * a NativeAdCarrier. The carrier's provider fills a NativeAdViewHolder and registers the ad for
 * clicks and impressions whenever it is bound. The nativeAd field holds the current ad until
 * onDestroy releases it.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;

public class NativeFBAudienceAdsAdapter implements CustomEventBanner {

    private com.facebook.ads.NativeAd nativeAd;
    /**
     * When true, the factory is skipped and every request loads its own ad.
     */
    private final boolean isFacebookSandwich;
    /**
     * Source of preloaded ads. It may be null, and then each request loads its own ad.
     */
    private FacebookAdFactory adFactory;

    private boolean impressionLogged;

    NativeFBAudienceAdsAdapter(FacebookAdFactory adFactory, boolean isFacebookSandwich) {
        this.adFactory = adFactory;
        this.isFacebookSandwich = isFacebookSandwich;
    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        // A missing placement id fails at once with code 1, and no SDK call is made.
        if (TextUtils.isEmpty(serverParameter)) {
            listener.onAdFailedToLoad(1);
            return;
        }

        if (adFactory == null || isFacebookSandwich) {
            requestSingleAd(context, listener, serverParameter, customEventExtras);
            return;
        }

        // A factory ad is used only if it has already loaded. A null or unloaded one drops back to
        // a fresh load.
        nativeAd = adFactory.getAd();

        if (nativeAd == null || !nativeAd.isAdLoaded()) {
            requestSingleAd(context, listener, serverParameter, customEventExtras);
            return;
        }

        //ad is valid
        NativeAdCarrier carrier = createAdCarrier(context, customEventExtras, nativeAd);
        // Reported synchronously, before requestBannerAd returns.
        listener.onAdLoaded(carrier);
    }

    /**
     * Uses serverParameter as the placement id, and the new ad replaces whatever nativeAd held.
     * The result arrives asynchronously through the listener set below.
     */
    public void requestSingleAd(final Context context, final CustomEventBannerListener listener, String serverParameter, final Bundle customEventExtras) {
        nativeAd = new com.facebook.ads.NativeAd(context, serverParameter);
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Maps SDK errors to mediation codes: NO_FILL becomes 3 and INTERNAL_ERROR becomes
                // 2. A null error or any other code becomes 1.
                if (adError == null) {
                    listener.onAdFailedToLoad(1);
                } else if (adError.getErrorCode() == AdError.NO_FILL.getErrorCode()) {
                    listener.onAdFailedToLoad(3);
                } else if (adError.getErrorCode() == AdError.INTERNAL_ERROR.getErrorCode()) {
                    listener.onAdFailedToLoad(2);
                } else {
                    listener.onAdFailedToLoad(1);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Identity check against the field. If a later requestSingleAd call has already
                // replaced nativeAd, a load callback from the earlier ad fails with code 1 instead
                // of delivering that ad.
                if (ad == nativeAd) {
                    NativeAdCarrier carrier = createAdCarrier(context, customEventExtras, nativeAd);
                    listener.onAdLoaded(carrier);
                    return;
                }

                listener.onAdFailedToLoad(1);
            }

            @Override
            public void onAdClicked(Ad ad) {
                listener.onAdClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                impressionLogged = true;
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });

        // Registers these ids as test devices with the Audience Network before loadAd is called.
        AdSettings.addTestDevice("6A3BCE907CFCCA09A486FADA4DBC946F");
        AdSettings.addTestDevice("f34ab003a6998d749e7adddd2091ac3c");
        AdSettings.addTestDevice("e231b8163d24d3d347230362a2abe7c2");

        // Precaches all media when large images may be shown; otherwise the default load is used.
        if (ImageLoader.canDisplayLargeImages()) {
            nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
        } else {
            nativeAd.loadAd();
        }
    }

    @Override
    public void onDestroy() {
        // The listener is cleared first so that no callback reaches the mediation listener after
        // destruction. Nulling the field makes a second call a no-op.
        if (nativeAd != null) {
            nativeAd.setAdListener(null);
            nativeAd.unregisterView();
            nativeAd.destroy();
        }
        nativeAd = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Static, and bound to the ad passed in rather than to the field, so both the factory path and
     * the load path can use it. The returned carrier keeps this ad for every later bind.
     */
    public static NativeAdCarrier createAdCarrier(final Context context,
                                                  final Bundle bundle, final com.facebook.ads.NativeAd nativeAd) {
        NativeAdCarrier carrier = new NativeAdCarrier(context);
        carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public Object getRealNativeAd() {
                return nativeAd;
            }

            @Override
            public int getItemViewType() {
                // Collapsed and full layouts get distinct view types, chosen by isCollapsed from
                // the context and extras bundle.
                if (isCollapsed(context, bundle)) {
                    return Constants.ViewTypes.FACEBOOK_COLLAPSED;
                } else {
                    return Constants.ViewTypes.FACEBOOK;
                }
            }

            @Override
            public void onBindViewHolder(final int position, final NativeAdViewHolder holder) {
                // Setting the Text
                getListMode(context, bundle);
                getAdType(bundle);

                holder.title.setText(nativeAd.getAdHeadline());
                holder.description.setText(nativeAd.getAdBodyText());

                // The cover view of a Facebook layout must be a MediaView, or this cast throws
                // ClassCastException.
                MediaView mediaView = (MediaView) holder.cover;
                applyItemViewChanges(bundle, holder);

                // Setting the CTA
                holder.action.setText(nativeAd.getAdCallToAction());
                holder.action.setAllCaps(true);

                // Set ratings if available
                NativeAdBase.Rating adRating = nativeAd.getAdStarRating();
                // With no rating, the whole stars row is hidden. Otherwise the star count comes
                // from the rating value.
                if (adRating == null) {
                    holder.starsContainer.setVisibility(View.GONE);
                } else {
                    holder.starsContainer.setVisibility(View.VISIBLE);
                    NativeAdUtility.setStarsCount(holder.container, adRating.getValue());
                }

                // The AdChoices view is created once per holder, cached in holder.adChoice and
                // inserted first in the sponsor container. A rebound holder only has that view
                // shown again.
                if (holder.adChoice == null) {
                    AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                    holder.adChoice = adChoicesView;
                    if (holder.sponsorContainer != null) {
                        holder.sponsorContainer.addView(adChoicesView, 0);
                    }
                } else {
                    holder.adChoice.setVisibility(View.VISIBLE);
                }

                // Unregistering first detaches any view this ad was tracking before, so that
                // clicks and impressions come from the current container, with mediaView as the
                // media view.
                nativeAd.unregisterView();
                nativeAd.registerViewForInteraction(holder.container, mediaView);
            }

            @Override
            public String priorityString() {
                return null;
            }

            @Override
            public String getProviderName() {
                return "FB Audience";
            }
        });
        return carrier;
    }
}
