// Stand-in for the MobFox SDK, which Maven Central does not serve: a native ad's text and image
// assets. The stand-in's placeholder ads carry texts only and no trackers.
package com.mobfox.sdk.nativeads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NativeAd {
    private final List<TextItem> texts;
    private final List<ImageItem> images = new ArrayList<>();

    NativeAd(List<TextItem> texts) {
        this.texts = texts;
    }

    public List<TextItem> getTexts() {
        return texts;
    }

    public List<ImageItem> getImages() {
        return images;
    }

    /** Would call the ad's impression trackers; the placeholder has none. */
    public void fireTrackers(Context context) {
    }
}
