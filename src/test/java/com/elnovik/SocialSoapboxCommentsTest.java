/*
 * From the community tab, opens the Questions list, one question and then its comment list, and
 * checks that an existing comment shows. While signed out, it types and sends a comment, which
 * leads to CreateUserProfileActivity. There the last pager page holds the terms checkbox and
 * Twitter sign-in. After sign-in and the identity choice, the waiting comment reaches the backend
 * for question 7005 and appears in the list next to the older comment.
 */
package com.elnovik;

import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.views.BottomInputView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elnovik.SocialSteps.dialog;
import static com.elnovik.AppHarness.find;
import static com.elnovik.SocialSteps.find;
import static com.elnovik.SocialSteps.row;
import static com.elnovik.AppHarness.tap;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocialSoapboxCommentsTest {

    @Test
    public void questionCommentsAreReadAndASignedInReaderAddsOne() {
        MainActivity home = AppHarness.launchHome();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_community);
        AppHarness.waitFor(() -> AppHarness.find(home.getWindow().getDecorView(), "Questions") != null);
        // SocialSteps.find searches the foreground activity and fails the test when nothing
        // matches; the polls use AppHarness.find, which returns null instead.
        tap(find("Questions"));
        String title = "When does the common charger rule start?";
        AppHarness.waitFor(() -> AppHarness.find(home.getWindow().getDecorView(), title) != null);
        tap(find(title));
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxQuestionActivity);
        SoapboxQuestionActivity question = (SoapboxQuestionActivity) AppHarness.foreground();
        RecyclerView detail = AppHarness.list(question.getWindow().getDecorView());
        // row scrolls the adapter until the title is bound, and the comments action is only tapped
        // once it exists in the list.
        AppHarness.waitFor(() -> row(detail, title) != null && detail.findViewById(R.id.action_comments) != null);
        tap(detail.findViewById(R.id.action_comments));
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof CommentsListActivity);
        CommentsListActivity comments = (CommentsListActivity) AppHarness.foreground();
        RecyclerView list = AppHarness.list(comments.getWindow().getDecorView());
        AppHarness.waitFor(() -> row(list, "Following, I wondered the same.") != null);
        // The question's title is still shown above its comments.
        assertNotNull(find(title));

        // Signed out, posting leads to the profile screen's sign-in
        BottomInputView input = comments.findViewById(R.id.bottom_input);
        input.getInputEditText().setText("Only new models, from next year.");
        tap(input.findViewById(R.id.input_send));
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof CreateUserProfileActivity);
        CreateUserProfileActivity profile = (CreateUserProfileActivity) AppHarness.foreground();
        ViewPager pager = profile.findViewById(R.id.pager);
        // The sign-in controls sit on the pager's last page, so it jumps to count minus one before
        // the checkbox is used.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        AppHarness.settle();
        ((CheckBox) profile.findViewById(R.id.checkbox)).setChecked(true);
        tap(profile.findViewById(R.id.login_twitter_container));
        SocialSteps.twitterAnswers(profile, "tw-token-ivo", 9009, "ivo_p");
        AppHarness.waitFor(() -> dialog(profile, "choose_identity") != null);
        tap(find(dialog(profile, "choose_identity").getWindow().getDecorView(), "ivo_p"));

        // The post waited for the sign-in and went out then
        AppHarness.waitFor(() -> LocalBackend.start().state().comments.stream()
                .anyMatch(c -> c.body().equals("Only new models, from next year.") && c.type().equals("question") && c.forId() == 7005));
        // Finishing the profile screen returns to the comment list, which must then show the new
        // row.
        profile.finish();
        AppHarness.waitFor(() -> row(list, "Only new models, from next year.") != null);
        assertTrue(row(list, "Following, I wondered the same.") != null);
    }
}
