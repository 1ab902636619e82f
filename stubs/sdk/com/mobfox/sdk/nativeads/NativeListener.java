// Stand-in for the MobFox SDK, which Maven Central does not serve: native ad events.
package com.mobfox.sdk.nativeads;

import com.mobfox.sdk.customevents.CustomEventNative;

public interface NativeListener {
    void onNativeReady(Native nativeAd, CustomEventNative event, NativeAd ad);

    void onNativeError(Exception e);

    void onNativeClick(NativeAd ad);
}
