/*
 * Drives the settings screen end to end: a reader signs in with Twitter from the comment-login
 * dialog and picks that identity, then opens the nickname dialog and tries names until the backend
 * accepts one. The test checks that OK stays disabled while the field is empty or holds two
 * letters. It checks that a name already in use keeps the dialog open with an error. It then
 * checks that an accepted name closes the dialog, becomes the anonymous nickname and is stored on
 * a device user in the backend state.
 */
package com.elnovik;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.social.CommentsManager;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elnovik.SocialSteps.dialog;
import static com.elnovik.AppHarness.find;
import static com.elnovik.AppHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialNicknameTest {

    @Test
    public void signedInReaderPicksANicknameThatIsNotTaken() {
        MainActivity home = AppHarness.launchHome();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        // Settings opens as a new activity, so the test polls until it is in the foreground before
        // casting it.
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SettingsFragmentActivity);
        SettingsFragmentActivity settings = (SettingsFragmentActivity) AppHarness.foreground();

        tap(settings.findViewById(R.id.login_button));
        Dialog login = dialog(settings, "CommentLogin");
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        ((RadioGroup) login.findViewById(R.id.radio_networks)).check(R.id.radio_twitter);
        ((AlertDialog) login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This must follow the positive click, because twitterAnswers answers the activity started
        // for result by that click.
        SocialSteps.twitterAnswers(settings, "tw-token-lena", 8008, "lena_v");
        AppHarness.waitFor(() -> dialog(settings, "choose_identity") != null);
        tap(find(dialog(settings, "choose_identity").getWindow().getDecorView(), "lena_v"));
        // Sign-in counts as finished only once the manager reports Twitter as its network; the
        // nickname step relies on that.
        AppHarness.waitFor(() -> CommentsManager.NETWORK_TWITTER.equals(CommentsManager.getNetworkName()));

        tap(settings.findViewById(R.id.edit_nickname));
        AlertDialog nickname = (AlertDialog) dialog(settings, "change_dis");
        EditText edit = nickname.findViewById(R.id.change_nickname);
        assertFalse("OK is enabled before a nickname is typed", nickname.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        edit.setText("ab");
        assertFalse(nickname.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        edit.setText("Dana Keller");
        tap(nickname.getButton(AlertDialog.BUTTON_POSITIVE));
        TextView error = nickname.findViewById(R.id.text_error);
        AppHarness.waitFor(error::isShown);
        // The backend reports this name as in use, so the error carries the name and the dialog
        // stays open for another try.
        assertEquals(settings.getString(R.string.error_nickname_in_use, "Dana Keller"), error.getText().toString());
        assertTrue(nickname.isShowing());

        edit.setText("Harbour Watcher");
        tap(nickname.getButton(AlertDialog.BUTTON_POSITIVE));
        AppHarness.waitFor(() -> !nickname.isShowing());
        assertEquals("Harbour Watcher", CommentsManager.getAnonymousNickname());
        // The accepted nickname belongs to a backend user whose key starts with "AndroidDevice:",
        // not to the Twitter identity.
        assertTrue(LocalBackend.start().state().users.stream()
                .anyMatch(u -> u.key().startsWith("AndroidDevice:") && u.displayName().equals("Harbour Watcher")));
    }
}
