/*
 * Exercises the rules behind push notifications and the home-screen widget through deliver, which
 * takes FCM's collapse key first, then key and value pairs, and yields the posted notification or
 * null. The tests cover four areas. The first is how a payload's keys pick a notification kind and
 * which payloads post nothing. The second is how the notification and reply switches and the app's
 * foreground state gate posting. The third is saving an item the app has not stored from a
 * notification action. The fourth is the widget's My Topics mode, from the mode button to a tapped
 * row.
 */
package com.elnovik;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.widget.WidgetProvider;
import com.elnovik.widget.WidgetService;

import elnovik.backend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static com.elnovik.PushJobsTest.app;
import static com.elnovik.PushJobsTest.deliver;
import static com.elnovik.PushJobsTest.stack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the push and widget jobs rest on: which kind a payload is, what each handler refuses,
 * the settings and foreground gates, read-later of an item the app has not stored, widget modes.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    @Before
    public void device() throws Exception {
        // Reuses PushJobsTest's device setup so each test here starts from the same device state.
        new PushJobsTest().device();
    }

    /**
     * A stack of activity intents opens with its last intent on top, so that intent's class is the
     * screen the notification shows.
     */
    static String target(Notification notification) {
        Intent[] intents = stack(notification);
        return intents[intents.length - 1].getComponent().getClassName();
    }

    /**
     * toString throws when the notification has no text, so a missing text fails the test instead
     * of comparing as null.
     */
    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void theKindIsChosenByTheKeysInOrderAndBadPayloadsPostNothing() {
        AppHarness.launchHome();
        // An article alert wins over every other key, and the alert keys over FCM's collapse key.
        assertEquals("Breaking", text(deliver(null, "alert", "Breaking", "comments_alert", "Hi", "author", "Omer Lavi", "item_id", "50001")));
        // A reply alert with a post_vote collapse key and complete post fields still opens the
        // item screen, so the alert key decides the kind.
        Notification reply = deliver("post_vote", "comments_alert", "Hi", "author", "Omer Lavi", "item_id", "50001",
                "post_vote", PushJobsTest.RIVER, "post_id", "7001");
        assertEquals(ItemViewActivity.class.getName(), target(reply));
        // Only the collapse key tells a selected answer from an answered question.
        Notification selected = deliver("answer_selected", "answer_selected", "Charger", "question_answered", "Charger",
                "mailbox", "Omer Lavi", "question_id", "7005");
        // Both answer keys are present, so only the notification_type extra on the stack's second
        // intent shows that answer_selected was chosen.
        assertEquals(FCMMessagingService.TYPE_ANSWER_SELECTED, stack(selected)[1].getIntExtra("notification_type", 0));

        // Each payload below posts nothing: one has no key the app knows, one reports zero
        // installs, one is a post vote without post_id, one is a poll vote whose poll_id is not a
        // number, and one is a followed user's post of this shape.
        assertNull(deliver(null, "title", "No key the app knows"));
        assertNull(deliver("invitee_has_installed", "installs_obtained", "0"));
        assertNull(deliver("post_vote", "post_vote", PushJobsTest.RIVER));
        assertNull(deliver("poll_vote", "poll_vote", "How do you get to work?", "poll_id", "seven"));
        assertNull(deliver("followed_user_posted", "networkName", "Twitter", "userName", "2002", "displayName", "Omer Lavi",
                "comment_type", "video", "mailbox", "General", "item_id", "7001"));
        // The device's anonymous login is no sign-in.
        assertNull(deliver("user_followed_me", "networkName", "Twitter", "userName", "2002", "displayName", "Omer Lavi"));
        // A trim at TRIM_MEMORY_UI_HIDDEN tells the app its screens are hidden, and with the app
        // in the background a won badge still posts nothing.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNull(deliver("badge_obtained", "user_badge_type", "editor", "user_badge_level", "4"));
    }

    @Test
    public void notificationSettingsAndTheForegroundGateThePushes() {
        AppHarness.launchHome();
        // With notifications switched off, article and tagged-item alerts post nothing while
        // replies still do.
        SharedPreference.writeBoolean("notificationsEnabled", false);
        assertNull(deliver(null, "alert", "Breaking", "item_id", "50001"));
        assertNull(deliver(null, "item_tagged_alert", "Tagged", "item_id", "50001"));
        // Replies have a switch of their own.
        assertNotNull(deliver(null, "comments_alert", "Hi", "author", "Omer Lavi", "item_id", "50001"));
        SharedPreference.writeBoolean("comments_reply_not", false);
        assertNull(deliver(null, "comments_alert", "Hi", "author", "Omer Lavi", "item_id", "50001"));

        SharedPreference.writeBoolean("notificationsEnabled", true);
        // With vibration switched off, the DEFAULT_VIBRATE bit in the notification's defaults must
        // be clear.
        SharedPreference.writeBoolean("notificationsVibrateEnabled", false);
        Notification plain = deliver(null, "alert", "Breaking", "item_id", "50001");
        assertEquals(0, plain.defaults & Notification.DEFAULT_VIBRATE);
        assertNull("no picture, no share or read-later", plain.actions);

        // In the foreground a won badge opens its screen over the open one instead.
        assertNull(deliver("badge_obtained", "user_badge_type", "editor", "user_badge_level", "2"));
        // The badge screen starts asynchronously, so waitFor polls until it is the foreground
        // activity. Its badgeLevel extra carries the payload's level 2.
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof WonBadgeActivity);
        assertEquals(2, AppHarness.foreground().getIntent().getIntExtra("badgeLevel", 0));
        // In the background a dusty badge is a notification; signed out, it opens the home screen.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Notification dusty = deliver("badge_got_dusty", "user_badge_type", "editor", "user_badge_level", "2");
        assertEquals(app().getString(R.string.notification_badge_dusty_title), dusty.extras.getString(Notification.EXTRA_TITLE));
        // A one-intent stack means no parent screen sits beneath the home screen.
        assertEquals(1, stack(dusty).length);
        assertEquals(MainActivity.class.getName(), target(dusty));
    }

    @Test
    public void readLaterKeepsAnItemTheAppHasNotStoredFromTheNotification() throws Exception {
        AppHarness.launchHome();
        // With an imageURL the alert carries actions, and actions[1] is read-later. Item 99001 was
        // never stored, so everything saved must come from the payload.
        Notification notification = deliver(null, "alert", "Comet visible tonight", "item_id", "99001",
                "imageURL", "comet_480_320.jpg", "uri", "http://www.skywatch.example/comet");
        // Under Robolectric, send() only records the service start. The loop therefore drains
        // started services until it reaches SaveReadLaterService.
        notification.actions[1].actionIntent.send();
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!new ComponentName(app(), SaveReadLaterService.class).equals(started.getComponent()));
        // The service is built with the recorded intent and its start command is called by hand.
        // waitFor then polls the read-later ids until 99001 appears.
        Robolectric.buildService(SaveReadLaterService.class, started).create().startCommand(0, 1);
        AppHarness.waitFor(() -> ItemMetaDataDbAdapter.getInstance(app()).getReadLaterItemsIds().contains(99001L));

        // The saved title and uri come straight from the notification's payload, and saving also
        // removes every posted notification.
        RelatedItems saved = RelatedItemDBAdapter.getInstance(app()).getRelatedItemsWithServerId(99001);
        assertEquals("Comet visible tonight", saved.getTitle());
        assertEquals("http://www.skywatch.example/comet", saved.getUri());
        assertTrue(shadowOf(PushJobsTest.notifications()).getAllNotifications().isEmpty());
    }

    /**
     * Refreshes a widget factory and returns the title of each row in order.
     */
    static List<String> titles(RemoteViewsService.RemoteViewsFactory rows) {
        // onDataSetChanged runs on a thread of its own, as the platform calls it off the main
        // thread. waitFor polls until that thread ends, so getCount reads the refreshed data.
        Thread binder = new Thread(rows::onDataSetChanged);
        binder.start();
        AppHarness.waitFor(() -> !binder.isAlive());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each RemoteViews row is inflated into a throwaway FrameLayout so its title text can
            // be read.
            RemoteViews row = rows.getViewAt(i);
            titles.add(((TextView) row.apply(app(), new FrameLayout(app())).findViewById(R.id.widget_item_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void myTopicsModeListsFollowedTopicsAndReturnsToMyTopics() throws Exception {
        AppHarness.launchHome();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        // createWidget inflates widget_layout for WidgetProvider. Clicking the mode button sends
        // its intent, and idling the main looper lets the provider handle it before widget_mode is
        // read.
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
        View widget = shadowOf(widgets).getViewFor(id);
        widget.findViewById(R.id.mode_my_topics).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(WidgetProvider.MODE_MY_TOPICS, SharedPreference.readInteger("widget_mode", 0));

        // The factory is bound to this widget's id, as the launcher would ask for it.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent(app(), WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertTrue("nothing followed, nothing listed", titles(rows).isEmpty());
        // Following Sports makes the next refresh ask the backend for news on that topic and list
        // its headline.
        TopicDBAdapter.getInstance(app()).updateOrCreate("Sports", true, 0);
        List<String> titles = titles(rows);
        assertTrue(titles.toString(), titles.contains("Late header sends the underdogs into the cup final"));
        assertTrue(LocalBackend.start().state().requests.stream().anyMatch(r -> r.contains("get_my_news_global") && r.contains("Sports")));

        // A tap opens the item over the home screen's My Topics tab.
        RemoteViews first = rows.getViewAt(0);
        first.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the launcher's list adapter does
        View row = first.apply(app(), new FrameLayout(app()));
        // The row's fill-in response is kept in the view tag under the platform's fillInIntent id.
        // Its launch options supply the fill-in intent that is merged into the list's
        // pending-intent template.
        RemoteViews.RemoteResponse tap = (RemoteViews.RemoteResponse) row.getTag(com.android.internal.R.id.fillInIntent);
        // Draining activities started earlier lets the loop after the tap see only what the tap
        // starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // earlier starts, already followed
        }
        ((PendingIntent) widget.findViewById(R.id.widget_listview).getTag()).send(app(), 0, tap.getLaunchOptions(row).first);
        // Idling the main looper runs the tap's delivery before the started activities are read.
        ShadowLooper.idleMainLooper();
        List<String> started = new ArrayList<>();
        Intent parent = null;
        // The tap must start exactly two activities: the item screen and MainActivity beneath it.
        // The MainActivity intent is kept as parent.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent().getShortClassName());
            parent = next.getComponent().getClassName().equals(MainActivity.class.getName()) ? next : parent;
        }
        assertEquals(2, started.size());
        assertTrue(started.toString(), started.contains(".ItemViewActivity"));
        // Launching that parent intent must land on the My Topics tab, checked against its title
        // string.
        MainActivity home = (MainActivity) AppHarness.launch(parent);
        AppHarness.settle();
        assertEquals(home.getString(R.string.my_topics), home.getSelectedTab());
    }
}
