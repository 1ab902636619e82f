/*
 * Signs in as a user with no entries and checks the rules for one's own posts: a post with a bad
 * word is refused and stays unsaved, up-voting one's own post changes nothing and sends no vote
 * request, its menu offers edit but not report or block, and an edit rewrites the server's body.
 * Last, a draft saved on leaving the compose screen must survive an edit screen that is opened and
 * left without saving.
 */
package com.elnovik;

import android.view.View;

import com.elnovik.utilities.SharedPreference;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.elnovik.SoapboxSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoapboxOwnEntryRulesTest {

    @Test
    public void ownPostIsEditedNotVotedAndBadWordsAreRefused() {
        MainActivity home = openCommunity();
        signIn(home);
        ComposeSoapboxEntryActivity refused = compose(home, R.id.fab_post);
        type(refused, R.id.edit_title, "Grumf weather");
        type(refused, R.id.edit_body, "Rain again.");
        refused.findViewById(R.id.button_post).performClick();
        AppHarness.waitFor(() -> shows(refused, refused.getString(R.string.error_soapbox_bad_words)));
        // The refused screen must stay open so the text can be corrected, and the server must hold
        // no entry with that title.
        assertFalse(refused.isFinishing());
        assertNull(entry("Grumf weather"));
        refused.finish();
        // The refused screen is closed and the looper settled so the next compose step starts
        // again from the home screen.
        AppHarness.settle();

        post(home, "Bike lane on Elm Road", "Painted today.");
        tapInRow(home, "Bike lane on Elm Road", R.id.action_up_vote);
        assertEquals(0, entry("Bike lane on Elm Road").upVotes());
        // No request recorded by the local backend may contain up_vote, so the tap must not reach
        // the server at all.
        assertFalse(LocalBackend.start().state().requests.stream().anyMatch(r -> r.contains("up_vote")));

        tapInRow(home, "Bike lane on Elm Road", R.id.action_expand);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        System.out.println("SHEET " + AppHarness.texts(sheet));
        assertTrue(sheet.findViewById(R.id.action_edit).isShown());
        // Report and block must be hidden for the author's own post while edit is shown.
        assertFalse(sheet.findViewById(R.id.action_report).isShown() || sheet.findViewById(R.id.action_block).isShown());
        sheet.findViewById(R.id.action_edit).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ComposeSoapboxEntryActivity
                && shows(AppHarness.foreground(), "Painted today."));
        ComposeSoapboxEntryActivity edit = (ComposeSoapboxEntryActivity) AppHarness.foreground();
        type(edit, R.id.edit_body, "Painted today, open from Monday.");
        edit.findViewById(R.id.button_post).performClick();
        AppHarness.waitFor(() -> edit.isFinishing() && "Painted today, open from Monday.".equals(entry("Bike lane on Elm Road").body()));
        AppHarness.waitFor(() -> shows(home, "Painted today, open from Monday."));

        // A draft written meanwhile outlives an edit that is left unsaved.
        ComposeSoapboxEntryActivity draft = SoapboxDraftRulesTest.open(1);
        type(draft, R.id.edit_title, "Half-written");
        draft.finish(); // what Back ends in
        String saved = SharedPreference.readString("sp_draft", "");
        assertTrue(saved.contains("Half-written"));
        sheetAction(home, "Bike lane on Elm Road", R.id.action_edit);
        // The edit screen must be a new activity, not the finished draft, and come filled with the
        // saved body.
        AppHarness.waitFor(() -> AppHarness.foreground() != draft && shows(AppHarness.foreground(), "open from Monday."));
        AppHarness.foreground().finish();
        // Leaving the unsaved edit with finish must leave the stored draft string unchanged.
        assertEquals(saved, SharedPreference.readString("sp_draft", ""));
    }
}
