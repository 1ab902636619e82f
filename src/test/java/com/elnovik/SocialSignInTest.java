/*
 * Walks the community sign-up path. The community tab's floating button opens LoginActivity, where
 * Google sign-in is refused until the terms are accepted through the terms dialog. Google's answer
 * is then fed back as the SDK would. The identity chooser offers commenting under the account name
 * or under a device nickname. Choosing a nickname stores it in the backend, logs in anonymously,
 * links that login to the social account and takes the chooser away.
 */
package com.elnovik;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.social.CommentsManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import elnovik.backend.LocalBackend;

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
public class SocialSignInTest {

    @Test
    public void signUpWithGoogleAcceptingTermsAndCommentingUnderANickname() throws Exception {
        MainActivity home = AppHarness.launchHome();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_community);
        AppHarness.waitFor(() -> home.findViewById(R.id.fab).isShown());
        tap(home.findViewById(R.id.fab));
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof LoginActivity);
        LoginActivity login = (LoginActivity) AppHarness.foreground();
        assertEquals(login.getString(R.string.sign_in_title), ((TextView) login.findViewById(R.id.title)).getText().toString());

        // Without the terms no sign-in starts
        tap(login.findViewById(R.id.google_container));
        // Tapping Google with the box unticked shows the agree-to-terms message and starts no
        // activity.
        assertTrue(AppHarness.screenTexts().contains(login.getString(R.string.please_agree_tos)));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        tap(login.findViewById(R.id.tos_text));
        ((AlertDialog) dialog(login, "tos")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        assertTrue(((CheckBox) login.findViewById(R.id.checkbox)).isChecked());

        login.findViewById(R.id.google_container).performClick();
        // The intent the Google button started; googleAnswers returns its result for exactly this
        // intent.
        Intent googleSignIn = shadowOf(login).getNextStartedActivity();
        SocialSteps.googleAnswers(login, googleSignIn, "g-sub-3003", "Maya Rosen", "maya@example.org");

        // Maya may comment as herself or under a nickname of this device
        AppHarness.waitFor(() -> dialog(login, "choose_identity") != null);
        DialogFragment choose = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("choose_identity");
        // The chooser shows a heading, the account's display name, then the nickname option, in
        // this order.
        assertEquals("[Great! Comment as, Maya Rosen, Choose a nickname]",
                AppHarness.texts(choose.getDialog().getWindow().getDecorView()).toString());
        tap(find(choose.getDialog().getWindow().getDecorView(), "Choose a nickname"));
        // The nickname dialog is a child fragment of the chooser, so it is looked up in the
        // chooser's child manager, not the activity's.
        Dialog nickname = ((DialogFragment) choose.getChildFragmentManager().findFragmentByTag("change_dis")).getDialog();
        ((EditText) nickname.findViewById(R.id.change_nickname)).setText("Harbour Fan");
        tap(((AlertDialog) nickname).getButton(AlertDialog.BUTTON_POSITIVE));

        AppHarness.waitFor(() -> CommentsManager.isLoggedInAnonymously());
        // A recorded link_identity.json request shows the device identity was tied to the Google
        // account.
        AppHarness.waitFor(() -> !SocialSteps.requests("link_identity.json").isEmpty());
        assertEquals("Harbour Fan", CommentsManager.getAnonymousNickname());
        assertTrue(CommentsManager.isAnonymousLinkedToSocial());
        assertTrue(LocalBackend.start().state().users.stream()
                .anyMatch(u -> u.key().startsWith("AndroidDevice:") && u.displayName().equals("Harbour Fan")));
        // After the nickname is set, the chooser is being removed or already gone.
        assertTrue(choose.isRemoving() || !choose.isAdded());
    }
}
