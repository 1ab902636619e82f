/*
 * Draft rules of the entry composer, which is launched directly by intent. The draft is kept in
 * the "sp_draft" preference, which each test empties first so earlier runs leave nothing behind. A
 * post draft comes back only in a post composer, a poll draft keeps its options and duration, and
 * a composer opened with no type starts as a post and offers the other types.
 */
package com.elnovik;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import static com.elnovik.SoapboxSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoapboxDraftRulesTest {

    /** The compose screen as the community's action buttons open it (0 poll, 1 post). */
    static ComposeSoapboxEntryActivity open(int type) {
        // Launched from whatever is in front; "mailbox" names the feed and "bundle_sp_entry_type"
        // the kind of entry.
        Intent intent = new Intent(AppHarness.foreground(), ComposeSoapboxEntryActivity.class)
                .putExtra("mailbox", "General").putExtra("bundle_sp_entry_type", type);
        return (ComposeSoapboxEntryActivity) AppHarness.launch(intent);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static EditText option(Activity activity, int index) {
        // One child of the options container per option, in order.
        return ((ViewGroup) activity.findViewById(R.id.options_container)).getChildAt(index).findViewById(R.id.edit_option);
    }

    @Test
    public void postDraftIsKeptOnLeavingAndComesBackOnlyAsAPost() {
        AppHarness.launchHome();
        // Empties any stored draft so the first composer starts blank.
        SharedPreference.writeString("sp_draft", "");
        ComposeSoapboxEntryActivity first = open(1);
        type(first, R.id.edit_title, "Half-written");
        type(first, R.id.edit_body, "To be continued");
        first.finish(); // what Back ends in
        // Finishing with text saves the draft and reports it through "savedDraft" on a canceled
        // result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(first).getResultCode());
        assertTrue(shadowOf(first).getResultIntent().getBooleanExtra("savedDraft", false));

        ComposeSoapboxEntryActivity poll = open(0);
        // A poll composer does not load the post draft.
        assertEquals("", text(poll, R.id.edit_title));
        ComposeSoapboxEntryActivity again = open(1);
        assertEquals("Half-written", text(again, R.id.edit_title));
        assertEquals("To be continued", text(again, R.id.edit_body));
        // A restored draft is flagged with the saved-draft subtitle.
        assertEquals(again.getString(R.string.saved_draft), again.getSupportActionBar().getSubtitle());

        // Clear empties the fields and the stored draft.
        shadowOf(again).clickMenuItem(R.id.menu_clear);
        assertEquals("", text(again, R.id.edit_title));
        assertEquals("", SharedPreference.readString("sp_draft", ""));
    }

    @Test
    public void composeOpenedWithNoTypeStartsAsAPostAndOffersTheTypes() {
        AppHarness.launchHome();
        // What AppNavigator.startComposeActivity hands over: a mailbox and no entry type.
        ComposeSoapboxEntryActivity compose = (ComposeSoapboxEntryActivity) AppHarness.launch(
                new Intent(AppHarness.foreground(), ComposeSoapboxEntryActivity.class).putExtra("mailbox", "General"));
        // With no type given, the screen starts as a post.
        assertEquals(compose.getString(R.string.community_option_post), compose.getSupportActionBar().getTitle());
        // The poll icon is offered, and tapping it switches the title to poll.
        assertTrue(compose.findViewById(R.id.icon_poll).isShown());
        compose.findViewById(R.id.icon_poll).performClick();
        assertEquals(compose.getString(R.string.community_option_poll), compose.getSupportActionBar().getTitle());
    }

    @Test
    public void pollDraftKeepsItsOptionsAndDuration() {
        AppHarness.launchHome();
        SharedPreference.writeString("sp_draft", "");
        ComposeSoapboxEntryActivity first = open(0);
        type(first, R.id.edit_title, "Lunch spot?");
        option(first, 0).setText("Park");
        option(first, 1).setText("Canteen");
        // Adds a third option row.
        first.findViewById(R.id.icon_add_option).performClick();
        option(first, 2).setText("Desk");
        first.findViewById(R.id.container_poll_duration).performClick();
        AppHarness.settle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker_days)).setValue(2);
        ((NumberPicker) picker.findViewById(R.id.picker_hours)).setValue(5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        first.finish(); // what Back ends in

        ComposeSoapboxEntryActivity again = open(0);
        assertEquals("Lunch spot?", text(again, R.id.edit_title));
        // All three option rows come back, including the added one.
        assertEquals(3, ((ViewGroup) again.findViewById(R.id.options_container)).getChildCount());
        assertEquals("Desk", option(again, 2).getText().toString());
        assertEquals(DateTimeUtil.formatDuration(TimeUnit.HOURS.toMillis(53)), text(again, R.id.text_poll_length));
        // The restored draft has a title and filled options, so Post is enabled at once.
        assertTrue(again.findViewById(R.id.button_post).isEnabled());
    }
}
