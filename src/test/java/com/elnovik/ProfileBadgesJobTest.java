/*
 * Runs the badge-push journey end to end. With Dana signed in and the UI hidden, an FCM data
 * message for a level-1 commenter badge goes to FCMMessagingService on its own thread, and the
 * resulting notification's content intent is launched. The test checks the won-badge screen's text
 * and image, then follows its action into CreateUserProfileActivity and through the tutorial. On
 * the profile it checks reputation, badge count, badge names and reading progress, and ends by
 * detaching and reattaching the BadgesFragment so its view is rebuilt.
 */
package com.elnovik;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.elnovik.grow.userprofile.BadgesFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.elnovik.ProfileSteps.count;
import static com.elnovik.ProfileSteps.shows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileBadgesJobTest {

    /** FCM delivers a badge push while the app is in the background; the user taps it. */
    @Test
    public void badgePushOpensTheWonBadgeScreenThenTheBadgesOnTheProfile() {
        ProfileSteps.device();
        AppHarness.launchHome();
        ProfileSteps.signInDana();
        Context app = RuntimeEnvironment.getApplication();
        // TRIM_MEMORY_UI_HIDDEN tells the app its UI has gone to the background before the push
        // arrives.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Bundle push = new Bundle();
        push.putString("collapse_key", "badge_obtained");
        push.putString("user_badge_type", "commenter");
        push.putString("user_badge_level", "1");
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        // FCM calls onMessageReceived on a worker thread, so the test does the same. Waiting for
        // the thread to end makes sure the notification is posted before it is read.
        Thread fcm = new Thread(() -> service.onMessageReceived(new RemoteMessage(push)));
        fcm.start();
        AppHarness.waitFor(() -> !fcm.isAlive());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // When a PendingIntent holds several intents, the last one is the activity started on top
        // and the earlier ones sit beneath it, so the last is launched.
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();

        WonBadgeActivity won = (WonBadgeActivity) AppHarness.launch(tap[tap.length - 1]);
        assertTrue(shows(app.getString(R.string.congratulations)));
        assertTrue(shows("Debater Bronze"));
        assertTrue(shows(app.getString(R.string.badge_win_commenter_bronze)));
        ImageView badge = won.findViewById(R.id.badge_image);
        // The badge image arrives after the screen is shown, so the test waits for a drawable
        // instead of checking at once.
        AppHarness.waitFor(() -> badge.getDrawable() != null);

        AppHarness.tap(won.findViewById(R.id.action));
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof CreateUserProfileActivity);
        ProfileSteps.throughTheTutorial();
        // The reputation line appears only once the profile has loaded after the tutorial, so the
        // checks below wait on it.
        AppHarness.waitFor(() -> shows(count(ProfileSteps.user(ProfileSteps.DANA).points(), R.string.reputation)));
        // Badges: commenter bronze (from the stand-in's upvotes), reader silver (260 reading points), no tagger yet.
        assertTrue(shows(count(2, R.string.badges)));
        assertTrue(shows("World News Scholar Silver"));
        assertTrue(shows("Debater Bronze"));
        assertTrue(shows(count(260, R.string.reading_articles)));
        // Reader silver is owned from 200 points and gold starts at 500.
        assertTrue(shows(app.getString(R.string.next_update_in, 500 - 260)));

        // A pager page out of reach is detached; on return its view is rebuilt with no saved state.
        FragmentManager fragments = ((FragmentActivity) AppHarness.foreground()).getSupportFragmentManager();
        Fragment badges = fragments.getFragments().stream().filter(f -> f instanceof BadgesFragment).findFirst().get();
        // commitNow runs each transaction at once, so the detach tears down the view and the
        // attach builds it again before the next assertion.
        fragments.beginTransaction().detach(badges).commitNow();
        fragments.beginTransaction().attach(badges).commitNow();
        assertTrue(shows("World News Scholar Silver"));
    }
}
