// Stand-in for the Google Mobile Ads SDK (19.7 API), which Maven Central does not serve: an ad size in dp.
package com.google.android.gms.ads;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
