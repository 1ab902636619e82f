/*
 * Signs in as a user the seeded server already counts as a voter on the commute poll and checks
 * that a second vote is refused, the earlier choice is kept, and the poll's screen then shows its
 * results. A closed poll shows its final results in the feed and refuses a new vote without
 * storing it.
 */
package com.elnovik;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.elnovik.AppHarness.find;
import static com.elnovik.SoapboxSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoapboxPollRulesTest {

    @Test
    public void aPollVotedBeforeShowsItsResultsAndAClosedPollTakesNoVote() {
        MainActivity home = openCommunity();
        // Omer voted Cycling on another device
        signIn(home, "tw-token-omer", 2002L, "omer");
        find(row(home, "How do you get to work?"), "Train").performClick();
        AppHarness.waitFor(() -> shows(home, home.getString(R.string.error_cannot_vote_twice)));
        // Votes are keyed by network and user id, here Twitter and the 2002 passed to sign-in.
        assertEquals("Cycling", entry("How do you get to work?").pollVotes().get("Twitter:2002"));
        // the server's read token came with the refusal: the poll's screen shows the results
        tap(home, "How do you get to work?");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxItemActivity
                && AppHarness.screenTexts().containsAll(Arrays.asList("66%", "33%")));

        View museum = row(home, "Should the museum stay open late on Fridays?");
        assertTrue(AppHarness.texts(museum).contains("100%") && String.join(" ", AppHarness.texts(museum)).contains("Final results"));
        find(museum, "No").performClick();
        AppHarness.waitFor(() -> shows(home, home.getString(R.string.poll_closed)));
        // Two stored votes means the refused No was not added.
        assertEquals(2, entry("Should the museum stay open late on Fridays?").pollVotes().size());
    }
}
