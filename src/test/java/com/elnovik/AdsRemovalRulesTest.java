/*
 * Checks that neither a cancelled purchase nor a trial the server reports as ended removes ads:
 * after both menu actions, the helper, its cached value and the Remove ads item must all still
 * show ads.
 */
package com.elnovik;

import android.app.Activity;

import com.android.vending.billing.LocalBillingService;
import com.elnovik.utilities.AdsRemovalHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsRemovalRulesTest {

    @Test
    public void unpaidPurchaseAndEndedTrialFromTheMenuLeaveAdsOn() {
        AdsHost.start(new LocalBillingService(RuntimeEnvironment.getApplication()));
        MainActivity home = AppHarness.launchHome();
        AdsRemovalHelper helper = AdsRemovalHelper.getInstance(home);
        AppHarness.waitFor(() -> AppHarness.menuItem(home, R.id.action_remove_ads).isVisible());

        AppHarness.tapMenu(home, R.id.action_remove_ads);
        AppHarness.settle();
        // Google Play ends the unpaid buy flow cancelled.
        shadowOf(home).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        AppHarness.tapMenu(home, R.id.action_try_ads_free);
        // Waiting for the trial-check request shows the trial tap reached the server before the
        // state is read.
        AppHarness.waitFor(() -> !AdsHost.requests("GET https://iap.billing.example/api/android/check_trial/").isEmpty());
        AppHarness.settle();
        assertFalse(helper.purchasedAdRemoval());
        assertFalse(AdsRemovalHelper.onTrial());
        assertTrue(helper.showAds());
        assertTrue(AdsRemovalHelper.canShowAdsCached());
        assertTrue(AppHarness.menuItem(home, R.id.action_remove_ads).isVisible());
    }
}
