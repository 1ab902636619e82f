package com.elnovik;

import com.android.vending.billing.LocalBillingService;
import com.elnovik.utilities.AdsRemovalHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsRemovalRulesTest {

    @Test
    public void unpaidBuyFlowAndEndedTrialLeaveAdsOn() {
        AdsHost.start(new LocalBillingService(RuntimeEnvironment.getApplication()));
        MainActivity home = AppHarness.launchHome();
        AdsRemovalHelper helper = AdsRemovalHelper.getInstance(home);
        AppHarness.waitFor(helper::showAds);

        helper.purchaseAdRemoval(home);
        AppHarness.settle();
        helper.beginTrial();
        AppHarness.waitFor(() -> !AdsHost.requests("GET https://iap.billing.example/api/android/check_trial/").isEmpty());
        AppHarness.settle();
        assertFalse(helper.purchasedAdRemoval());
        assertFalse(AdsRemovalHelper.onTrial());
        assertTrue(helper.showAds());
        assertTrue(AdsRemovalHelper.canShowAdsCached());
    }
}
