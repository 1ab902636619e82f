/*
 * Serves Sharethrough creatives that a shared SharethroughAdFactory has already prefetched, rather
 * than loading one per request. requestBannerAd() falls back to the network's placement key when
 * no server parameter is given and fails with code 1 when there is no factory or key. Otherwise it
 * reserves one ready ad from the factory and gives it a slot number before reporting a
 * NativeAdCarrier as loaded. When the carrier is bound, its provider puts the creative for that
 * slot into the row's BasicAdView and picks the collapsed or full view type from the list mode.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.sharethrough.sdk.BasicAdView;
import com.sharethrough.sdk.Sharethrough;

public class NativeSharethroughAdsAdapter implements CustomEventBanner {
    /**
     * Static counter shared by all instances and advanced by 5 for each served ad, so the first ad
     * gets slot 5 and the second slot 10. Each instance copies its slot into
     * assignedDummyPosition.
     */
    private static int dummyPosition = 0;
    private CustomEventBannerListener listener;
    private final Network network;
    private final SharethroughAdFactory factory;
    private Context context;
    private String serverParameter;
    private int assignedDummyPosition;
    private Bundle bundle;

    public NativeSharethroughAdsAdapter(Network network, SharethroughAdFactory factory) {
        this.network = network;
        this.factory = factory;
    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
                                AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        this.listener = listener;
        // The field keeps the parameter as received; the placement-key fallback below changes only
        // the local variable.
        this.serverParameter = serverParameter;
        this.context = context;
        this.bundle = bundle;
        if (TextUtils.isEmpty(serverParameter) && network != null) {
            serverParameter = network.getCustomFields().getPlacementKey();
        }
        if (factory == null || TextUtils.isEmpty(serverParameter)) {
            listener.onAdFailedToLoad(1);
        } else if (factory.hasAds()) {
            // Marks one ready ad as used, so the factory's available count drops for the next
            // request.
            factory.incAdUsed();
            dummyPosition += 5;
            assignedDummyPosition = dummyPosition;
            onAdLoaded();
        } else {
            onAdFailed();
        }
    }

    public void onAdLoaded() {
        // Relies on the context and bundle saved by requestBannerAd(), so it must run after that
        // method.
        NativeAdCarrier adCarrier = getNativeAdCarrier(context, factory.getSharethrough(), bundle);
        if (listener != null) {
            listener.onAdLoaded(adCarrier);
        }
    }

    @NonNull
    public NativeAdCarrier getNativeAdCarrier(final Context context, final Sharethrough sharethrough, final Bundle bundle) {
        NativeAdCarrier adCarrier = new NativeAdCarrier(context);
        adCarrier.setRealAdProvider(new NativeAdCarrier.RealAdViewProvider() {
            @Override
            public void onBindViewHolder(int position, NativeAdViewHolder holder) {
                applyItemViewChanges(bundle, holder);
                LogUtils.LOG_MONETIZATION("Sharethrough ", "position %d", assignedDummyPosition);
                // The creative is looked up by the assigned slot rather than by the list position,
                // and the holder's root must be a BasicAdView.
                sharethrough.putCreativeIntoAdView((BasicAdView) holder.root, assignedDummyPosition);

                if (holder.description != null) {
                    if (TextUtils.isEmpty(holder.description.getText())) {
                        holder.description.setVisibility(View.GONE);
                    } else {
                        holder.description.setVisibility(View.GONE);
                    }
                }

            }


            @Override
            public int getItemViewType() {
                // List mode 1 selects the collapsed layout; any other mode uses the full one.
                int adMode = getListMode(context, bundle);
                if (adMode == 1)
                    return Constants.ViewTypes.SHARETHROUGH_COLLAPSED;
                return Constants.ViewTypes.SHARETHROUGH;
            }

            @Override
            public String getProviderName() {
                return NativeSharethroughAdsAdapter.this.getFlurryName();
            }

            @Override
            public Object getRealNativeAd() {
                return null;
            }

            @Override
            public boolean readyToShowAd(int position) {
                // Ready when the base check passes and the SDK either has a creative at this slot
                // or has any ad ready.
                return super.readyToShowAd(position) && (sharethrough.isAdAtPosition(assignedDummyPosition) || sharethrough.getNumberOfAdsReadyToShow() > 0);
            }

            @Override
            public String priorityString() {
                return null;
            }
        });
        return adCarrier;
    }

    public void onAdFailed() {
        if (listener != null) {
            // Uses the same failure code 1 as the missing factory or key case.
            listener.onAdFailedToLoad(1);
        }
    }

    /**
     * Nothing is released here; the Sharethrough instance belongs to the shared factory.
     */
    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Fills the holder's fields by looking up view ids in the root; any id absent from the layout
     * leaves that field null.
     */
    public static void initializeSharethroughViewHolder(BasicAdView root, NativeAdViewHolder holder) {
        holder.card = root.findViewById(R.id.ad_card);
        holder.action = root.findViewById(R.id.ad_action);
        holder.cover = root.findViewById(R.id.ad_cover);
        holder.coverParent = root.findViewById(R.id.cover_parent);
        holder.title = root.findViewById(R.id.ad_title);
        holder.sponsor = root.findViewById(R.id.sponsor);
        holder.description = root.findViewById(R.id.ad_description);
        holder.container = root.findViewById(R.id.ad_container);
        holder.bottomDivider = root.findViewById(R.id.bottom_divider);
        holder.starsContainer = root.findViewById(R.id.stars_container);
        holder.brandLogo = root.findViewById(R.id.brand_logo);
        holder.category = root.findViewById(R.id.category);
    }
    /**
     * Returned as the provider name by the carrier.
     */
    protected String getFlurryName() {
        return "Sharethrough";
    }

}
