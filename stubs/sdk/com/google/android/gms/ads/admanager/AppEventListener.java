// Stand-in for the Google Mobile Ads SDK (19.7 API), which Maven Central does not serve: the
// listener for app events, which the stand-in never raises.
package com.google.android.gms.ads.admanager;

public interface AppEventListener {
}
