/*
 * Checks the launch interstitial against its frequency cap, and checks that closing it goes
 * straight to the home screen. Interstitials are counted from the dialogs Robolectric recorded
 * whose context wraps SplashActivity. The minute between impressions is skipped by moving the
 * guardian's static last-impression time back instead of waiting.
 */
package com.elnovik;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.android.vending.billing.LocalBillingService;
import com.elnovik.nfa.InterstitialImpressionGuardian;
import com.elnovik.utilities.AdsRemovalHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsInterstitialJobTest {

    /**
     * The stand-in's ad config allows two launch interstitials an hour, at most one a minute.
     */
    @Test
    public void launchShowsInterstitialsOnceAdsAreKnownToShowWithinTheConfigCap() throws Exception {
        AdsHost.start(new LocalBillingService(RuntimeEnvironment.getApplication()));
        AppHarness.launchHome();
        AppHarness.waitFor(AdsRemovalHelper::canShowAdsCached);
        // The first launch shows none, because the cached permission is written only when its
        // check ends.
        assertEquals("none before the app knows ads show", 0, interstitials());

        AppHarness.launchHome();
        assertEquals(1, interstitials());
        assertTrue(!AdsHost.requests("GET https://ads.adconfig.example/v1/elnovik/interstitial/").isEmpty());
        AppHarness.launchHome();
        // A relaunch within the minute is refused, so the count stays at 1.
        assertEquals("one a minute", 1, interstitials());

        // Each shift moves the last impression back 61 s, so the next launch counts as more than a
        // minute later while the whole run stays within the hour.
        aMinutePasses();
        AppHarness.launchHome();
        assertEquals(2, interstitials());
        aMinutePasses();
        AppHarness.launchHome();
        // The third launch is past the minute gap but over the hourly limit of two, so the count
        // stays at 2.
        assertEquals("two an hour", 2, interstitials());
    }

    /**
     * Closing the launch interstitial opens the home screen at once, not at the splash's fallback.
     */
    @Test
    public void closingTheLaunchInterstitialOpensTheHomeScreenRightAway() {
        AdsHost.start(new LocalBillingService(RuntimeEnvironment.getApplication()));
        AppHarness.launchHome();
        AppHarness.waitFor(AdsRemovalHelper::canShowAdsCached);

        Context context = RuntimeEnvironment.getApplication();
        // Starts the launcher directly instead of calling launchHome, which would wait for the
        // home screen rather than the interstitial on the splash screen.
        AppHarness.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        AppHarness.waitFor(() -> interstitials() == 1);
        Dialog ad = ShadowDialog.getLatestDialog();
        // Taps the first shown view in the dialog whose text contains Ad, or its nearest clickable
        // parent.
        AppHarness.tap(AppHarness.find(ad.getWindow().getDecorView(), "Ad"));
        assertFalse(ad.isShowing());
        // Read right after the tap's settle, which runs about 0.8 s of looper time, so a screen
        // opened only by the 5 s fallback would fail this.
        assertTrue("home screen opens once the ad is closed, well before the 5 s fallback",
                AppHarness.foreground() instanceof MainActivity);
    }

    private static void aMinutePasses() throws Exception {
        Field last = InterstitialImpressionGuardian.class.getDeclaredField("lastImpression");
        last.setAccessible(true);
        // The field is static, hence the null target; 61 000 ms is one second more than the
        // one-a-minute gap.
        last.setLong(null, last.getLong(null) - 61_000);
    }

    /**
     * The dialogs shown on the splash screen: the stand-in's interstitials.
     */
    static long interstitials() {
        // Dialogs whose wrapped base context is not the splash screen are excluded.
        return ShadowDialog.getShownDialogs().stream().map(Dialog::getContext)
                .filter(c -> c instanceof ContextWrapper && ((ContextWrapper) c).getBaseContext() instanceof SplashActivity).count();
    }
}
