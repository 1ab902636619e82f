/*
 * Returns a new, default Ad Manager request builder; callers add options and build it themselves.
 */
package com.elnovik.utilities;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

public class DFPUtility {

    public static AdManagerAdRequest.Builder configureRequest(){
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

        return builder;
    }
}
