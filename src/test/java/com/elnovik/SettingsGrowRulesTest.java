/*
 * Tests the growth rules one at a time: which locales get the invite challenge, and how challenge
 * and status answers set config, ads-free and expiry. Others check that a device's own invitation
 * is not reported, that the completion and expiry dialogs show, when the +1 card is offered, how
 * the feed places grow cards, and which cross-promo entries are kept. Most tests call the managers
 * directly on JSON strings and preferences instead of going through the backend.
 */
package com.elnovik;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.elnovik.fragments.MassiveInviteExpiredDialog;
import com.elnovik.grow.GPlusItem;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.grow.RateUsItem;
import com.elnovik.grow.crosspromo.CrossPromoManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.delegators.GrowItemDelegate;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsGrowRulesTest {

    /**
     * One day in milliseconds, used to place entry dates a day either side of the 7-day limit.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Builds an invite-status answer from the pending invites, the installs and the entry date in
     * milliseconds; achievedWinState is always false.
     */
    private static String status(int pending, int installs, long entryDate) {
        return "{\"success\":true,\"numPendingInvites\":" + pending + ",\"numInstallsObtained\":" + installs
                + ",\"entryDate\":" + entryDate + ",\"achievedWinState\":false}";
    }

    @Test
    public void inviteChallengeIsOnlyForTheEnglishEditionOnDevicesWithoutAnotherEdition() {
        MainActivity home = AppHarness.launchHome();
        assertTrue(MassiveInviteManager.isSupported());
        Locale device = Locale.getDefault();
        // Switching the JVM default locale to German turns support off. finally restores the
        // default so later tests are not affected.
        Locale.setDefault(Locale.GERMAN);
        try {
            assertFalse(MassiveInviteManager.isSupported());
        } finally {
            Locale.setDefault(device);
        }
        // Setting the app's own locale to de through LocaleManager turns support off too, even
        // with the default locale back to English.
        LocaleManager.getInstance().setLocale("de", home);
        try {
            assertFalse(MassiveInviteManager.isSupported());
        } finally {
            LocaleManager.getInstance().setLocale("en", home);
        }
    }

    @Test
    public void challengeAnswersSetConfigAdsFreeAndExpiry() {
        MassiveInviteManager invites = MassiveInviteManager.getInstance(AppHarness.launchHome());
        // An unsuccessful answer and a successful one without inviteChallengeConfig both give
        // null.
        assertNull(invites.parseMassiveInviteResponse("{\"success\":false}"));
        assertNull(invites.parseMassiveInviteResponse("{\"success\":true}"));

        // A challenge with another join date than the one last shown is a new one: the promoter shows again.
        MassiveInvitePromoter promoter = new MassiveInvitePromoter();
        // The promoter is marked engaged and the last join date stored as 1000. The answer's
        // allowedToJoinBy differs, so parsing resets the engagement, which reading with default
        // true shows as false. The answer's adsFree flag ends up in ads_free.
        promoter.recordEngagement();
        SharedPreference.writeLong("mi_last_jd", 1000L);
        long joinBy = System.currentTimeMillis() + 30 * DAY;
        MassiveInviteManager.Config config = invites.parseMassiveInviteResponse("{\"success\":true,\"adsFree\":true,"
                + "\"inviteChallengeConfig\":{\"allowedToJoinBy\":" + joinBy + ",\"requiredInstalls\":3,\"daysGivenToComplete\":7}}");
        assertEquals(3, config.requiredInstalls);
        assertTrue(invites.isChallengeGoing());
        assertFalse(SharedPreference.readBoolean(promoter.engKey(), true));
        assertTrue(SharedPreference.readBoolean("ads_free", false));

        // With 7 days given, 0 pending at 8 days old is not expired, and 1 pending at 6 days is
        // not either. 1 pending at 8 days is expired, so expiry takes both pending invites and an
        // entry date past the limit.
        long now = System.currentTimeMillis();
        invites.parseInviteFriendsResponse(status(0, 0, now - 8 * DAY));
        assertFalse(invites.hasTimeExpired());
        invites.parseInviteFriendsResponse(status(1, 0, now - 6 * DAY));
        assertFalse(invites.hasTimeExpired());
        invites.parseInviteFriendsResponse(status(1, 0, now - 8 * DAY));
        assertTrue(invites.hasTimeExpired());
    }

    @Test
    public void ownInvitationIsNotReportedAsAnInstall() throws Exception {
        MainActivity home = AppHarness.launchHome();
        int before = LocalBackend.start().state().requests.size();
        // The deep link names this same device, so opening from it must send no
        // installed_from_invite request. Only requests sent after before are checked.
        SettingsGrowJobsTest.openedFromInvitation(home, AppHarness.DEVICE_ID, "inv-9",
                "https://www.invite-host.example/invite/en?deviceId=" + AppHarness.DEVICE_ID);
        List<String> requests = LocalBackend.start().state().requests;
        assertTrue(requests.subList(before, requests.size()).stream().noneMatch(r -> r.contains("installed_from_invite")));
    }

    @Test
    public void challengeOverDialogsShowTheWinAndTheDays() {
        MainActivity home = AppHarness.launchHome();
        // The won message goes straight to the messaging service. The notification is then read by
        // its id and its last saved intent launched, which shows the completed dialog.
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage.Builder("sender")
                .addData("collapse_key", "won_invite_challenge").addData("installs_obtained", "3").build());
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification won = shadowOf(notifications).getNotification(6);
        Intent[] opened = shadowOf(won.contentIntent).getSavedIntents();
        MainActivity main = (MainActivity) AppHarness.launch(opened[opened.length - 1]);
        AppHarness.settle();
        Dialog completed = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("massive_invite_completed")).getDialog();
        assertTrue(AppHarness.texts(completed.getWindow().getDecorView()).contains("3 friends installed ElnoVik: no more ads for you"));

        // The expired dialog is shown directly, and its text names the 7 passed as the first
        // argument.
        MassiveInviteExpiredDialog.newInstance(7, 2, 1).show(main.getSupportFragmentManager(), "expired");
        AppHarness.settle();
        Dialog expired = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("expired")).getDialog();
        assertTrue(AppHarness.texts(expired.getWindow().getDecorView()).contains("The ElnoVik challenge ended after 7 days"));
    }

    @Test
    public void plusOneCardNeedsRatingFiveSessionsAndAQuietWeek() {
        MainActivity home = AppHarness.launchHome();
        // With session_count at GROW_ITEM_FREQUENCY, the +1 card still waits for the rate-us card
        // to be engaged. A rate-us impression 6 days ago hides it again, and one 8 days ago lets
        // it back.
        SharedPreference.writeInteger("session_count", GrowManager.GROW_ITEM_FREQUENCY);
        RateUsItem rateUs = new RateUsItem();
        assertTrue(GrowManager.getGrowItems().isEmpty());
        SharedPreference.writeBoolean(rateUs.engKey(), true);
        assertEquals(1, GrowManager.getGrowItems().size());
        SharedPreference.writeLong(rateUs.impKey(), System.currentTimeMillis() - 6 * DAY);
        assertTrue(GrowManager.getGrowItems().isEmpty());
        SharedPreference.writeLong(rateUs.impKey(), System.currentTimeMillis() - 8 * DAY);

        // Closing the card hides it for the rest of the session.
        GrowManager.removeItem(GPlusItem.class);
        assertTrue(GrowManager.getGrowItems().isEmpty());
        // incSessionCount starts a new session, so the closed card is offered again.
        GrowManager.incSessionCount();
        assertEquals(1, GrowManager.getGrowItems().size());
    }

    @Test
    public void feedTakesOneCardPerTypeAtItsPlace() {
        MainActivity home = AppHarness.launchHome();
        SharedPreference.writeInteger("session_count", GrowManager.GROW_ITEM_FREQUENCY);
        SharedPreference.writeBoolean(new RateUsItem().engKey(), true);
        GrowItemDelegate delegate = new GrowItemDelegate(home);
        // The +1 card is added twice to check that the feed places only one card per type.
        delegate.addGrowItem(new GPlusItem());
        delegate.addGrowItem(new GPlusItem());
        delegate.addGrowItem(new MassiveInvitePromoter());

        List<Object> shortFeed = new ArrayList<>(Arrays.asList("a", "b", "c"));
        // A 3-item feed gets one card and grows to 4. A 7-item feed gets two cards and grows to 9,
        // and a second fill adds none, with the promoter placed first.
        delegate.fillGrowItems(shortFeed);
        assertEquals(4, shortFeed.size());
        List<Object> feed = new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e", "f", "g"));
        delegate.fillGrowItems(feed);
        delegate.fillGrowItems(feed);
        assertEquals(9, feed.size());
        assertTrue(feed.get(0) instanceof MassiveInvitePromoter);

        // Removing the +1 type leaves only the promoter, so the refilled feed drops to 8.
        delegate.removeItemByType(GrowItem.G_PLUS);
        delegate.fillGrowItems(feed);
        assertEquals(8, feed.size());
    }

    @Test
    public void crossPromoAnswerKeepsOnlyCompleteApps() {
        CrossPromoManager promo = CrossPromoManager.getInstance(AppHarness.launchHome());
        // The entry with an empty displayName is dropped, leaving 1. A missing apps_v2 gives an
        // empty list, while an entry lacking package and link, or text that is not JSON, gives
        // null.
        assertEquals(1, promo.parseRecommendations("{\"apps_v2\":[{\"displayName\":\"\",\"androidPackage\":\"a.b\","
                + "\"androidDownloadLink\":\"l\"},{\"displayName\":\"C\",\"androidPackage\":\"c.d\",\"androidDownloadLink\":\"l\"}]}").size());
        assertTrue(promo.parseRecommendations("{}").isEmpty());
        assertNull(promo.parseRecommendations("{\"apps_v2\":[{\"displayName\":\"C\"}]}"));
        assertNull(promo.parseRecommendations("not json"));
    }
}
