/*
 * Serves Flurry native ads as AdMob custom-event banners. requestBannerAd resolves an ad key and
 * reuses a ready ad when one is available; otherwise it fetches a new ad, and the onFetched
 * callback reports it. getNativeAdCarrier wraps the adapter in a NativeAdCarrier whose provider
 * reads the nativeAd field on every call. As a result, binding uses the adapter's current ad and
 * fills the holder from named Flurry assets. onDestroy destroys that ad and clears the field.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

public class NativeFlurryAdsAdapter implements CustomEventBanner {

    private FlurryAdNative nativeAd;
    private FlurryAdFactory adFactory;

    private boolean impressionLogged;

    public NativeFlurryAdsAdapter(FlurryAdFactory adFactory) {
        this.adFactory = adFactory;
    }

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, String serverParameter, AdSize size, MediationAdRequest mediationAdRequest, final Bundle customEventExtras) {
        // An empty server parameter falls back to the application-wide Flurry key. The request
        // fails with code 1 only when that key is empty too.
        if (TextUtils.isEmpty(serverParameter)) {
            serverParameter = ElnoVikApplication.getAndroidNativeAdFlurryKey();
        }

        if (!TextUtils.isEmpty(serverParameter)) {
            // Without a factory, the field keeps any ad left by an earlier request on this
            // instance, and that ad is reused if it is still ready.
            if (adFactory != null) {
                nativeAd = adFactory.getAd();
            }

            // A null, expired or not-ready ad triggers a fresh fetch. Otherwise the ad in hand is
            // reported synchronously.
            if (nativeAd == null || nativeAd.isExpired() || !nativeAd.isReady()) {
                nativeAd = new FlurryAdNative(context.getApplicationContext(), serverParameter);
                nativeAd.setListener(new FlurryAdNativeListener() {

                    @Override
                    public void onFetched(FlurryAdNative nativeAd) {
                        // Stores the fetched ad in the field before building the carrier, because
                        // the carrier's provider reads the field rather than this argument.
                        NativeFlurryAdsAdapter.this.nativeAd = nativeAd;
                        listener.onAdLoaded(getNativeAdCarrier(context, customEventExtras));
                    }

                    @Override
                    public void onClicked(FlurryAdNative nativeAd) {
                        listener.onAdClicked();
                    }

                    @Override
                    public void onImpressionLogged(FlurryAdNative nativeAd) {
                        if (!impressionLogged) {
                            impressionLogged = true;
                        }
                    }

                    @Override
                    public void onError(FlurryAdNative flurryAdNative, FlurryAdErrorType flurryAdErrorType, int errorCode) {
                        // FETCH errors become code 3 and every other error type becomes code 1.
                        // The numeric errorCode is not consulted.
                        if (flurryAdErrorType.equals(FlurryAdErrorType.FETCH)) {
                            listener.onAdFailedToLoad(3);
                        } else {
                            listener.onAdFailedToLoad(1);
                        }
                    }

                    @Override
                    public void onExpanded(FlurryAdNative nativeAd) {

                    }

                    @Override
                    public void onCollapsed(FlurryAdNative nativeAd) {

                    }

                    @Override
                    public void onAppExit(FlurryAdNative flurryAdNative) {

                    }

                    @Override
                    public void onCloseFullscreen(FlurryAdNative flurryAdNative) {

                    }

                    @Override
                    public void onShowFullscreen(FlurryAdNative flurryAdNative) {

                    }
                });
                nativeAd.fetchAd();
            } else {
                listener.onAdLoaded(getNativeAdCarrier(context, customEventExtras));
            }

        } else {
            listener.onAdFailedToLoad(1);
        }
    }

    /**
     * The provider is tied to this adapter's field rather than to one ad, so a later fetch on the
     * same adapter changes what an existing carrier renders and returns from getRealNativeAd.
     */
    public NativeAdCarrier getNativeAdCarrier(final Context context, final Bundle bundle) {
        NativeAdCarrier carrier = new NativeAdCarrier(context);
        carrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public Object getRealNativeAd() {
                return nativeAd;
            }

            @Override
            public int getItemViewType() {
                if (isCollapsed(context, bundle)) {
                    return Constants.ViewTypes.FLURRY_COLLAPSED;
                } else {
                    return Constants.ViewTypes.FLURRY;
                }
            }

            @Override
            public String getProviderName() {
                return "Flurry";
            }

            @Override
            public String priorityString() {
                return null;
            }

            @Override
            public void onBindViewHolder(final int position, final NativeAdViewHolder holder) {
                // Setting the Text
                int listMode = UIUtils.getListMode(context);
                // Large images are allowed when the ad type is 3 or the list mode is 0.
                boolean canDisplayLargeImage = getAdType(bundle) == 3 ||
                        listMode == 0;

                applyItemViewChanges(bundle, holder);

                if (nativeAd.getAsset("headline") != null) {
                    nativeAd.getAsset("headline").loadAssetIntoView(holder.title);
                }

                // The call-to-action text is the fixed open_link string, not an ad asset.
                holder.action.setText(context.getString(R.string.open_link));

                if (nativeAd.getAsset("summary") != null) {
                    nativeAd.getAsset("summary").loadAssetIntoView(holder.description);
                }

                boolean usesHqImage = canDisplayLargeImage;
                // Chooses the high-quality image when large images are allowed and the original
                // image otherwise; if the chosen asset is missing, secHqImage is tried. For
                // example, with list mode 1, ad type 2 and no secOrigImg, secHqImage is loaded. If
                // that is missing too, the cover is hidden.
                String imageAssetName = usesHqImage ? "secHqImage" : "secOrigImg";
                if (nativeAd.getAsset(imageAssetName) == null) {
                    imageAssetName = "secHqImage";
                }

                if (nativeAd.getAsset(imageAssetName) != null) {
                    holder.cover.setVisibility(View.VISIBLE);
                    String imageUrl = nativeAd.getAsset(imageAssetName).getValue();
                    // The cover must be an ImageView for this cast, and Glide fits the image
                    // inside it.
                    Glide.with(context).load(imageUrl).fitCenter().into((ImageView) holder.cover);
                } else {
                    holder.cover.setVisibility(View.GONE);
                }

                if (nativeAd.getAsset("secHqBrandingLogo") != null) {
                    holder.brandLogo.setVisibility(View.VISIBLE);
                    String imageUrl = nativeAd.getAsset("secHqBrandingLogo").getValue();
                    // When large images are not allowed, Glide loads the logo at 0.7 of the target
                    // size.
                    if (ImageLoader.canDisplayLargeImages())
                        Glide.with(context).load(imageUrl).into(holder.brandLogo);
                    else
                        Glide.with(context).load(imageUrl).sizeMultiplier(0.7f).into(holder.brandLogo);
                } else {
                    holder.brandLogo.setVisibility(View.GONE);
                }

                // The source asset fills the category label, which is hidden when the asset is
                // absent.
                if (nativeAd.getAsset("source") != null) {
                    holder.category.setVisibility(View.VISIBLE);
                    nativeAd.getAsset("source").loadAssetIntoView(holder.category);
                } else {
                    holder.category.setVisibility(View.GONE);
                }

                // Removing the earlier tracking view first keeps the ad tracked only on the
                // current holder's root.
                nativeAd.removeTrackingView();
                nativeAd.setTrackingView(holder.root);
            }
        });
        return carrier;
    }

    @Override
    public void onDestroy() {
        // Nulling the field makes repeated calls no-ops.
        if (nativeAd != null) {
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
}
