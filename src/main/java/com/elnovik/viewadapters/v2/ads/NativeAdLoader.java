/*
 * Contract for a per-network loader that fetches an ad through a Google Mobile Ads AdListener,
 * keeps the resulting view, and records impressions by hand.
 */
package com.elnovik.viewadapters.v2.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;

public interface NativeAdLoader {
    boolean hasReachedNetworkCapLimit();

    void loadAd(AdListener adListener);

    void recordManualImpression();

    View getAdView();

    void setAdView(View view);

    void destroy();

    void setAdType(int adType);
}
