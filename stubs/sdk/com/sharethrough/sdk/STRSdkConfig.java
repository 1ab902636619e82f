// Stand-in for the Sharethrough SDK, which Maven Central does not serve: the settings of one placement.
package com.sharethrough.sdk;

import android.content.Context;

public class STRSdkConfig {
    final String placementKey;

    public STRSdkConfig(Context context, String placementKey) {
        this.placementKey = placementKey;
    }
}
