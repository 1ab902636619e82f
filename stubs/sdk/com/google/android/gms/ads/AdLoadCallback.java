// Stand-in for the Google Mobile Ads SDK (19.7 API), which Maven Central does not serve: the result
// of loading a full-screen ad.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
