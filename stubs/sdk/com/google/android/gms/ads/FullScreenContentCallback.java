// Stand-in for the Google Mobile Ads SDK (19.7 API), which Maven Central does not serve: events of
// a full-screen ad.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
