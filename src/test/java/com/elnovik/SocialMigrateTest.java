/*
 * Lets the app sign in silently as a device user, then relaunches the home screen with the
 * won-challenge extras so its dialog offers to move the device data to Twitter. After the Twitter
 * answer, the dialog shows the success message, the session is a Twitter one, the silent server
 * key is empty, one migrate_user_data request was sent and the user name differs from the device
 * one.
 */
package com.elnovik;

import android.content.Intent;

import com.elnovik.social.CommentsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.elnovik.SocialSteps.dialog;
import static com.elnovik.AppHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocialMigrateTest {

    @Test
    public void deviceUserWhoWonTheInviteChallengeMovesItsDataToTwitter() {
        AppHarness.launchHome();
        AppHarness.waitFor(() -> CommentsManager.isLoggedInSilently());
        // The device user name is kept to compare against after migrating.
        String device = CommentsManager.getSilentUserName();

        // The won-challenge notification opens the home screen with its dialog
        MainActivity home = (MainActivity) AppHarness.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("type", 6).putExtra("installs_obtained", 5));
        AppHarness.settle();
        android.app.Dialog won = dialog(home, "massive_invite_completed");
        assertTrue(won.findViewById(R.id.migrate_container).isShown());
        tap(won.findViewById(R.id.login_twitter_container));
        SocialSteps.twitterAnswers(home, "tw-token-rosa", 6006, "rosa_m");

        String moved = home.getString(R.string.migration_succeeded, "Twitter");
        // The success message is read inside the won dialog itself.
        AppHarness.waitFor(() -> AppHarness.texts(won.getWindow().getDecorView()).contains(moved));
        assertEquals(CommentsManager.NETWORK_TWITTER, CommentsManager.getNetworkName());
        assertTrue(CommentsManager.isLoggedInToSocialNetwork());
        assertTrue(CommentsManager.getSilentServerKey().isEmpty());
        assertEquals(1, SocialSteps.requests("api/migrate_user_data.json").size());
        assertTrue(!device.equals(CommentsManager.getUserName()));
    }
}
