/*
 * Each test starts the home screen through AppHarness and then drives one push-related path.
 * deliver() builds the bundle a message carries, runs FCMMessagingService.onMessageReceived on its
 * own thread and returns the first posted notification. open() launches the top intent of that
 * notification's content stack and waits for a given text. Sign-in and locale state outlive a
 * test, so the tests that change them undo it at their end. The widget test plays the launcher's
 * part against AppWidgetManager, AlarmManager and the list's RemoteViews factory.
 */
package com.elnovik;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.elnovik.locale.LocaleManager;
import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.widget.AppWidgetConfigurationActivity;
import com.elnovik.widget.WidgetProvider;
import com.elnovik.widget.WidgetService;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import elnovik.backend.LocalBackend;
import elnovik.backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push notifications, push registration, read-later from a notification and the home-screen
 * widget, each from the app's start against the backend stand-in. FCM is the host here: the test
 * hands FCMMessagingService what FCM would (a token, or a message built from the received bundle).
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    static final String FISHING = "Coastal nations agree on shared fishing limits after all-night talks";
    static final String RIVER = "The new river path is open";

    @Before
    public void device() throws Exception {
        // A device has an ANDROID_ID, the anonymous login's secret, and an app to share with.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "push-device-1");
        ComponentName share = new ComponentName("org.messenger.example", "org.messenger.example.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        // The share activity needs both the package entry and the ACTION_SEND filter with the
        // text/plain type before the package manager can resolve it for a plain-text send.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static FCMMessagingService service() {
        // Robolectric.setupService creates a new service instance and runs its onCreate on each
        // call, so each delivery and the token test get their own instance.
        return Robolectric.setupService(FCMMessagingService.class);
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Delivers a data message as FCM does: a RemoteMessage of the received bundle, on a worker
     * thread. Returns the notification it posted, or null.
     */
    static Notification deliver(String collapseKey, String... data) {
        // Clearing all notifications first leaves only what this delivery posts, so get(0) below
        // is its notification and an empty list means it posted none.
        notifications().cancelAll();
        Bundle bundle = new Bundle();
        bundle.putString("from", "8456123789");
        // A new message id on each call, taken from System.nanoTime, keeps successive deliveries
        // distinct.
        bundle.putString("google.message_id", "0:" + System.nanoTime());
        if (collapseKey != null) {
            bundle.putString("collapse_key", collapseKey);
        }
        // data is read as key, value pairs: ("item_id", "50001", "tag", "Interesting") puts two
        // entries in the bundle, while an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        FCMMessagingService service = service();
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
        worker.start();
        // Waiting for the worker to end means everything the service posted is in place before the
        // notifications are read.
        AppHarness.waitFor(() -> !worker.isAlive());
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    /** The intents a tap on the notification starts, bottom of the stack first. */
    static Intent[] stack(Notification notification) {
        // getSavedIntents gives the intents the PendingIntent was built from; open() launches the
        // last one, and the article check reads index 0 as the root.
        return shadowOf(notification.contentIntent).getSavedIntents();
    }

    /** What the Facebook SDK holds after its own login, then the app's server login. */
    static void signIn(String id, String name, String token) {
        AccessToken.setCurrentAccessToken(new AccessToken(token, "app", id, Collections.singleton("public_profile"), null, null,
                null, new Date(System.currentTimeMillis() + 3600_000L), new Date(), null));
        Profile.setCurrentProfile(new Profile(id, name, null, null, name, null));
        SharedPreference.writeString("facebookAccessToken", token);
        CommentsManager.getInstance(app()).login(SocialManager.getInstance().getFacebookSocial());
        // The wait returns only once CommentsManager reports a server login, so the steps after it
        // run as a signed-in user.
        AppHarness.waitFor(CommentsManager::isLoggedIn);
    }

    /** Opens the notification's target screen and waits for the text on it. */
    static Activity open(Notification notification, Class<? extends Activity> screen, String text) {
        Intent[] intents = stack(notification);
        // Only the top intent is launched, so the screens beneath it in the stack are not started
        // here.
        Activity opened = AppHarness.launch(intents[intents.length - 1]);
        assertEquals(screen, opened.getClass());
        // A timed-out wait is rethrown with the screen class and every text on screen, which shows
        // which push kind failed and what it displayed instead.
        try {
            AppHarness.waitFor(() -> AppHarness.screenTexts().stream().anyMatch(t -> t.contains(text)));
        } catch (AssertionError e) {
            throw new AssertionError(screen.getSimpleName() + " shows no \"" + text + "\": " + AppHarness.screenTexts());
        }
        return opened;
    }

    @Test
    public void eachKindOfPushPostsANotificationThatOpensItsScreen() {
        AppHarness.launchHome();
        signIn("100001", "Dana Keller", "fb-token-dana");

        Notification article = deliver(null, "alert", "Fishing limits agreed", "item_id", "50001",
                "imageURL", "summit_640_360.jpg", "uri", "http://www.harbor-herald.example/fishing");
        assertEquals("channel_main", article.getChannelId());
        assertNotNull(article.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(2, article.actions.length);
        // Index 0 is the bottom of the stack, so going back from the article leads to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), stack(article)[0].getComponent().getClassName());
        open(article, ItemViewActivity.class, FISHING);

        // From here each call delivers one push kind and opens its target; deliver's first
        // argument is the collapse key, null for the alert-style pushes and the kind's name for
        // the rest.
        open(deliver(null, "comments_alert", "Agreed, though the caps will hurt the smaller boats.", "author", "Omer Lavi",
                "item_id", "50001", "comment_id", "2", "in_reply_to", "1"), ItemViewActivity.class, "Agreed, though the caps");
        open(deliver(null, "comment_voted_alert", "Walked the whole new path", "item_id", "7001", "comment_type", "post",
                "upvotes", "3"), SoapboxItemActivity.class, RIVER);
        open(deliver(null, "item_tagged_alert", "Your tag was voted up", "item_id", "50004", "tag", "Interesting"),
                ItemViewActivity.class, "Chip maker opens its first factory");
        // A won badge is a notification only while the app is in the background.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Because of the trim call above, this badge push arrives while the app counts as in the
        // background, and it opens WonBadgeActivity with the congratulations text.
        open(deliver("badge_obtained", "user_badge_type", "editor", "user_badge_level", "1"), WonBadgeActivity.class,
                app().getString(R.string.congratulations));
        // The install push's stack holds a single intent, so a tap opens MainActivity directly;
        // "fishing limits" matches inside the FISHING headline on the home feed.
        Notification installed = deliver("invitee_has_installed", "installs_obtained", "2");
        assertEquals(1, stack(installed).length);
        open(installed, MainActivity.class, "fishing limits");
        open(deliver("won_invite_challenge", "installs_obtained", "3"), MainActivity.class, "fishing limits");
        open(deliver("post_vote", "post_vote", RIVER, "post_id", "7001", "upvotes", "3"), SoapboxItemActivity.class, RIVER);
        open(deliver("poll_vote", "poll_vote", "How do you get to work?", "poll_id", "7003", "total_votes", "3"),
                SoapboxItemActivity.class, "How do you get to work?");
        open(deliver("poll_closed", "poll_closed", "Should the museum stay open late on Fridays?", "poll_id", "7004"),
                SoapboxItemActivity.class, "Should the museum stay open late");
        open(deliver("post_commented", "post_commented", "[TIP] Save articles for the train", "post_id", "7002",
                "comment_count", "1"), SoapboxItemActivity.class, "Save articles for the train");
        open(deliver("user_followed_me", "networkName", "Twitter", "userName", "2002", "displayName", "Omer Lavi"),
                FollowersFollowingActivity.class, "Omer Lavi");
        open(deliver("followed_user_posted", "networkName", "Twitter", "userName", "2002", "displayName", "Omer Lavi",
                "comment_type", "post", "mailbox", "General", "item_id", "7001"), SoapboxItemActivity.class, RIVER);
        open(deliver("question_answered", "question_answered", "When does the common charger rule start?",
                "mailbox", "Omer Lavi", "question_id", "7005"), SoapboxQuestionActivity.class, "common charger rule");
        open(deliver("answer_selected", "answer_selected", "When does the common charger rule start?",
                "mailbox", "Omer Lavi", "question_id", "7005"), SoapboxQuestionActivity.class, "common charger rule");
        // The login state outlives a test: sign out for the others.
        CommentsManager.getInstance(app()).logout();
    }

    static List<String> tokens() {
        // Reads the device tokens the LocalBackend holds at the moment of the call; callers poll
        // it with waitFor because registration and deletion land later.
        List<String> tokens = new ArrayList<>();
        LocalBackend.start().state().deviceTokens.forEach(d -> tokens.add(d.token()));
        return tokens;
    }

    @Test
    public void newTokenRegistersAndALanguageChangeDeletesIt() {
        MainActivity home = AppHarness.launchHome();
        // Any identity will do, full or silent, as long as one exists before the token is handed
        // over; the owner check below compares against it.
        AppHarness.waitFor(() -> CommentsManager.isLoggedIn() || CommentsManager.isLoggedInSilently());
        // onNewToken is called directly on a service instance, the way a newly issued token
        // reaches the app.
        service().onNewToken("fcm-token-lang");
        AppHarness.waitFor(() -> tokens().contains("fcm-token-lang"));
        Store.DeviceView device = LocalBackend.start().state().deviceTokens.stream()
                .filter(d -> d.token().equals("fcm-token-lang")).findFirst().get();
        JsonObject identity = CommentsManager.getBaseJsonObject();
        // The owner is stored as networkName:userName of the current identity, for example
        // "Facebook:100001" for a Facebook user 100001, and the subsystem is the English edition's
        // code.
        assertEquals(identity.get("networkName").getAsString() + ":" + identity.get("userName").getAsString(), device.user());
        assertEquals("en", device.subsystem());

        // Settings, General tab, language: the user picks another edition and goes back.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SettingsFragmentActivity);
        Activity settings = AppHarness.foreground();
        ((TabLayout) settings.findViewById(R.id.tab_layout)).getTabAt(2).view.performClick();
        AppHarness.settle();
        settings.findViewById(R.id.change_lang).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ManageLocaleActivity);
        Activity picker = AppHarness.foreground();
        ((RadioGroup) picker.findViewById(R.id.radio_group)).getChildAt(1).performClick();
        // Deletion of the old token is awaited only after the picker is left with back.
        picker.onBackPressed();
        AppHarness.waitFor(() -> !tokens().contains("fcm-token-lang"));
        // The delete request is matched by the end of its path, which names en, the edition before
        // the change.
        assertTrue(LocalBackend.start().state().requests.stream()
                .anyMatch(r -> r.endsWith("/en/api7/en/delete_android_device_token.do")));
        // The locale manager outlives a test: back to the English edition for the others.
        LocaleManager.getInstance().setLocale("en", app());
    }

    @Test
    public void readLaterActionStoresTheItemInSavedItems() throws Exception {
        MainActivity home = AppHarness.launchHome();
        Notification notification = deliver(null, "alert", "A solar chip plant opens", "item_id", "50004",
                "imageURL", "chips_640_360.jpg", "uri", "http://www.daily-circuit.example/chips");
        // actions[1] is the second of the article's two actions; its title is compared with the
        // read-later string before its PendingIntent is sent.
        Notification.Action readLater = notification.actions[1];
        assertEquals(app().getString(R.string.action_read_later), readLater.title.toString());
        readLater.actionIntent.send();
        Intent started;
        // Other started services are skipped until the SaveReadLaterService intent comes up; if it
        // never does, getNextStartedService returns null and the getComponent call throws.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!new ComponentName(app(), SaveReadLaterService.class).equals(started.getComponent()));
        // Services started by the send are only recorded, so this one is built from the captured
        // intent and its create and startCommand are run by hand; the notification list emptying
        // afterwards is awaited.
        Robolectric.buildService(SaveReadLaterService.class, started).create().startCommand(0, 1);
        AppHarness.waitFor(() -> shadowOf(notifications()).getAllNotifications().isEmpty());

        home.findViewById(R.id.nav_read_later).performClick();
        // The read-later list shows the backend's title for item 50004, not the push's alert text,
        // so the row is matched by the start of that title.
        AppHarness.waitFor(() -> AppHarness.screenTexts().stream().anyMatch(t -> t.startsWith("Chip maker opens")));
    }

    @Test
    public void widgetListsTheHeadlinesAndOpensOne() throws Exception {
        AppHarness.launchHome();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        // createWidget registers a WidgetProvider instance with this layout and returns its id,
        // which the configuration, the list service and the view lookup below all use.
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
        // The launcher opens the configuration; the user picks the third interval (one hour).
        Activity configure = AppHarness.launch(new Intent(app(), AppWidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        configure.findViewById(R.id.freq_3).performClick();
        configure.findViewById(R.id.done).performClick();
        // RESULT_OK marks the configuration as accepted; the next alarm's interval of 3600000 ms
        // shows that the one-hour refresh was scheduled.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(TimeUnit.HOURS.toMillis(1), shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        // The launcher binds the list's service and asks it for the rows.
        Intent adapter = new Intent(app(), WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class).onGetViewFactory(adapter);
        rows.onCreate();
        // onDataSetChanged runs on its own thread, as a launcher's binder call would, and the rows
        // are read only after that thread ends.
        Thread binder = new Thread(rows::onDataSetChanged);
        binder.start();
        AppHarness.waitFor(() -> !binder.isAlive());
        assertTrue(rows.getCount() > 0);
        RemoteViews first = rows.getViewAt(0);
        first.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the launcher's list adapter does
        View row = first.apply(app(), new FrameLayout(app()));
        assertEquals(FISHING, ((TextView) row.findViewById(R.id.widget_item_title)).getText().toString());

        // A tap sends the row's fill-in through the list's template to the provider.
        View widget = shadowOf(widgets).getViewFor(id);
        PendingIntent template = (PendingIntent) widget.findViewById(R.id.widget_listview).getTag();
        // The row's fill-in response is kept under the framework's fillInIntent tag id; its launch
        // options supply the intent that is merged into the list's template PendingIntent on send.
        RemoteViews.RemoteResponse tap = (RemoteViews.RemoteResponse) row.getTag(com.android.internal.R.id.fillInIntent);
        template.send(app(), 0, tap.getLaunchOptions(row).first);
        // Requiring both the item screen and the first headline shows that the tap opened the row
        // it belongs to.
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ItemViewActivity
                && AppHarness.screenTexts().contains(FISHING));
        // The app's name on the widget opens the app.
        AppHarness.settle();
        widget.findViewById(R.id.app_name).performClick();
        // Idling the main looper runs the click's queued work before the next started activity is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(new ComponentName(app(), MainActivity.class),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }
}
