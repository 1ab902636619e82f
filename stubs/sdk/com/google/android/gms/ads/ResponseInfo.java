// Stand-in for the Google Mobile Ads SDK (19.7 API), which Maven Central does not serve: the
// response details of an ad; the stand-in has none to give.
package com.google.android.gms.ads;

public final class ResponseInfo {
}
