/*
 * Checks that ads-free status granted by the server, once the user's invites lead to three
 * installs, turns off both the launch interstitial and the feed's native ads. The test first waits
 * for the start-up ad-removal check so the cached state exists, then posts the invite and install
 * events to the local backend, runs the check again and relaunches to see the effect.
 */
package com.elnovik;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.android.vending.billing.LocalBillingService;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.AdsRemovalHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AdsFreeRulesTest {

    @Test
    public void adsFreeGrantedByServerTakesAdsOff() throws Exception {
        AdsHost.start(new LocalBillingService(RuntimeEnvironment.getApplication()));
        MainActivity home = AppHarness.launchHome();
        AdsRemovalHelper helper = AdsRemovalHelper.getInstance(home);
        // The stored state, which the launch interstitial reads, is written once the start's check ends.
        AppHarness.waitFor(AdsRemovalHelper::canShowAdsCached);

        // The device's user wins the invite challenge: three friends install from its invites.
        HTTPSConnection client = new HTTPSConnection(home);
        // Swaps the endpoint name in the engagement URL for a placeholder, so the same base serves
        // invite_friends and installed_from_invite.
        String api = UserProfileManager.URL_PERSONAL_ENG.replace("get_personal_engagements_feed", "%s");
        JsonObject join = CommentsManager.getBaseJsonObject();
        JsonArray ids = new JsonArray();
        for (int i = 1; i <= 3; i++) {
            ids.add("invite-" + i);
        }
        join.add("addInviteIds", ids);
        // Each response is closed at once; only the state the backend records matters here.
        client.post(String.format(api, "invite_friends"), join.toString()).close();
        for (int i = 1; i <= 3; i++) {
            JsonObject install = new JsonObject();
            install.addProperty("inviteId", "invite-" + i);
            install.addProperty("deviceId", "friend-" + i);
            client.post(String.format(api, "installed_from_invite"), install.toString()).close();
        }

        // Checks again now that the installs are recorded; both the helper's live answer and the
        // cached value must switch to no ads.
        helper.checkAdRemovalStatus();
        AppHarness.waitFor(() -> !helper.showAds() && !AdsRemovalHelper.canShowAdsCached());
        AppHarness.launchHome();
        // The total must be zero: the first launch comes before the cached state exists, and the
        // relaunch after the grant must show none.
        assertEquals("no launch interstitial", 0, AdsInterstitialJobTest.interstitials());
        // Waiting for a known headline shows the feed has loaded before its ad texts are checked.
        AppHarness.waitFor(() -> AdsHost.feedTexts().contains("Coastal nations agree on shared fishing limits after all-night talks"));
        List<String> feed = AdsHost.feedTexts();
        assertFalse(feed.contains("local-native") || feed.contains("local-native-backfill"));
    }
}
