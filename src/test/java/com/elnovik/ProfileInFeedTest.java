package com.elnovik;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileInFeedTest {

    /** A signed-in user's next start: the engagements feed's in-feeds become cards in the news, the unread count a badge. */
    @Test
    public void signedInStartShowsInFeedCardsAndTheUnreadCount() {
        ProfileSteps.device();
        AppHarness.launchHome();
        ProfileSteps.signInDana();
        MainActivity home = AppHarness.launchHome();

        RecyclerView feed = home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.all_news)).getView().findViewById(R.id.recycler_view);
        String points = new DecimalFormat("#,###").format(ProfileSteps.user(ProfileSteps.DANA).points());
        String card = points + "\n" + home.getString(R.string.infeed_total_points_desc);
        boolean found = false;
        for (int i = 0; i < feed.getAdapter().getItemCount() && !found; i++) {
            feed.scrollToPosition(i);
            AppHarness.settle();
            found = AppHarness.texts(feed).contains(card);
        }
        assertTrue(found);

        BottomNavigationView navigation = home.findViewById(R.id.bottom_navigation);
        assertEquals(ProfileNotificationsJobTest.unread(), navigation.getBadge(R.id.nav_notifications).getNumber());
    }
}
