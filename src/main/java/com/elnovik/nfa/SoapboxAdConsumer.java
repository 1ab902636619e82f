/*
 * Uses the parent's two-argument setup and reports layout mode 0.
 */
package com.elnovik.nfa;

import android.content.Context;

import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

public class SoapboxAdConsumer extends DefaultFeedConsumer {

    public SoapboxAdConsumer(Context context, NativeAdsManager adsManager) {
        super(context, adsManager);
    }

    @Override
    public int getLayoutMode() {
        return 0;
    }
}
