/*
 * Follows Maya Rosen from a community poll author's avatar, walks the follower and following lists
 * both ways, then unfollows from a list row. Along the way it checks the follow button's text, the
 * follower count and Dana's following set as the backend holds it, read through ProfileSteps.user.
 * Finally it relaunches both list screens from their intents to see the new state loaded afresh.
 * Maya's followers list falls to the empty-state text.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elnovik.ProfileSteps.count;
import static com.elnovik.ProfileSteps.shows;
import static com.elnovik.AppHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileFollowJobTest {

    /**
     * A provider-prefixed user key, in the "Provider:id" form Dana's following set is checked
     * against.
     */
    static final String MAYA = "Google:g3003";

    @Test
    public void followThenUnfollowChangesBothLists() {
        ProfileSteps.device();
        MainActivity home = AppHarness.launchHome();
        ProfileSteps.signInDana();
        // Another user's profile, from the author of a community poll.
        home.findViewById(R.id.nav_community).performClick();
        AppHarness.waitFor(() -> shows("How do you get to work?"));
        // listOf finds the RecyclerView holding the poll's title view, so the poll's row can be
        // looked up in it.
        RecyclerView feed = ProfileSteps.listOf(AppHarness.find(home.getWindow().getDecorView(), "How do you get to work?"));
        tap(ProfileSteps.row(feed, "How do you get to work?").findViewById(R.id.image_avatar));
        // Waiting for both the activity and the zero-follower line keeps the checks from running
        // before Maya's profile has loaded.
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof UserProfileActivity && shows(count(0, R.string.followers)));
        UserProfileActivity maya = (UserProfileActivity) AppHarness.foreground();
        assertTrue(shows("Maya Rosen"));
        assertTrue(shows(count(ProfileSteps.user(MAYA).points(), R.string.reputation)));
        TextView cta = maya.findViewById(R.id.text_follow);
        assertEquals(maya.getString(R.string.follow), cta.getText().toString());

        tap(cta);
        AppHarness.waitFor(() -> shows(count(1, R.string.followers)));
        assertEquals(maya.getString(R.string.following), cta.getText().toString());
        assertTrue(ProfileSteps.user(ProfileSteps.DANA).following().contains(MAYA));

        // Maya's followers list holds Dana; from there Dana's following list holds Maya.
        tap(maya.findViewById(R.id.text_followers));
        Activity mayasFollowers = AppHarness.foreground();
        // The intent is kept because this screen is left behind; relaunching it at the end reloads
        // the followers list.
        Intent mayasFollowersIntent = mayasFollowers.getIntent();
        AppHarness.waitFor(() -> shows("Dana Keller"));
        tap(ProfileSteps.row(mayasFollowers.findViewById(R.id.recycler_view), "Dana Keller"));
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof UserProfileActivity);
        tap(AppHarness.foreground().findViewById(R.id.text_following));
        Activity danasFollowing = AppHarness.foreground();
        // Dana also follows Omer Lavi, so the following list keeps a row after Maya is removed.
        AppHarness.waitFor(() -> shows("Maya Rosen") && shows("Omer Lavi"));

        // Unfollow from the row's button.
        TextView rowCta = ProfileSteps.row(danasFollowing.findViewById(R.id.recycler_view), "Maya Rosen").findViewById(R.id.text_cta);
        assertEquals(danasFollowing.getString(R.string.following), rowCta.getText().toString());
        tap(rowCta);
        // The unfollow is checked on the backend first. The button is then found again from the
        // row, because the row may be rebound with a new view.
        AppHarness.waitFor(() -> !ProfileSteps.user(ProfileSteps.DANA).following().contains(MAYA));
        AppHarness.waitFor(() -> danasFollowing.getString(R.string.follow).contentEquals(
                ((TextView) ProfileSteps.row(danasFollowing.findViewById(R.id.recycler_view), "Maya Rosen").findViewById(R.id.text_cta)).getText()));

        // Both lists, loaded again.
        AppHarness.launch(danasFollowing.getIntent());
        // Relaunching from the saved intent loads the list again, so Maya's absence reflects
        // stored state rather than the old screen.
        AppHarness.waitFor(() -> shows("Omer Lavi"));
        assertFalse(shows("Maya Rosen"));
        AppHarness.launch(mayasFollowersIntent);
        // With Dana gone Maya has no followers, so the screen shows nothing_here.
        AppHarness.waitFor(() -> shows(mayasFollowers.getString(R.string.nothing_here)));
        assertFalse(shows("Dana Keller"));
    }
}
