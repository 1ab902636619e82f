/*
 * Base type for one ad network's interstitial. It holds the network configuration, a cap limiter
 * built from that network, the owning loader and the SDK-specific ad object of type T. Subclasses
 * load in requestAd and report the result to the loader; the subclasses here record an impression
 * in showAd, which canShowAd compares against the cap. The nested factory chooses the adapter
 * class from the network name.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public abstract class InterstitialItem<T> {

    protected Network mNetwork;
    protected CapLimiter mNetworkCapLimiter;
    protected InterstitialLoader mLoader;
    protected T ad;
    protected Context context;
    protected OnInterstitialDismissedListener dismissListener;

    public InterstitialItem(){

    }

    public InterstitialItem(InterstitialLoader mLoader) {
        this.mLoader = mLoader;
    }

    public InterstitialItem(Context context, InterstitialLoader mLoader, Network mNetwork) {
        this.context = context;
        this.mLoader = mLoader;
        this.mNetwork = mNetwork;
        // This constructor needs a non-null network, because its ad unit, name and cap limit all
        // feed the limiter.
        this.mNetworkCapLimiter = new CapLimiter(this.mNetwork.getAdUnit(),
                this.mNetwork.getNetworkName(), 
                this.mNetwork.getCapLimit());
    }

    public abstract void requestAd();

    public Network getNetwork() {
        return mNetwork;
    }

    public  boolean showAd(){
        // Passing null means no dismissal is reported; each subclass checks the listener for null
        // before calling it.
        return showAd(null);
    }

    abstract public boolean showAd(OnInterstitialDismissedListener listener);

    public void destroy() {
        context = null;
    }

    public boolean canShowAd() {
        // This requires mNetworkCapLimiter to be set, either by the three-argument constructor or
        // by a subclass that builds its own limiter, as the DFP adapter does.
        return !mNetworkCapLimiter.hasReachedCap();
    }

    String getPlacement() {
        // Returns an empty string instead of null when the network or its custom fields are
        // missing.
        if (getNetwork() != null && getNetwork().getCustomFields() != null) {
            return getNetwork().getCustomFields().getPlacementID();
        }

        return "";
    }

    abstract public void start();
    abstract public void stop();

    public interface OnInterstitialDismissedListener{
        void onDismissed();
    }

    public static class InterstitialItemFactory {

        public static InterstitialItem getInterstitialItem(Context context, final InterstitialLoader loader, Network network) {
            // Names are compared ignoring case, so "admob" and "AdMob" both select the AdMob
            // adapter; any other name, DFP included, yields null, and a null name throws
            // NullPointerException.
            if (network.getNetworkName().equalsIgnoreCase("Facebook")) {
                return new InterstitialFacebookAdapter(context, loader, network);
            } else if (network.getNetworkName().equalsIgnoreCase("Flurry")) {
                return new InterstitialFlurryAdapter(context, loader, network);
            } else if (network.getNetworkName().equalsIgnoreCase("Admob")) {
                return new InterstitialAdmobAdapter(context, loader, network);
            } else if (network.getNetworkName().equalsIgnoreCase("MoPub")) {
                return new InterstitialMoPubAdapter(context, loader, network);
            }

            return null;
        }
    }

}
