// Stand-in for the MobFox SDK, which Maven Central does not serve. There is no ad service behind
// it: loading with an inventory hash gives a plain placeholder native ad; loading without fails.
package com.mobfox.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mobfox.sdk.customevents.CustomEventNative;

import java.util.Arrays;

public class Native {
    private NativeListener listener;

    public Native(Context context) {
    }

    public void setListener(NativeListener listener) {
        this.listener = listener;
    }

    public void load(final String inventoryHash) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(inventoryHash)) {
                listener.onNativeError(new IllegalArgumentException("Missing inventory hash"));
                return;
            }
            NativeAd ad = new NativeAd(Arrays.asList(new TextItem("title", "Ad"),
                    new TextItem("desc", inventoryHash), new TextItem("ctatext", "Open")));
            listener.onNativeReady(this, new CustomEventNative(ad, listener), ad);
        });
    }
}
