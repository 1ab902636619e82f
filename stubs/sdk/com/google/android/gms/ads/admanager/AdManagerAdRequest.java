// Stand-in for the Google Mobile Ads SDK (19.7 API), which Maven Central does not serve: an Ad
// Manager request (the stand-in takes no targeting).
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public class AdManagerAdRequest extends AdRequest {

    public static class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
