/*
 * Starts a comment on an article while signed out, signs in with Facebook through the comment
 * login dialog, picks the Facebook identity, and expects the ban message for that reader instead
 * of a posted comment.
 */
package com.elnovik;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elnovik.SocialSteps.dialog;
import static com.elnovik.AppHarness.find;
import static com.elnovik.AppHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialArticleBanTest {

    @Test
    public void bannedReaderSignedInWithFacebookSeesTheBan() {
        MainActivity home = AppHarness.launchHome();
        ItemViewActivity article = SocialSteps.openArticle(home, "Coastal nations agree on shared fishing limits");
        ((EditText) article.findViewById(R.id.enter_comment)).setText("The caps are too soft.");
        tap(article.findViewById(R.id.send_comment));

        Dialog login = dialog(article, "CommentLogin");
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        ((AlertDialog) login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Leaving the network choice alone starts Facebook's login activity, which is checked by
        // class name.
        Intent facebookLogin = shadowOf(article).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebookLogin.getComponent().getClassName());
        SocialSteps.facebookAnswers("fb-token-sam", "100005", "Sam Rivers");

        AppHarness.waitFor(() -> dialog(article, "choose_identity") != null);
        tap(find(dialog(article, "choose_identity").getWindow().getDecorView(), "Sam Rivers"));
        // The banned string formatted with an empty argument gives its fixed prefix, so any screen
        // text starting with it matches.
        String banned = article.getString(R.string.banned, "");
        AppHarness.waitFor(() -> AppHarness.screenTexts().stream().anyMatch(t -> t.startsWith(banned)));
        // Exactly one post_comment request reached the backend.
        assertTrue(SocialSteps.requests("post_comment.json").size() == 1);
    }
}
