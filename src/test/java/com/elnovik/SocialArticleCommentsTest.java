/*
 * Walks one signed-in reader through an article's comment thread: signing in with Twitter from the
 * send button, posting, replying, up-voting, deleting an own comment, reporting, blocking a guest
 * and being refused for a bad word. Each action is checked in the list rows and, where the server
 * stores it, in the local backend's comments through the comment helper. Steps run in order, since
 * later ones rely on the sign-in and the comments made before.
 */
package com.elnovik;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import elnovik.backend.LocalBackend;
import elnovik.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.elnovik.SocialSteps.dialog;
import static com.elnovik.AppHarness.find;
import static com.elnovik.SocialSteps.row;
import static com.elnovik.AppHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SocialArticleCommentsTest {

    @Test
    public void signedInReaderCommentsRepliesVotesDeletesAndBlocks() {
        MainActivity home = AppHarness.launchHome();
        ItemViewActivity article = SocialSteps.openArticle(home, "Coastal nations agree on shared fishing limits");
        RecyclerView list = AppHarness.list(article.getWindow().getDecorView());
        // Waits for a seeded comment so the thread is loaded before anything is sent.
        AppHarness.waitFor(() -> row(list, "register finally agreed") != null);

        ((EditText) article.findViewById(R.id.enter_comment)).setText("Shared patrol boats make sense.");
        tap(article.findViewById(R.id.send_comment));
        Dialog login = dialog(article, "CommentLogin");
        // Sending while signed out opens the login dialog instead of posting.
        assertNotNull(login);
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        ((RadioGroup) login.findViewById(R.id.radio_networks)).check(R.id.radio_twitter);
        ((AlertDialog) login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SocialSteps.twitterAnswers(article, "tw-token-nadia", 7007, "nadia_k");
        AppHarness.waitFor(() -> dialog(article, "choose_identity") != null);
        Dialog choose = dialog(article, "choose_identity");
        tap(find(choose.getWindow().getDecorView(), "nadia_k"));
        AppHarness.waitFor(() -> comment("Shared patrol boats make sense.") != null);
        // The stored author is Twitter:100001, not the Twitter id 7007 handed back at sign-in.
        assertEquals("Twitter:100001", comment("Shared patrol boats make sense.").author());
        AppHarness.waitFor(() -> row(list, "Shared patrol boats make sense.") != null);

        // reply to Dana's comment
        tap(row(list, "register finally agreed").findViewById(R.id.reply));
        Dialog reply = dialog(article, "CommentReplyDialog");
        ((EditText) reply.findViewById(R.id.edit_input)).setText("Agreed, the register matters most.");
        tap(reply.findViewById(R.id.input_send));
        AppHarness.waitFor(() -> comment("Agreed, the register matters most.") != null);
        // The reply must be stored with parent id 1, the id of the comment whose reply button was
        // tapped.
        assertEquals(1, comment("Agreed, the register matters most.").parentId());
        AppHarness.waitFor(() -> row(list, "Agreed, the register matters most.") != null);

        // up-vote Maya's reply: 1 -> 2
        View maya = row(list, "Two years before a review seems long.");
        // Maya's reply starts at one vote, so a single up-vote must show 2 both on the server and
        // in the row.
        assertEquals("1", ((TextView) maya.findViewById(R.id.action_vote_count)).getText().toString());
        tap(maya.findViewById(R.id.action_upvote));
        AppHarness.waitFor(() -> comment("Two years before a review seems long.").upVotes() == 2);
        AppHarness.waitFor(() -> "2".equals(((TextView) row(list, "Two years before a review seems long.")
                .findViewById(R.id.action_vote_count)).getText().toString()));

        // delete the own comment
        tap(row(list, "Shared patrol boats make sense.").findViewById(R.id.action_expand));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.action_delete));
        // Deleting only flags the stored comment as deleted, yet the row leaves the list.
        AppHarness.waitFor(() -> comment("Shared patrol boats make sense.").deleted());
        assertNull(row(list, "Shared patrol boats make sense."));

        // report Omer's reply: it leaves the list
        tap(row(list, "the caps will hurt the smaller boats").findViewById(R.id.action_expand));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.action_report));
        AppHarness.waitFor(() -> comment("Agreed, though the caps will hurt the smaller boats.").reports() == 1);
        // A report is stored as a count of 1 on the comment and the row is then removed.
        AppHarness.waitFor(() -> row(list, "the caps will hurt the smaller boats") == null);

        // block the guest: his comments go
        tap(row(list, "Nobody asked us.").findViewById(R.id.action_expand));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.action_block));
        // Blocking is checked only in the list, and with no wait, so the guest's rows must go at
        // once.
        assertNull(row(list, "Nobody asked us."));

        // bad words are refused
        ((EditText) article.findViewById(R.id.enter_comment)).setText("What a blorp plan.");
        tap(article.findViewById(R.id.send_comment));
        AppHarness.waitFor(() -> AppHarness.screenTexts().contains(article.getString(R.string.error_bad_words)));
        // The bad-word error is shown and no comment with that body is stored.
        assertNull(comment("What a blorp plan."));
    }

    /**
     * Finds the first stored comment whose body equals the text exactly, or null when none does.
     */
    private static Store.CommentView comment(String body) {
        return LocalBackend.start().state().comments.stream().filter(c -> c.body().equals(body)).findFirst().orElse(null);
    }
}
