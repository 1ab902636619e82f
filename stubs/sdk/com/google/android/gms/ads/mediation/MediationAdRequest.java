// Stand-in for the Google Mobile Ads SDK (19.7 API), which Maven Central does not serve: the
// request details handed to a custom event (the stand-in has none).
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
