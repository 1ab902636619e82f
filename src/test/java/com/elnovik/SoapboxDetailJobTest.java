/*
 * Checks what the community detail screens show: a post opened by a plain tap or by its comments
 * button, a closed poll's final results, a question with its answers, and an answer opened with
 * its comments. Landscape qualifiers make content overflow, so scroll position can be seen.
 */
package com.elnovik;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.elnovik.SoapboxSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoapboxDetailJobTest {

    @Test
    public void detailScreensShowPostPollResultsQuestionAnswersAndAnswer() {
        MainActivity home = openCommunity();
        // held sideways, so the post and its comment overflow the screen
        RuntimeEnvironment.setQualifiers("+land");
        tap(home, "The new river path is open");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxItemActivity
                && shows(AppHarness.foreground(), "Benches every few hundred metres"));

        // a plain tap opens the post at its top, its comments button at its comments
        Activity plain = AppHarness.foreground();
        // Waits until the comment has rendered, so the list holds both the post and its comment.
        AppHarness.waitFor(() -> shows(plain, "The river path is lovely in the morning too."));
        assertEquals("a plain tap opens the post at its top", 0,
                ((LinearLayoutManager) AppHarness.list(plain.getWindow().getDecorView()).getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(shows(plain, "The new river path is open"));
        // The comments button on the same feed row opens a second detail screen scrolled to the
        // comments. In landscape the post's title then lies off screen.
        tapInRow(home, "The new river path is open", R.id.action_comments);
        AppHarness.waitFor(() -> AppHarness.foreground() != plain
                && shows(AppHarness.foreground(), "The river path is lovely in the morning too."));
        assertFalse(shows(AppHarness.foreground(), "The new river path is open"));
        // Back to portrait for the steps that remain.
        RuntimeEnvironment.setQualifiers("+port");

        // a closed poll shows its final results: Yes 2 of 2
        View museum = row(home, "Should the museum stay open late on Fridays?");
        museum.performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxItemActivity
                && shows(AppHarness.foreground(), "100%"));
        assertTrue(shows(AppHarness.foreground(), "Final results"));

        tap(home, "Questions");
        AppHarness.waitFor(() -> shows(home, "When does the common charger rule start?"));
        tap(home, "When does the common charger rule start?");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxQuestionActivity
                && row(AppHarness.foreground(), "Shops can sell the stock they already have.") != null);
        SoapboxQuestionActivity question = (SoapboxQuestionActivity) AppHarness.foreground();
        // The question shows both of its answers.
        assertNotNull(row(question, "Only to new models sold from next year"));

        // an answer opens with its comments
        tapInRow(question, "Shops can sell the stock they already have.", R.id.action_comments);
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof CommentsListActivity
                && shows(AppHarness.foreground(), "Shops can sell the stock they already have."));
    }
}
