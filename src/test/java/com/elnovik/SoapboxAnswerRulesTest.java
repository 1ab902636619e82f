/*
 * Rules for answers: a draft answer survives leaving the composer, a published answer clears the
 * draft, the best-answer button is hidden on other people's questions, and editing an answer
 * replaces it on the backend. The tests run against the seeded charger question. reply opens the
 * composer from that question's detail screen.
 */
package com.elnovik;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.elnovik.SoapboxSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SoapboxAnswerRulesTest {

    /**
     * The waited-for title ties this helper to the charger question used in this file.
     */
    static ComposeSoapboxAnswerActivity reply(SoapboxQuestionActivity question) {
        tapInList(question, "Reply");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ComposeSoapboxAnswerActivity
                && shows(AppHarness.foreground(), "When does the common charger rule start?"));
        return (ComposeSoapboxAnswerActivity) AppHarness.foreground();
    }

    @Test
    public void answerDraftIsKeptOnLeavingAndAnOwnAnswerIsEdited() {
        MainActivity home = openCommunity();
        signIn(home);
        tap(home, "Questions");
        AppHarness.waitFor(() -> shows(home, "When does the common charger rule start?"));
        tap(home, "When does the common charger rule start?");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxQuestionActivity);
        SoapboxQuestionActivity question = (SoapboxQuestionActivity) AppHarness.foreground();
        AppHarness.waitFor(() -> row(question, "Shops can sell the stock they already have.") != null);
        // someone else's question: no best-answer button for this reader
        assertFalse(row(question, "Shops can sell the stock they already have.").findViewById(R.id.action_best_answer).isShown());

        ComposeSoapboxAnswerActivity first = reply(question);
        type(first, R.id.edit_body, "From next autumn.");
        // Closing with text typed brings up a list of choices.
        first.findViewById(R.id.action_close).performClick();
        AppHarness.settle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first choice keeps the draft; the second composer below expects it back.
        options.performItemClick(options.getChildAt(0), 0, 0);
        AppHarness.waitFor(first::isFinishing);

        ComposeSoapboxAnswerActivity second = reply(question);
        // The new composer restores the kept draft.
        AppHarness.waitFor(() -> shows(second, "From next autumn."));
        second.findViewById(R.id.text_publish).performClick();
        AppHarness.waitFor(() -> second.isFinishing() && row(question, "From next autumn.") != null);
        // Publishing cleared the draft, so a third composer opens empty; the next line closes it.
        assertEquals("", ((android.widget.EditText) reply(question).findViewById(R.id.edit_body)).getText().toString());
        AppHarness.foreground().finish();

        // The own answer's action sheet offers edit.
        sheetAction(question, "From next autumn.", R.id.action_edit);
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ComposeSoapboxAnswerActivity
                && shows(AppHarness.foreground(), "From next autumn."));
        ComposeSoapboxAnswerActivity edit = (ComposeSoapboxAnswerActivity) AppHarness.foreground();
        type(edit, R.id.edit_body, "From next autumn, for new models only.");
        edit.findViewById(R.id.text_publish).performClick();
        AppHarness.waitFor(() -> edit.isFinishing() && entry(null, "From next autumn, for new models only.") != null);
        AppHarness.waitFor(() -> row(question, "From next autumn, for new models only.") != null);
        // The edit replaces the old entry; no entry with the old text remains.
        assertNull(entry(null, "From next autumn."));
    }
}
