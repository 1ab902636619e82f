/*
 * Adapts the MobFox native SDK to the CustomEventBanner interface. requestBannerAd() passes a
 * non-empty server parameter to Native.load() and reports either a NativeAdCarrier or failure code
 * 1 to the listener. An empty parameter fails at once without creating an ad. When a row is bound,
 * the carrier's provider fills the title, description, call-to-action and main image from the ad's
 * typed items. onDestroy() detaches the listener so that later SDK callbacks are dropped.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mobfox.sdk.customevents.CustomEventNative;
import com.mobfox.sdk.nativeads.ImageItem;
import com.mobfox.sdk.nativeads.Native;
import com.mobfox.sdk.nativeads.NativeListener;
import com.mobfox.sdk.nativeads.TextItem;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;

public class NavieMobFoxAdapter implements CustomEventBanner {
    /**
     * Holds only the most recent request's ad; a new request replaces it.
     */
    private Native ad;

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener,
                                String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {

        if (!TextUtils.isEmpty(serverParameter)) {
            ad = new Native(context);
            ad.setListener(new NativeListener() {
                @Override
                public void onNativeReady(Native nativeAd, CustomEventNative customEventNative, com.mobfox.sdk.nativeads.NativeAd mfAd) {
                    // The carrier is built by a static method, so it keeps the SDK ad and event
                    // but no reference to this adapter.
                    NativeAdCarrier adCarrier = createAdCarrier(context, bundle, mfAd, customEventNative);
                    listener.onAdLoaded(adCarrier);
                }

                @Override
                public void onNativeError(Exception e) {
                    // The exception's details are dropped; the listener only sees code 1.
                    listener.onAdFailedToLoad(1);
                }

                @Override
                public void onNativeClick(com.mobfox.sdk.nativeads.NativeAd mfAd) {
                }
            });
            ad.load(serverParameter);
        } else {
            listener.onAdFailedToLoad(1);
        }
    }

    @Override
    public void onDestroy() {
        if (ad != null) {
            // The listener is cleared before the reference is dropped, so a load still in flight
            // cannot call back into the old listener.
            ad.setListener(null);
            ad = null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @NonNull
    public static NativeAdCarrier createAdCarrier(final Context context, final Bundle bundle, final com.mobfox.sdk.nativeads.NativeAd ad, final CustomEventNative event) {
        NativeAdCarrier adCarrier = new NativeAdCarrier(context);
        adCarrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            // Per-carrier flag, so trackers fire once even when the row is bound many times.
            private boolean trackersFired;

            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                UIUtils.getListMode(context);
                if (getAdType(bundle) == 3) {
                }

                applyItemViewChanges(bundle, holder);
                // Items are matched by the type strings "title", "desc" and "ctatext", and other
                // types are ignored. If two items share a type, the later one overwrites the
                // earlier.
                if (ad.getTexts() != null) {
                    for (TextItem textItem : ad.getTexts()) {
                        if (textItem != null && "title".equals(textItem.getType())) {
                            String title = textItem.getText();
                            holder.title.setText(title);
                        }
                        if (textItem != null && "desc".equals(textItem.getType())) {
                            String desc = textItem.getText();
                            holder.description.setText(desc);
                        }
                        if (textItem != null && "ctatext".equals(textItem.getType())) {
                            String cta = textItem.getText();
                            holder.action.setText(cta);
                        }
                    }
                }
                if (ad.getImages() != null) {
                    for (ImageItem imageItem : ad.getImages()) {
                        if (imageItem != null && "main".equals(imageItem.getType())) {
                            String imageUrl = imageItem.getUrl();
                            // Only the "main" image is used; Glide loads it into the cover, which
                            // must be an ImageView.
                            Glide.with(context).load(imageUrl).fitCenter().into((ImageView) holder.cover);
                        }
                    }
                }
                // Interaction is registered on every bind, since a recycled view may have been
                // registered for another ad meanwhile; trackers fire only once per ad.
                event.registerViewForInteraction(holder.itemView);
                if (!trackersFired) {
                    ad.fireTrackers(context);
                    trackersFired = true;
                }
            }


            @Override
            public int getItemViewType() {
                // The collapsed check picks MOBFOX_COLLAPSED; otherwise the full MOBFOX layout is
                // used.
                if (isCollapsed(context, bundle)) {
                    return Constants.ViewTypes.MOBFOX_COLLAPSED;
                }
                return Constants.ViewTypes.MOBFOX;
            }

            @Override
            public String getProviderName() {
                return "MobFox";
            }

            @Override
            public Object getRealNativeAd() {
                // No SDK object is exposed through the carrier.
                return null;
            }

            @Override
            public String priorityString() {
                return null;
            }
        });

        return adCarrier;
    }
}
