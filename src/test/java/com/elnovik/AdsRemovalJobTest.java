package com.elnovik;

import android.content.Context;

import com.android.vending.billing.LocalBillingService;
import com.elnovik.utilities.AdsRemovalHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsRemovalJobTest {

    /**
     * Billing whose user pays.
     */
    static class PaidBilling extends LocalBillingService {
        PaidBilling(Context context) {
            super(context);
        }

        @Override
        protected boolean charge(String sku) {
            return true;
        }
    }

    @Test
    public void paidAdRemovalTakesAdsOffTheFeed() {
        AdsHost.start(new PaidBilling(RuntimeEnvironment.getApplication()));
        MainActivity home = AppHarness.launchHome();
        AppHarness.waitFor(() -> AdsHost.feedTexts().contains("local-native"));

        AdsRemovalHelper helper = AdsRemovalHelper.getInstance(home);
        helper.purchaseAdRemoval(home);
        AppHarness.settle();
        helper.onAdRemovalPurchased();
        AppHarness.waitFor(helper::purchasedAdRemoval);

        AppHarness.launchHome();
        AppHarness.waitFor(() -> AdsHost.feedTexts().contains("Coastal nations agree on shared fishing limits after all-night talks"));
        AppHarness.settle();
        List<String> feed = AdsHost.feedTexts();
        assertFalse(feed.contains("local-native") || feed.contains("local-native-backfill"));
        assertFalse(helper.showAds());
    }
}
