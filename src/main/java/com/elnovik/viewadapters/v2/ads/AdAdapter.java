/*
 * Declares one callback that receives a consumed native ad item.
 */
package com.elnovik.viewadapters.v2.ads;

public interface AdAdapter {

    void onAdConsumed(NativeAdItem adItem);

}
