/*
 * AdMob custom event banner whose lifecycle callbacks do nothing.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.utilities.UIUtils;

public class NativeAdmobAdsAdapter implements CustomEventBanner {
    public NativeAdmobAdsAdapter() {
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * With a non-empty server parameter and list mode 1, the listener gets a load failure with
     * code 0. In every other case this method sends no listener callback.
     */
    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener,
                                String serverParameter, AdSize size, MediationAdRequest request,
                                Bundle extraParams) {
        if (!TextUtils.isEmpty(serverParameter)) {
            if (UIUtils.getListMode(context) == 1) {
                listener.onAdFailedToLoad(0);
                return;
            }
            new AdSize(320, 300);
        }
    }
}
