package com.elnovik;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsInterstitialJobTest {

    @Test
    public void launchShowsInterstitialOnceWithinCap() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHarness.launchHome();
        System.out.println("DIALOGS " + ShadowDialog.getShownDialogs() + " " + ShadowDialog.getShownDialogs().stream().map(Dialog::getOwnerActivity).collect(java.util.stream.Collectors.toList()));
        assertEquals(1, interstitials());
        assertTrue(!AdsHost.requests("GET https://ads.adconfig.example/v1/elnovik/interstitial/").isEmpty());

        AppHarness.launchHome();
        assertEquals(1, interstitials());
    }

    private static long interstitials() {
        return ShadowDialog.getShownDialogs().stream().map(Dialog::getOwnerActivity)
                .filter(owner -> owner instanceof SplashActivity).count();
    }
}
