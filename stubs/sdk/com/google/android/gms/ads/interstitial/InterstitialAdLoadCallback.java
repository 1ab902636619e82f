// Stand-in for the Google Mobile Ads SDK (19.7 API), which Maven Central does not serve.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
