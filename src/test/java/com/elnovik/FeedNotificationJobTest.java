/*
 * Delivers an FCM data message to the app's messaging service on a worker thread. The test then
 * replays the notification's saved activity stack the way Android opens it: the story at the top
 * first, then home beneath it. The story, a cluster not yet stored on a fresh install, must be
 * fetched as a single cluster with a timestamp parameter. Home's notifications tab then loads the
 * notification summary from the backend.
 */
package com.elnovik;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A news push, opened on a fresh install: its story (a cluster the device has not stored yet),
 * then, below it, the home screen and its notification summary.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedNotificationJobTest {

    @Test
    public void aNewsPushOpensItsStoryThenTheNotificationSummary() {
        // The backend is started before the service runs, so the message handling can reach it.
        LocalBackend.start();
        Context app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("alert", "What the fishing deal changes for small harbours");
        data.putString("item_id", "50002");
        data.putString("summary_id", "1001");
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        // The message is handled on a separate thread. Waiting until that thread ends means the
        // notification has been posted before it is read.
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        worker.start();
        AppHarness.waitFor(() -> !worker.isAlive());
        Notification push = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The content intent carries an activity stack. Index 0 opens home, and index 1 opens the
        // story with the cluster id as a long extra.
        Intent[] stack = shadowOf(push.contentIntent).getSavedIntents();
        assertEquals(1001L, stack[1].getLongExtra("summaryID", 0));

        // Android creates the top of the stack first; the story is fetched as a single cluster.
        ItemViewActivity story = (ItemViewActivity) AppHarness.launch(stack[1]);
        AppHarness.waitFor(() -> AppHarness.screenTexts().contains("Fishing deal: what changes for small harbours"));
        // The request must contain both the cluster path and a t= parameter, whatever comes in
        // between.
        assertTrue(LocalBackend.start().state().requests.stream().anyMatch(r -> r.contains("get_cluster_global/50002.json?") && r.contains("&t=")));

        story.onBackPressed();
        // Home is launched only after the story is closed, matching a back press from the top of
        // the stack.
        MainActivity home = (MainActivity) AppHarness.launch(stack[0]);
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_notifications);
        // The summary lists the cup story but not the solar factory story.
        AppHarness.waitFor(() -> AppHarness.screenTexts().contains("Late header sends the underdogs into the cup final"));
        assertFalse(AppHarness.screenTexts().contains("Chip maker opens its first factory powered entirely by solar energy"));
        assertTrue(LocalBackend.start().state().requests.stream().anyMatch(r -> r.contains("get_notifications_summary/0/10.json")));
    }
}
