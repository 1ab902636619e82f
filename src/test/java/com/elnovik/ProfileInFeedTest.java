/*
 * Checks how profile data reaches the news feed. After sign-in, a fresh home launch must show a
 * total-points in-feed card somewhere in the all-news list. It must also set the notifications tab
 * badge to the unread count UserProfileManager reports. A second test sends the local broadcast
 * the home screen sends with an engagements answer, carrying one reading-streak in-feed, and
 * checks that the streak card puts day 3 on today and leaves tomorrow disabled.
 */
package com.elnovik;

import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileInFeedTest {

    /** A signed-in user's next start: the engagements feed's in-feeds become cards in the news, the unread count a badge. */
    @Test
    public void signedInStartShowsInFeedCardsAndTheUnreadCount() {
        ProfileSteps.device();
        AppHarness.launchHome();
        ProfileSteps.signInDana();
        // The second launch is the signed-in user's next start, when the in-feeds and unread count
        // are loaded.
        MainActivity home = AppHarness.launchHome();

        RecyclerView feed = home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.all_news)).getView().findViewById(R.id.recycler_view);
        // The pattern groups thousands, so 12345 points becomes "12,345", matching the number on
        // the card.
        String points = new DecimalFormat("#,###").format(ProfileSteps.user(ProfileSteps.DANA).points());
        String card = points + "\n" + home.getString(R.string.infeed_total_points_desc);
        boolean found = false;
        for (int i = 0; i < feed.getAdapter().getItemCount() && !found; i++) {
            // A RecyclerView binds only rows near the visible range, so each position is scrolled
            // to and settled before its texts are read.
            feed.scrollToPosition(i);
            AppHarness.settle();
            found = AppHarness.texts(feed).contains(card);
        }
        assertTrue(found);

        BottomNavigationView navigation = home.findViewById(R.id.bottom_navigation);
        // unread() asks UserProfileManager for the count, so the badge must match the manager's
        // own figure.
        assertEquals(ProfileNotificationsJobTest.unread(), navigation.getBadge(R.id.nav_notifications).getNumber());
    }

    /** A three-day reading streak's card numbers its days 1 to 3, the run ending on today. */
    @Test
    public void readingStreakCardEndsTheRunOnToday() {
        MainActivity home = AppHarness.launchHome();
        InFeed streak = new InFeed(InFeed.TYPE_READING_IN_PROGRESS);
        streak.details.daysSoFar = 3;
        // What the home screen hands the feeds when the engagements answer brings this in-feed.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("EVENT_UP_DATA").putExtra("bundle_up", new UserProfile())
                .putParcelableArrayListExtra("bundle_infeeds", new ArrayList<>(Collections.singletonList(streak))));
        RecyclerView feed = home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.all_news)).getView().findViewById(R.id.recycler_view);
        // Scrolling stops once a streak card's sunday view is bound, which means the card is on
        // screen.
        for (int i = 0; i < feed.getAdapter().getItemCount() && feed.findViewById(R.id.sunday) == null; i++) {
            feed.scrollToPosition(i);
            AppHarness.settle();
        }
        int[] days = {R.id.sunday, R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes days.
        // On a Wednesday, 4 - 1 = 3 selects R.id.wednesday.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        TextView todayIcon = feed.findViewById(days[today]);
        assertEquals("today is the run's third day", "3", todayIcon.getText().toString());
        assertTrue(todayIcon.isEnabled());
        // (today + 1) % 7 wraps Saturday's 6 round to Sunday's 0. The day after the run's end must
        // be disabled.
        assertFalse(feed.findViewById(days[(today + 1) % 7]).isEnabled());
    }
}
