/*
 * Drives growth features end to end against the local backend. They are the invite challenge, from
 * feed card through the invite screen to a friend's install, the +1 card in the All News list, and
 * the more-apps menu. InvitationClient takes Play services' place and answers the invitation
 * lookup at once with a referrer intent. openedFromInvitation swaps the device's ANDROID_ID around
 * the invite check, so an install can be reported from another device. plusOne and installedDevice
 * read the list and the backend's invite records for the assertions.
 */
package com.elnovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.plus.PlusOneButton;
import com.elnovik.grow.GPlusItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.grow.RateUsItem;
import com.elnovik.grow.crosspromo.CrossPromoManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.utilities.SharedPreference;

import elnovik.backend.LocalBackend;
import elnovik.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsGrowJobsTest {

    /** The first +1 button the All News list shows, scrolling through it; null when none. */
    static PlusOneButton plusOne(RecyclerView list) {
        // Each position is scrolled to and the main looper idled, so the RecyclerView lays out
        // that row before its children are searched. All attached children are checked, since the
        // scrolled row need not be child 0. An empty adapter skips the loop and returns null.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View button = list.getChildAt(i).findViewById(R.id.plus_one_button);
                if (button != null) {
                    return (PlusOneButton) button;
                }
            }
        }
        return null;
    }

    /**
     * Plays Play services' part for AppInvite.AppInviteApi.getInvitation: the invitation the
     * app was installed from, as the Play Store's install referrer carries it.
     */
    static final class InvitationClient extends GoogleApiClient {
        /**
         * Built once in the constructor and handed back by every enqueue.
         */
        private final Intent invitation;

        InvitationClient(String invitationId, String deepLink) throws Exception {
            // The referrer extra uses the install-referrer query form. The deep link is
            // URL-encoded so its own query characters survive inside that query.
            Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer",
                    "invitation_id=" + invitationId + "&deep_link_id=" + URLEncoder.encode(deepLink, "UTF-8"));
            // addPlayStoreReferrerToIntent turns the referrer into the invitation intent the app
            // reads back from the result.
            invitation = AppInviteReferral.addPlayStoreReferrerToIntent(referrer, new Intent());
        }

        @Override
        @SuppressWarnings("unchecked")
        public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
            // Any call is completed at once with a successful invitation result. The unchecked
            // cast is needed because the result type R is known only to the caller.
            call.setResult((R) new AppInviteInvitationResult() {
                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }

                @Override
                public Intent getInvitationIntent() {
                    return invitation;
                }
            });
            return call;
        }

        @Override
        public Looper getLooper() {
            return Looper.getMainLooper();
        }

        /**
         * The remaining members report a connected client and success, ignore callbacks and do
         * nothing else, so enqueue holds the only behaviour; clearDefaultAccountAndReconnect
         * returns null.
         */
        @Override public ConnectionResult blockingConnect() { return ConnectionResult.RESULT_SUCCESS; }
        @Override public ConnectionResult blockingConnect(long t, TimeUnit u) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { return null; }
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public void dump(String p, FileDescriptor f, PrintWriter w, String[] a) { }
        @Override public void reconnect() { }
        @Override public void registerConnectionCallbacks(ConnectionCallbacks c) { }
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener l) { }
        @Override public void stopAutoManage(FragmentActivity a) { }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks c) { }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener l) { }
        @Override public boolean hasConnectedApi(Api<?> api) { return true; }
        @Override public boolean isConnected() { return true; }
        @Override public boolean isConnecting() { return false; }
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks c) { return false; }
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener l) { return false; }
    }

    /** The app on the device with the given ANDROID_ID opens after installing from the invitation. */
    static void openedFromInvitation(Activity activity, String deviceId, String invitationId, String deepLink) throws Exception {
        // The given id is the device's ANDROID_ID only while checkAppInvite runs. The finally
        // block puts AppHarness.DEVICE_ID back even if the check throws, so later steps act as the
        // harness device.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        try {
            MassiveInviteManager.getInstance(activity).checkAppInvite(activity, new InvitationClient(invitationId, deepLink));
            AppHarness.settle();
        } finally {
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, AppHarness.DEVICE_ID);
        }
    }

    static String installedDevice(String inviteId) {
        // Returns the device recorded on the invite with this id, or null when the backend holds
        // no invite with that id.
        for (Store.InviteView invite : LocalBackend.start().state().invites) {
            if (invite.inviteId().equals(inviteId)) {
                return invite.installedDevice();
            }
        }
        return null;
    }

    @Test
    public void inviteChallengeFromCardToInstalls() throws Exception {
        // A session count of 1 is already enough for the challenge card to appear in the feed.
        SharedPreference.writeInteger("session_count", 1);
        MainActivity home = AppHarness.launchHome();
        RecyclerView list = SettingsJobsTest.feedList(home);
        AppHarness.waitFor(() -> AppHarness.texts(list).contains("Invite three friends within a week and read without ads."));

        // The card is taken to be the list's first child. Its action opens the promoter dialog
        // tagged invite_promoter.
        list.getChildAt(0).findViewById(R.id.action).performClick();
        AppHarness.settle();
        Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("invite_promoter")).getDialog();
        assertTrue(AppHarness.texts(dialog.getWindow().getDecorView())
                .contains("Get 3 friends to install ElnoVik within 7 days and use it without ads"));
        dialog.findViewById(R.id.action).performClick();
        // The invite screen is only recorded, not run. Its deep link carries this device's id, so
        // an install can be traced back to it.
        ShadowActivity.IntentForResult inviteScreen = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MassiveInviteManager.REQUEST_INVITE, inviteScreen.requestCode);
        String deepLink = String.valueOf(inviteScreen.intent.getExtras().get("com.google.android.gms.appinvite.DEEP_LINK_URL"));
        assertEquals("https://www.invite-host.example/invite/en?deviceId=" + AppHarness.DEVICE_ID, deepLink);
        // Returning two invitation ids as the invite screen's result makes the app register both,
        // so the backend ends up with two invites.
        shadowOf(home).receiveResult(inviteScreen.intent, Activity.RESULT_OK, new Intent()
                .putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[]{"inv-1", "inv-2"}));
        AppHarness.waitFor(() -> LocalBackend.start().state().invites.size() == 2);

        // A second device opening the app from inv-1 reports the install, and the backend records
        // that device on inv-1.
        openedFromInvitation(home, "f00d00000000beef", "inv-1", deepLink);
        AppHarness.waitFor(() -> "f00d00000000beef".equals(installedDevice("inv-1")));
        RecyclerView next = SettingsJobsTest.feedList(AppHarness.launchHome());
        // With 3 installs required and 1 obtained, the fresh home screen shows 1 installed and 2
        // to go.
        AppHarness.waitFor(() -> AppHarness.texts(next).contains("1 friends installed, 2 to go"));
    }

    @Test
    public void growCardAppearsAfterEnoughSessionsAndStaysGoneOnceUsed() {
        // The rate-us card is marked engaged, which the +1 card needs. session_count starts two
        // short of GROW_ITEM_FREQUENCY, so the first launch shows no +1 button and the next launch
        // does.
        SharedPreference.writeBoolean(new RateUsItem().engKey(), true);
        SharedPreference.writeInteger("session_count", GrowManager.GROW_ITEM_FREQUENCY - 2);
        MainActivity home = AppHarness.launchHome();
        assertNull(plusOne(SettingsJobsTest.feedList(home)));

        home = AppHarness.launchHome();
        RecyclerView list = SettingsJobsTest.feedList(home);
        PlusOneButton button = plusOne(list);
        // Clicking +1 starts the +1 activity for result. After settling, the card is gone both
        // from this list and from a fresh launch.
        button.performClick();
        assertEquals(GPlusItem.PLUS_ONE_REQUEST_CODE, shadowOf(home).getNextStartedActivityForResult().requestCode);
        AppHarness.settle();
        assertNull(plusOne(list));
        assertNull(plusOne(SettingsJobsTest.feedList(AppHarness.launchHome())));
    }

    @Test
    public void moreAppsMenuListsTheSisterAppsAndOpensTheStorePage() {
        MainActivity home = AppHarness.launchHome();
        // The more-apps item can become visible after the menu is built, so waitFor polls until it
        // is.
        AppHarness.waitFor(() -> AppHarness.menuItem(home, R.id.action_more_apps).isVisible());
        MenuItem moreApps = AppHarness.menuItem(home, R.id.action_more_apps);
        // The sub menu holds two apps. The first app's icon URL comes from CrossPromoManager's
        // record, looked up by title.
        assertEquals("Elnovik Sports", moreApps.getSubMenu().getItem(0).getTitle().toString());
        assertEquals(2, moreApps.getSubMenu().size());
        assertEquals("https://play.google.com/icon/com.elnovik.sports.png",
                CrossPromoManager.getInstance(home).getAppWithTitle("Elnovik Sports").iconURL);

        // Tapping the second app fires an ACTION_VIEW intent whose data is that app's store
        // details page.
        AppHarness.tapMenu(home, moreApps.getSubMenu().getItem(1));
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.elnovik.markets", store.getDataString());
    }
}
