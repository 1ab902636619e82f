/*
 * Buys ad removal from the menu and checks that ads leave the feed. PaidBilling approves every
 * charge. The test waits for an ad and for the priced menu item, taps it, answers the buy request
 * with OK, then waits for the helper to record the purchase and for the item to hide before
 * relaunching.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.LocalBillingService;
import com.elnovik.utilities.AdsRemovalHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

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
    public void paidRemoveAdsFromTheMenuTakesAdsOffTheFeed() {
        AdsHost.start(new PaidBilling(RuntimeEnvironment.getApplication()));
        MainActivity home = AppHarness.launchHome();
        AppHarness.waitFor(() -> AdsHost.feedTexts().contains("local-native"));
        AppHarness.waitFor(() -> AppHarness.menuItem(home, R.id.action_remove_ads).isVisible());
        // The menu title shows the price next to the label.
        assertEquals("Remove ads ($2.99)", AppHarness.menuItem(home, R.id.action_remove_ads).getTitle().toString());

        AppHarness.tapMenu(home, R.id.action_remove_ads);
        AppHarness.settle();
        // Google Play answers the buy flow it was sent with a good result.
        assertEquals(1001, shadowOf(home).getLastIntentSenderRequest().requestCode);
        // RESPONSE_CODE 0 is the billing OK result.
        shadowOf(home).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        AdsRemovalHelper helper = AdsRemovalHelper.getInstance(home);
        AppHarness.waitFor(helper::purchasedAdRemoval);
        AppHarness.waitFor(() -> !AppHarness.menuItem(home, R.id.action_remove_ads).isVisible());

        AppHarness.launchHome();
        AppHarness.waitFor(() -> AdsHost.feedTexts().contains("Coastal nations agree on shared fishing limits after all-night talks"));
        // A further settle gives late ad fills a chance to appear before the feed is checked.
        AppHarness.settle();
        List<String> feed = AdsHost.feedTexts();
        assertFalse(feed.contains("local-native") || feed.contains("local-native-backfill"));
    }
}
