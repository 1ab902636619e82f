package com.elnovik;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elnovik.SoapboxSteps.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoapboxDetailJobTest {

    @Test
    public void detailScreensShowPostPollResultsQuestionAnswersAndAnswer() {
        MainActivity home = openCommunity();
        tap(home, "The new river path is open");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxItemActivity
                && shows(AppHarness.foreground(), "Benches every few hundred metres"));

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
        assertNotNull(row(question, "Only to new models sold from next year"));

        // an answer opens with its comments
        tapInRow(question, "Shops can sell the stock they already have.", R.id.action_comments);
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof CommentsListActivity
                && shows(AppHarness.foreground(), "Shops can sell the stock they already have."));
    }
}
