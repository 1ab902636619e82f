/*
 * One community job: a signed-in user asks a question, accepts the answer bot's suggestion, then
 * posts their own answer and marks it best. Screens are driven through the SoapboxSteps helpers.
 * Outcomes are checked in LocalBackend's stored entries, which should end with the bot's answer no
 * longer accepted.
 */
package com.elnovik;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elnovik.SoapboxSteps.*;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SoapboxAnswerJobTest {

    @Test
    public void answerAppearsUnderItsQuestionAndIsAccepted() {
        MainActivity home = openCommunity();
        signIn(home);
        tap(home, "Questions");
        // The Questions tab's action button opens the composer for a question.
        ComposeSoapboxEntryActivity compose = compose(home, R.id.fab_question);
        type(compose, R.id.edit_title, "Where to get a flu vaccination after work?");
        compose.findViewById(R.id.button_post).performClick();
        // Posting opens the new question's detail screen.
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxQuestionActivity);
        SoapboxQuestionActivity question = (SoapboxQuestionActivity) AppHarness.foreground();
        // The answer bot offers the news item sharing the most words with the question; the asker copies it.
        AppHarness.waitFor(() -> row(question, "Where to get a seasonal vaccination after work") != null);
        // The asker accepts the bot's suggestion from its row.
        tapInRow(question, "Where to get a seasonal vaccination after work", R.id.text_accept_answer);
        // The bot's entry is stored under the author "Elnovik:Elnovik_AnswerBot", and the backend
        // marks it accepted.
        AppHarness.waitFor(() -> LocalBackend.start().state().entries.stream()
                .anyMatch(e -> e.author().equals("Elnovik:Elnovik_AnswerBot") && e.accepted()));

        tapInList(question, "Reply");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ComposeSoapboxAnswerActivity);
        ComposeSoapboxAnswerActivity answer = (ComposeSoapboxAnswerActivity) AppHarness.foreground();
        // The answer composer first shows the question it answers.
        AppHarness.waitFor(() -> shows(answer, "Where to get a flu vaccination after work?"));
        type(answer, R.id.edit_body, "The clinic on Mill Street is open until eight.");
        answer.findViewById(R.id.text_publish).performClick();
        // Waits for the composer to close and for the new answer's row to show under the question.
        AppHarness.waitFor(() -> answer.isFinishing() && row(question, "The clinic on Mill Street is open until eight.") != null);
        tapInRow(question, "The clinic on Mill Street is open until eight.", R.id.action_best_answer);
        AppHarness.waitFor(() -> entry(null, "The clinic on Mill Street is open until eight.").accepted());
        // Picking the user's answer as best clears the bot's acceptance, leaving one accepted
        // answer.
        assertFalse(LocalBackend.start().state().entries.stream().anyMatch(e -> e.author().equals("Elnovik:Elnovik_AnswerBot") && e.accepted()));
    }
}
