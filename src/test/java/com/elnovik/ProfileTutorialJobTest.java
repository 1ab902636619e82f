/*
 * Checks the first-visit way into the profile. An up-vote from a user who is not signed in opens
 * the four-page profile tutorial, and its last page hosts the login fragment. A Facebook sign-in,
 * an identity choice and a Smart Lock save result then lead on to the profile screen. That
 * screen's counts, tagline, posts and badge are compared with the LocalBackend record for
 * ProfileSteps.DANA.
 */
package com.elnovik;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.fragments.LoginFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SmartLockHelper;

import elnovik.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elnovik.ProfileSteps.count;
import static com.elnovik.AppHarness.find;
import static com.elnovik.ProfileSteps.shows;
import static com.elnovik.AppHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileTutorialJobTest {

    /**
     * A first-timer who is not signed in up-votes a community post: the app answers with the
     * profile tutorial, whose last page signs in; the profile then shows what the stand-in holds.
     */
    @Test
    public void firstVisitGetsTheTutorialThatEndsInLoginThenTheProfile() {
        ProfileSteps.device();
        MainActivity home = AppHarness.launchHome();
        home.findViewById(R.id.nav_community).performClick();
        AppHarness.waitFor(() -> shows("The new river path is open"));
        // The up-vote control is found by id among every touchable view of the window, and the
        // first match is taken, so the first listed post's button is pressed.
        tap(home.getWindow().getDecorView().getTouchables().stream().filter(v -> v.getId() == R.id.action_up_vote).findFirst().get());
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof CreateUserProfileActivity);
        CreateUserProfileActivity tutorial = (CreateUserProfileActivity) AppHarness.foreground();
        assertFalse(CommentsManager.isLoggedIn());

        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        AppHarness.settle();
        // Index 3 is the last of the four pages; a resumed LoginFragment there is what the login
        // taps below rely on.
        assertTrue(tutorial.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LoginFragment && f.isResumed()));
        tap(tutorial.findViewById(R.id.checkbox));
        // The SDK's token and profile are set just before the login container is tapped, so the
        // login it starts finds them already in place.
        ProfileSteps.facebookHasDana();
        tap(tutorial.findViewById(R.id.login_facebook_container));
        AppHarness.waitFor(() -> ProfileSteps.dialog(tutorial, "choose_identity") != null);
        DialogFragment choose = ProfileSteps.dialog(tutorial, "choose_identity");
        tap(find(choose.getDialog().getWindow().getDecorView(), "Dana Keller"));
        // Google Play services (the host) saves the credential with Smart Lock and answers.
        SmartLockHelper.dispatchEvent(SmartLockHelper.ACTION_SAVE, SmartLockHelper.STATE_FINISH_OK);
        // The profile screen is only awaited after the Smart Lock result has been dispatched.
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof UserProfileActivity);

        Store.UserView dana = ProfileSteps.user(ProfileSteps.DANA);
        // ProfileSteps.count builds "number, newline, label", so count(12, R.string.reputation) is
        // "12\n" followed by that label; waiting on it ensures the profile has loaded before the
        // remaining checks.
        AppHarness.waitFor(() -> shows(count(dana.points(), R.string.reputation)));
        assertTrue(shows("Dana Keller"));
        assertTrue(shows(dana.tagline()));
        assertTrue(shows(count(dana.following().size(), R.string.following)));
        // Followers are not stored on the user record; ProfileSteps.followers counts every backend
        // user whose following list contains the key.
        assertTrue(shows(count(ProfileSteps.followers(ProfileSteps.DANA), R.string.followers)));
        assertTrue(shows(count(2, R.string.posts)));
        assertTrue(shows("Should the museum stay open late on Fridays?"));
        assertTrue(shows("Debater Bronze"));
    }
}
