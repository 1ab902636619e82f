/*
 * Checks the feed's native ad order end to end: the first launch shows the first network's ad, and
 * because that network allows one ad an hour, the next launch must fall through to the backfill
 * ad.
 */
package com.elnovik;

import com.android.vending.billing.LocalBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsNativeJobTest {

    /**
     * The stand-in's feed config: DFP_DS (one ad an hour), AdmobNative, Facebook.
     */
    @Test
    public void feedShowsAdOfFirstNetworkThatFillsAndSkipsCappedOne() {
        AdsHost.start(new LocalBillingService(RuntimeEnvironment.getApplication()));
        AppHarness.launchHome();
        AppHarness.waitFor(() -> AdsHost.feedTexts().contains("local-native"));
        assertTrue(!AdsHost.requests("GET https://ads.adconfig.example/v1/elnovik/native/android/").isEmpty());

        AppHarness.launchHome();
        AppHarness.waitFor(() -> AdsHost.feedTexts().contains("local-native-backfill"));
        // The capped network's ad must not appear anywhere in the relaunched feed.
        assertFalse(AdsHost.feedTexts().contains("local-native"));
    }
}
