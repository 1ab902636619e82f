/*
 * Wraps the Facebook Audience Network interstitial and acts as its listener, so load results,
 * errors and dismissal arrive as callbacks on this object. requestAd replaces any earlier ad with
 * a new one for the network's placement ID and loads it, and the loader then hears from onAdLoaded
 * or onError. showAd remembers the dismissal listener and shows only an ad that reports itself
 * loaded. An impression is counted only when show returns true.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.LogUtils;

/**
 * Wrapper class for Facebook interstitial.
 */

public class InterstitialFacebookAdapter extends InterstitialItem<InterstitialAd> implements InterstitialAdListener {

    /**
     * Set on the first display callback and never reset within this instance.
     */
    private boolean impressionLogged;

    public InterstitialFacebookAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "Facebook interstitial displayed");
        if (!impressionLogged) {
            impressionLogged = true;

        }

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        LogUtils.LOGV(LogUtils.TAG_MONETIZATION, "Facebook interstitial dismissed");
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // The loader check skips reporting once destroy has cleared mLoader.
        if (mLoader != null) {
            mLoader.onAdRequestFailed(this);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (mLoader != null) {
            mLoader.onAdRequestLoaded(this);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void requestAd() {
        // Each request creates a fresh ad object; the previous one is destroyed before being
        // replaced.
        if (ad != null) {
            ad.destroy();
            ad.setAdListener(null);
        }
        ad = new InterstitialAd(context, mNetwork.getCustomFields().getPlacementID());
        ad.setAdListener(this);
        ad.loadAd();
    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener listener) {
        // The listener is stored before the readiness check, so it replaces any earlier one even
        // when nothing ends up shown.
        this.dismissListener = listener;

        boolean shown;
        try {
            if (ad != null && ad.isAdLoaded()) {
                shown = ad.show();
                if (shown) {
                    mNetworkCapLimiter.recordImpression();
                    return true;
                }
            }
        } catch (RuntimeException ex) {
            // A runtime exception while checking or showing counts as not shown, and no impression
            // is recorded.
            return false;
        }

        return false;
    }

    @Override
    public void destroy() {
        if (ad != null) {
            ad.destroy();
            // Detaching this adapter as listener and clearing the loader keeps late callbacks from
            // the old ad from reaching the loader.
            ad.setAdListener(null);
            mLoader = null;
        }

        ad = null;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
