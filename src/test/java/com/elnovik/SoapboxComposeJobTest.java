/*
 * One job that composes a post, a poll and a question in the community. Each must appear in the
 * home feed, open in its detail screen and be stored on the backend with the right mailbox and
 * author. Compose screens are opened from the feed's action buttons through the SoapboxSteps
 * helpers.
 */
package com.elnovik;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static com.elnovik.SoapboxSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoapboxComposeJobTest {

    @Test
    public void composedPostPollAndQuestionComeBackInTheirFeedsAndDetails() {
        MainActivity home = openCommunity();
        signIn(home);
        post(home, "Lanterns on the bridge", "The old bridge got new lanterns last night.");
        tap(home, "Lanterns on the bridge");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxItemActivity
                && shows(AppHarness.foreground(), "The old bridge got new lanterns last night."));

        ComposeSoapboxEntryActivity poll = compose(home, R.id.fab_poll);
        type(poll, R.id.edit_title, "Best bakery in town?");
        // The poll starts with two option rows, and each row has its own text field.
        ViewGroup options = poll.findViewById(R.id.options_container);
        ((EditText) options.getChildAt(0).findViewById(R.id.edit_option)).setText("Corner Bakery");
        ((EditText) options.getChildAt(1).findViewById(R.id.edit_option)).setText("Mill Street");
        // The duration dialog's day picker is set to 2, then confirmed with the positive button.
        poll.findViewById(R.id.container_poll_duration).performClick();
        AppHarness.settle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker_days)).setValue(2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        poll.findViewById(R.id.button_post).performClick();
        AppHarness.waitFor(() -> poll.isFinishing() && shows(home, "Best bakery in town?"));
        tap(home, "Best bakery in town?");
        // The detail screen has loaded once an option's text is shown.
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxItemActivity
                && shows(AppHarness.foreground(), "Mill Street"));
        // two days from now, less the seconds since
        assertTrue(shows(AppHarness.foreground(), "1 d ago 23 h ago"));

        // A question goes to the mailbox of the tab it was written from.
        tap(home, "Questions");
        // Waits for the tab's seeded question, so the composer opens from the loaded Questions
        // tab.
        AppHarness.waitFor(() -> shows(home, "When does the common charger rule start?"));
        ComposeSoapboxEntryActivity question = compose(home, R.id.fab_question);
        type(question, R.id.edit_title, "Where can I recycle old batteries?");
        question.findViewById(R.id.button_post).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxQuestionActivity
                && shows(AppHarness.foreground(), "Where can I recycle old batteries?"));
        // The new question is also listed in the home feed.
        AppHarness.waitFor(() -> shows(home, "Where can I recycle old batteries?"));

        assertEquals("General", entry("Lanterns on the bridge").mailbox());
        assertEquals("Questions", entry("Where can I recycle old batteries?").mailbox());
        // The poll is stored under the signed-in account's author string.
        assertEquals("Twitter:2006", entry("Best bakery in town?").author());
        // the server's feeds list them
        List<String> general = titles("General");
        assertTrue(general.containsAll(Arrays.asList("Lanterns on the bridge", "Best bakery in town?")));
        assertTrue(titles("Questions").contains("Where can I recycle old batteries?"));
    }
}
