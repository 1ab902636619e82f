/*
 * Signs in as a user with no entries and runs through the feed actions in order: a poll vote, a
 * down-vote switched to an up-vote, reporting and blocking rows, and posting then deleting an own
 * entry. Each step is checked in the feed rows and in the local backend's stored entries.
 */
package com.elnovik;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.elnovik.AppHarness.find;
import static com.elnovik.SoapboxSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoapboxVoteJobTest {

    @Test
    public void votesOnePollVoteThenResultsReportBlockAndDeleteOwnEntry() {
        MainActivity home = openCommunity();
        signIn(home);
        // one vote for the poll, then its results with that vote counted: Train 2, Bus 1, Cycling 1 of 4
        find(row(home, "How do you get to work?"), "Bus").performClick();
        // The check is by exact text: the row must show 50% for Train, 25% for Bus and Cycling,
        // and some text equal to 0%.
        AppHarness.waitFor(() -> AppHarness.texts(row(home, "How do you get to work?")).containsAll(Arrays.asList("50%", "25%", "0%")));
        assertEquals("Bus", entry("How do you get to work?").pollVotes().get("Twitter:2006"));

        tapInRow(home, "The new river path is open", R.id.action_down_vote);
        AppHarness.waitFor(() -> entry("The new river path is open").downVotes() == 1);
        tapInRow(home, "The new river path is open", R.id.action_up_vote);
        AppHarness.waitFor(() -> entry("The new river path is open").upVotes() == 3);
        // Switching to an up-vote clears the earlier down-vote, so downVotes is back to 0 while
        // upVotes reaches 3.
        assertEquals(0, entry("The new river path is open").downVotes());
        assertTrue(AppHarness.texts(row(home, "The new river path is open")).contains("3"));

        sheetAction(home, "Should the museum stay open late on Fridays?", R.id.action_report);
        // A reported row is gone at once, with no wait, while the blocked one below is awaited.
        assertNull(row(home, "Should the museum stay open late on Fridays?"));
        sheetAction(home, "How do you get to work?", R.id.action_block);
        AppHarness.waitFor(() -> row(home, "How do you get to work?") == null);

        post(home, "Lost umbrella", "Left a green umbrella on the tram.");
        sheetAction(home, "Lost umbrella", R.id.action_delete);
        // Deleting hides the stored entry rather than removing it, and the server's General feed
        // stops listing it.
        AppHarness.waitFor(() -> !entry("Lost umbrella").shown());
        assertNull(row(home, "Lost umbrella"));
        assertFalse(titles("General").contains("Lost umbrella"));
    }
}
