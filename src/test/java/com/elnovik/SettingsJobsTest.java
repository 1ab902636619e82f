/*
 * Robolectric tests that drive the app's settings, edition switch, feedback mail and rate-us card
 * through real screens. AppHarness launches screens, waits and settles, and LocalBackend records
 * the requests the app sends. The helpers navigate as a user would: openSettings goes through the
 * overflow menu, selectTab taps a tab, and clickableInFeed scrolls the All News list to a story.
 * selectTab and installMailApp are also used by SettingsRulesTest. testSettings: the menu click
 * only starts the settings screen, so the helper waits until it is in front, then settles so its
 * tabs and pager are laid out before the caller reads them.
 */
package com.elnovik;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.elnovik.fragments.SummaryViewFragment;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.RateUsItem;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.delegators.GrowItemDelegate;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** Opens Settings from the home screen's overflow menu. */
    static Activity openSettings(MainActivity home) {
        // clickMenuItem dispatches the menu selection straight to the activity, skipping the
        // overflow popup.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        // The screen starts asynchronously, so the foreground check is polled; returning before it
        // holds would hand back the home screen.
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SettingsFragmentActivity);
        AppHarness.settle();
        return AppHarness.foreground();
    }

    /**
     * The index counts tabs left to right as they are laid out, so under right-to-left the same
     * index names a different page. Clicking the tab's view goes through TabLayout's own tap
     * handling, and settle lets the pager swap pages.
     */
    static void selectTab(Activity settings, int index) {
        ((TabLayout) settings.findViewById(R.id.tab_layout)).getTabAt(index).view.performClick();
        AppHarness.settle();
    }

    /** The view showing the text, or the nearest ancestor that takes clicks. */
    static View clickableWith(View root, String text) {
        // Returns null if no view contains the text, or if no ancestor has a click listener; rows
        // often put the listener on a container, not on the TextView.
        View view = find(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    static RecyclerView feedList(MainActivity home) {
        // The All News fragment is found by the tag its localized title string gives it; getView
        // is only non-null once the fragment has been created.
        SummaryViewFragment feed = (SummaryViewFragment) home.getSupportFragmentManager()
                .findFragmentByTag(home.getString(R.string.all_news));
        return feed.getView().findViewById(R.id.recycler_view);
    }

    /** Scrolls the All News list until a story with the text is shown; returns its clickable view. */
    static View clickableInFeed(MainActivity home, String text) {
        RecyclerView list = feedList(home);
        // Without this wait the loop below would see zero items and stop before scrolling at all.
        AppHarness.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // find only sees rows that RecyclerView has bound, so the list is scrolled one position at
        // a time until the text appears or the positions run out. For example, a story at position
        // 12 first shows once the scroll nears 12, and the loop stops there.
        for (int position = 0; find(list, text) == null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            AppHarness.settle();
        }
        return clickableWith(list, text);
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case; the
        // first match in traversal order wins.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Delivers one fake FCM push and returns how many notifications are posted in total. The count
     * is cumulative within a test, so 0 followed by 1 means the first push was suppressed and the
     * second was shown.
     */
    private static int newsPushShown() {
        Context app = AppHarness.foreground().getApplicationContext();
        // The push carries the alert text and the id of the news item it points to.
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage.Builder("sender")
                .addData("alert", "Budget passed").addData("item_id", "50011").build());
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void settingsTabsChangeWhatTheAppDoes() {
        MainActivity home = AppHarness.launchHome();
        Activity settings = openSettings(home);
        TabLayout tabs = settings.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // Default left-to-right order; SettingsRulesTest checks the mirrored order.
        assertEquals(Arrays.asList("Social", "Notifications", "General"), titles);

        // Tab 1 is Notifications. The first click turns pushes off and the second turns them back
        // on, each checked by one delivered push.
        selectTab(settings, 1);
        settings.findViewById(R.id.toggleSwitchPushNotification).performClick();
        assertEquals(0, newsPushShown());
        settings.findViewById(R.id.toggleSwitchPushNotification).performClick();
        assertEquals(1, newsPushShown());

        // Tab 2 is General. With skip-to-site on, tapping a story opens its site in
        // WebViewActivity, and the article address travels in the "uri" extra.
        selectTab(settings, 2);
        settings.findViewById(R.id.toggleSwitchSkipToSite).performClick();
        settings.onBackPressed();
        clickableInFeed(home, "Chip maker").performClick();
        // getNextStartedActivity takes the next intent that home started, here the story tap.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://dailycircuit.example/article/50004", opened.getStringExtra("uri"));
    }

    private static List<String> requests() {
        // Each request is recorded as "METHOD url", which is what the assertions below compare
        // against.
        return LocalBackend.start().state().requests;
    }

    @Test
    public void switchingTheEditionSwitchesHostsAndFeed() {
        MainActivity home = AppHarness.launchHome();
        // Registers a device token and waits until the backend holds it, so the later check that
        // it was deleted means something.
        Robolectric.setupService(FCMMessagingService.class).onNewToken("token-1");
        AppHarness.waitFor(() -> !LocalBackend.start().state().deviceTokens.isEmpty());
        Activity settings = openSettings(home);
        selectTab(settings, 2);
        settings.findViewById(R.id.change_lang).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ManageLocaleActivity);
        Activity picker = AppHarness.foreground();
        find(picker.getWindow().getDecorView(), "Deutsch").performClick();
        // Only requests sent after the edition is picked are checked; that is where the switch
        // happens.
        int before = requests().size();
        picker.onBackPressed();
        settings.onBackPressed();
        // The German feed has a "Bundestag" story, which shows the feed was reloaded for the new
        // edition.
        assertTrue(clickableInFeed(home, "Bundestag") != null);

        assertEquals("de", SharedPreference.readString("current_locale", null));
        assertTrue(LocalBackend.start().state().deviceTokens.isEmpty());
        List<String> after = requests().subList(before, requests().size());
        // The token is deleted on the old edition's host and paths before anything else happens.
        // The next request fetches the German summary from the static host, and no request after
        // the delete still uses "/en/".
        assertEquals("DELETE http://content.elnovik.example/en/api7/en/delete_android_device_token.do", after.get(0));
        assertTrue(after.get(1).startsWith("GET http://static.elnovik.example/de/api6/de/get_mixed_summary_global/"));
        assertTrue(after.subList(1, after.size()).stream().noneMatch(r -> r.contains("/en/")));
        // A static URL follows the edition too, so code that reads it later gets the German host.
        assertEquals("https://content.elnovik.example/de/api/de/invite_friends.json", MassiveInviteManager.URL_INVITE_FRIENDS);
        // The locale is held by a singleton that outlives this test.
        LocaleManager.getInstance().setLocale("en", home);
    }

    /** The device has a mail app. */
    static void installMailApp() {
        // Registers an activity that answers ACTION_SENDTO with a mailto scheme. CATEGORY_DEFAULT
        // is required because startActivity resolves implicit intents only against filters that
        // carry it.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(mail, filter);
    }

    @Test
    public void feedbackMailCarriesCategoryVersionAndDevice() {
        installMailApp();
        MainActivity home = AppHarness.launchHome();
        // The feedback screen is reached through the home menu, as in the app.
        AppHarness.tapMenu(home, R.id.action_send_feedback);
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SendFeedbackActivity);
        Activity feedback = AppHarness.foreground();
        // The Problem category puts "Something is wrong - " in front of the typed text.
        feedback.findViewById(R.id.chkboxProblem).performClick();
        ((EditText) feedback.findViewById(R.id.edtFeedback)).setText("Videos stop halfway");
        feedback.findViewById(R.id.btnSend).performClick();
        // The started intent is a chooser, and the mail intent itself travels in its EXTRA_INTENT.
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject combines the app name, its version and the device id in parentheses.
        assertEquals("ElnoVik feedback, version 1.0 (" + AppHarness.DEVICE_ID + ")", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Something is wrong - Videos stop halfway", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateUsCardLeadsToFeedback() {
        // RateUsItem.canBeShown() is always false and GrowManager never offers the card, so the
        // feed never lists it: the card is bound here as the feed's delegate would bind it.
        MainActivity home = AppHarness.launchHome();
        RecyclerView list = feedList(home);
        // Built with home as context; list is passed as the parent so the card inflates with the
        // list's layout params.
        GrowItemDelegate delegate = new GrowItemDelegate(home);
        RateUsItem card = new RateUsItem();
        RateUsItem.ViewHolder holder = (RateUsItem.ViewHolder) delegate.onCreateViewHolder(list, card.getViewType(0));
        delegate.onBindViewHolder(card, 0, holder);
        assertEquals("Enjoying ElnoVik?", holder.title.getText().toString());
        // Collects "event_remove_gi" broadcasts; the feed uses them to drop a grow item.
        List<Intent> removals = new ArrayList<>();
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                removals.add(intent);
            }
        }, new IntentFilter("event_remove_gi"));

        // The left action answers "no", and the card switches to asking for improvements instead
        // of leaving.
        holder.leftAction.performClick();
        assertEquals("Would you tell us what to improve?", holder.title.getText().toString());
        // The right action then opens the feedback screen and records the engagement under the
        // card's key.
        holder.rightAction.performClick();
        assertEquals(SendFeedbackActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SharedPreference.readBoolean(card.engKey(), false));
        // LocalBroadcastManager delivers on the main looper, so settle has to run before the
        // removal can be read.
        AppHarness.settle();
        assertEquals(GrowItem.RATE_US, removals.get(0).getIntExtra("grow_item_type", 0));
    }
}
