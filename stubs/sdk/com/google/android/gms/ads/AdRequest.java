// Stand-in for the Google Mobile Ads SDK (19.7 API), which Maven Central does not serve: an ad
// request (the stand-in takes no targeting).
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final String DOMAIN = "com.google.android.gms.ads";

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
