// Stand-in for the MobFox SDK, which Maven Central does not serve: the event behind a native ad; a
// tap on the registered view is reported as a click on the ad.
package com.mobfox.sdk.customevents;

import android.view.View;

import com.mobfox.sdk.nativeads.NativeAd;
import com.mobfox.sdk.nativeads.NativeListener;

public class CustomEventNative {
    private final NativeAd ad;
    private final NativeListener listener;

    public CustomEventNative(NativeAd ad, NativeListener listener) {
        this.ad = ad;
        this.listener = listener;
    }

    public void registerViewForInteraction(View view) {
        view.setOnClickListener(v -> listener.onNativeClick(ad));
    }
}
