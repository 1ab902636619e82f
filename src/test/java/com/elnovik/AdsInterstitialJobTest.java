package com.elnovik;

import android.app.Dialog;
import android.content.ContextWrapper;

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
        AppHarness.launchHome();
        assertEquals(1, interstitials());
        assertTrue(!AdsHost.requests("GET https://ads.adconfig.example/v1/elnovik/interstitial/").isEmpty());

        AppHarness.launchHome();
        assertEquals(1, interstitials());
    }

    /**
     * The dialogs shown on the splash screen: the stand-in's interstitials.
     */
    private static long interstitials() {
        return ShadowDialog.getShownDialogs().stream().map(Dialog::getContext)
                .filter(c -> c instanceof ContextWrapper && ((ContextWrapper) c).getBaseContext() instanceof SplashActivity).count();
    }
}
