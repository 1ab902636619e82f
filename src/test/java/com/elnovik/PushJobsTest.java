package com.elnovik;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;

import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.utilities.SharedPreference;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.google.firebase.messaging.RemoteMessage;

import elnovik.backend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;
import java.util.List;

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
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static FCMMessagingService service() {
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
        notifications().cancelAll();
        Bundle bundle = new Bundle();
        bundle.putString("from", "8456123789");
        bundle.putString("google.message_id", "0:" + System.nanoTime());
        if (collapseKey != null) {
            bundle.putString("collapse_key", collapseKey);
        }
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        FCMMessagingService service = service();
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
        worker.start();
        AppHarness.waitFor(() -> !worker.isAlive());
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    /** The intents a tap on the notification starts, bottom of the stack first. */
    static Intent[] stack(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntents();
    }

    /** What the Facebook SDK holds after its own login, then the app's server login. */
    static void signIn(String id, String name, String token) {
        AccessToken.setCurrentAccessToken(new AccessToken(token, "app", id, Collections.singleton("public_profile"), null, null,
                null, new Date(System.currentTimeMillis() + 3600_000L), new Date(), null));
        Profile.setCurrentProfile(new Profile(id, name, null, null, name, null));
        SharedPreference.writeString("facebookAccessToken", token);
        CommentsManager.getInstance(app()).login(SocialManager.getInstance().getFacebookSocial());
        AppHarness.waitFor(CommentsManager::isLoggedIn);
    }

    /** Opens the notification's target screen and waits for the text on it. */
    static Activity open(Notification notification, Class<? extends Activity> screen, String text) {
        Intent[] intents = stack(notification);
        Activity opened = AppHarness.launch(intents[intents.length - 1]);
        assertEquals(screen, opened.getClass());
        AppHarness.waitFor(() -> AppHarness.screenTexts().stream().anyMatch(t -> t.contains(text)));
        return opened;
    }

    @Test
    public void eachKindOfPushPostsANotificationThatOpensItsScreen() {
        AppHarness.launchHome();
        signIn("100001", "Dana Keller", "fb-token-dana");
        // The user leaves the app; pushes arrive in the background.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

        Notification article = deliver(null, "alert", "Fishing limits agreed", "item_id", "50001",
                "imageURL", "summit_640_360.jpg", "uri", "http://www.harbor-herald.example/fishing");
        assertEquals("channel_main", article.getChannelId());
        assertNotNull(article.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(2, article.actions.length);
        assertEquals(MainActivity.class.getName(), stack(article)[0].getComponent().getClassName());
        open(article, ItemViewActivity.class, FISHING);

        open(deliver(null, "comments_alert", "Agreed, though the caps will hurt the smaller boats.", "author", "Omer Lavi",
                "item_id", "50001", "comment_id", "2", "in_reply_to", "1"), ItemViewActivity.class, "Two years before a review");
        open(deliver(null, "comment_voted_alert", "Walked the whole new path", "item_id", "7001", "comment_type", "post",
                "upvotes", "3"), SoapboxItemActivity.class, RIVER);
        open(deliver(null, "item_tagged_alert", "Your tag was voted up", "item_id", "50004", "tag", "Interesting"),
                ItemViewActivity.class, "Chip maker opens its first factory");
        open(deliver("badge_obtained", "user_badge_type", "editor", "user_badge_level", "1"), WonBadgeActivity.class,
                app().getString(R.string.congratulations));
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
    }
}
