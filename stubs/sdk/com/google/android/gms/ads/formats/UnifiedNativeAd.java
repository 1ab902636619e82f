// Stand-in for the Google Mobile Ads SDK (19.7 API), which Maven Central does not serve: a native
// ad's assets. The stand-in's ads are plain placeholders made by AdLoader.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class UnifiedNativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private AdListener adListener;

    public UnifiedNativeAd(String headline, String body, String callToAction, AdListener adListener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    /** Reports a click on the ad's view to the loader's listener. */
    void performClick() {
        if (adListener != null) adListener.onAdClicked();
    }

    public void destroy() {
        adListener = null;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
