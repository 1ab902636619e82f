// Stand-in for the Sharethrough SDK, which Maven Central does not serve. There is no ad service
// behind it: each fetch for a placement key readies one plain placeholder creative, which is
// then kept at the list position it is first put at.
package com.sharethrough.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

public class Sharethrough {
    private final String placementKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int readyCount;
    private final SparseArray<String> placed = new SparseArray<>();
    private OnStatusChangeListener listener;

    public Sharethrough(STRSdkConfig config) {
        placementKey = config.placementKey;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        this.listener = listener;
    }

    public void fetchAds() {
        handler.post(() -> {
            if (!TextUtils.isEmpty(placementKey)) readyCount++;
            if (listener == null) return;
            if (readyCount > 0) listener.newAdsToShow();
            else listener.noAdsToShow();
        });
    }

    public int getNumberOfAdsReadyToShow() {
        return readyCount;
    }

    public boolean isAdAtPosition(int position) {
        return placed.get(position) != null;
    }

    public void putCreativeIntoAdView(BasicAdView adView, int position) {
        if (placed.get(position) == null) {
            if (readyCount == 0) return;
            readyCount--;
            placed.put(position, placementKey);
        }
        adView.showCreative("Ad", placed.get(position));
    }

    public interface OnStatusChangeListener {
        void newAdsToShow();

        void noAdsToShow();
    }
}
