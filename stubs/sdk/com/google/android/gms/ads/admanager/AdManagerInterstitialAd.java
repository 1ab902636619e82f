// Stand-in for the Google Mobile Ads SDK (19.7 API), which Maven Central does not serve: an Ad
// Manager full-screen ad. There is no ad service behind it: a request with an ad unit fills with a
// plain placeholder that shows as a full-screen dialog and closes on a tap.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The context and request are ignored, any non-empty ad unit id loads, and the callback always
 * runs later on the main looper. The placeholder ignores immersive mode, returns null response
 * info, and never calls the paid-event or app-event listeners it stores.
 */
public abstract class AdManagerInterstitialAd extends InterstitialAd {

    public static void load(Context context, final String adUnitId, AdManagerAdRequest request,
                            final AdManagerInterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                        "Missing ad unit id", AdRequest.DOMAIN, null, null));
            } else {
                callback.onAdLoaded(new Placeholder(adUnitId));
            }
        });
    }

    public abstract void setAppEventListener(AppEventListener listener);

    public abstract AppEventListener getAppEventListener();

    private static class Placeholder extends AdManagerInterstitialAd {
        private final String adUnitId;
        private FullScreenContentCallback callback;
        private OnPaidEventListener paidEventListener;
        private AppEventListener appEventListener;

        Placeholder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public FullScreenContentCallback getFullScreenContentCallback() {
            return callback;
        }

        @Override
        public void setOnPaidEventListener(OnPaidEventListener listener) {
            paidEventListener = listener;
        }

        @Override
        public OnPaidEventListener getOnPaidEventListener() {
            return paidEventListener;
        }

        @Override
        public ResponseInfo getResponseInfo() {
            return null;
        }

        @Override
        public void setAppEventListener(AppEventListener listener) {
            appEventListener = listener;
        }

        @Override
        public AppEventListener getAppEventListener() {
            return appEventListener;
        }

        @Override
        public void setImmersiveMode(boolean immersiveMode) {
        }

        @Override
        public void show(Activity activity) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            TextView text = new TextView(activity);
            text.setText("Ad");
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(text);
            text.setOnClickListener(v -> dialog.dismiss());
            dialog.setOnDismissListener(d -> {
                if (callback != null) callback.onAdDismissedFullScreenContent();
            });
            dialog.show();
            if (callback != null) callback.onAdShowedFullScreenContent();
        }
    }
}
