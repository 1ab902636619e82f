/*
 * Drives the tagline edit on the user's own profile: it signs in through ProfileSteps, reaches the
 * profile from the notifications badge row, edits the tagline in its dialog, and checks the saved
 * text in the LocalBackend user record, on screen, and again after the profile is relaunched from
 * its own intent.
 */
package com.elnovik;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elnovik.ProfileSteps.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileTaglineJobTest {

    @Test
    public void editedTaglineIsSavedAndComesBackOnTheProfile() {
        ProfileSteps.device();
        MainActivity home = AppHarness.launchHome();
        ProfileSteps.signInDana();
        UserProfileActivity profile = ProfileSteps.ownProfileFromTheBadgeRow(home);
        // Waiting for the seeded tagline first means the profile has loaded before the dialog
        // opens, so the prefilled text compared below is the loaded one.
        AppHarness.waitFor(() -> shows("Reads the business pages first."));

        AppHarness.tap(profile.findViewById(R.id.text_user_tagline));
        DialogFragment dialog = ProfileSteps.dialog(profile, "EditTaglineDialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        EditText edit = alert.findViewById(R.id.change_tagline);
        assertEquals("Reads the business pages first.", edit.getText().toString());
        edit.setText("Reads everything twice.");
        AppHarness.tap(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        // The dialog leaving its fragment manager marks that the positive button's handling is
        // done; the backend and screen checks only run after that.
        AppHarness.waitFor(() -> !dialog.isAdded());

        assertEquals("Reads everything twice.", ProfileSteps.user(ProfileSteps.DANA).tagline());
        assertTrue(shows("Reads everything twice."));
        // Opened again, the profile is loaded afresh from the stand-in.
        AppHarness.launch(profile.getIntent());
        AppHarness.waitFor(() -> shows("Reads everything twice."));
        assertFalse(shows("Reads the business pages first."));
    }
}
