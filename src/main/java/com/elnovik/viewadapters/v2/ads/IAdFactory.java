/*
 * Contract for pools that load, hand out and take back ads.
 */
package com.elnovik.viewadapters.v2.ads;

public interface IAdFactory<T> {

    void loadAds();

    boolean hasAds();

    T getAd();

    void restoreAd(T ad);

}
