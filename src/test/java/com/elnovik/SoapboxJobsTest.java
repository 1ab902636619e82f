package com.elnovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elnovik.features.soapbox.SoapboxManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoapboxJobsTest {

    /** Starts the app and taps the Community tab; waits for the first mailbox's feed. */
    static MainActivity openCommunity() {
        // A device has an ANDROID_ID (the anonymous login's secret); Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "soapbox-device");
        MainActivity home = AppHarness.launchHome();
        BottomNavigationView nav = home.findViewById(R.id.bottom_navigation);
        nav.findViewById(R.id.nav_community).performClick();
        AppHarness.waitFor(() -> shows(home, "The new river path is open"));
        return home;
    }

    static boolean shows(Activity activity, String text) {
        return AppHarness.texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    /** The first shown TextView under root holding the text. */
    static View find(View root, String text) {
        if (root.isShown() && root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root.isShown() && root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Taps the view showing the text (or its nearest clickable parent) in the activity. */
    static void tap(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppHarness.settle();
    }

    /** Signs in from the FAB's login screen with Twitter, handing the result back as the SDK does. */
    static void signIn(MainActivity home) {
        home.findViewById(R.id.fab).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof LoginActivity);
        LoginActivity login = (LoginActivity) AppHarness.foreground();
        CheckBox tos = login.findViewById(R.id.checkbox);
        if (tos.isShown() && !tos.isChecked()) {
            tos.performClick();
        }
        login.findViewById(R.id.twitter_container).performClick();
        AppHarness.settle();
        Intent data = new Intent().putExtra("tk", "tw-token-soapbox").putExtra("ts", "tw-secret")
                .putExtra("user_id", 7700L).putExtra("screen_name", "soapboxer");
        shadowOf(login).receiveResult(new Intent("com.twitter.sdk.android.AUTHORIZE"), Activity.RESULT_OK, data);
        // The server knows an anonymous identity of this device too: pick the Twitter one.
        AppHarness.waitFor(() -> login.isFinishing() || login.getSupportFragmentManager().findFragmentByTag("choose_identity") != null);
        DialogFragment choose = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("choose_identity");
        if (choose != null) {
            Dialog dialog = choose.getDialog();
            ((ViewGroup) dialog.findViewById(R.id.container)).getChildAt(0).performClick();
        }
        AppHarness.waitFor(() -> login.isFinishing() && SoapboxManager.isAllowedToCompose());
    }

    /** Opens the compose screen from the FAB for the type's button (fab_post, fab_poll, fab_question). */
    static ComposeSoapboxEntryActivity compose(MainActivity home, int fabId) {
        home.findViewById(R.id.fab).performClick();
        AppHarness.settle();
        home.findViewById(fabId).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ComposeSoapboxEntryActivity);
        return (ComposeSoapboxEntryActivity) AppHarness.foreground();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void communityFeedShowsEachMailboxInATab() {
        MainActivity home = openCommunity();
        System.out.println("TEXTS " + AppHarness.texts(home.getWindow().getDecorView()));
        assertTrue(home.findViewById(R.id.fab).isShown());
    }

    @Test
    public void composedPostPollAndQuestionComeBackInTheirFeedsAndDetails() {
        MainActivity home = openCommunity();
        signIn(home);
        ComposeSoapboxEntryActivity compose = compose(home, R.id.fab_post);
        type(compose, R.id.edit_title, "Lanterns on the bridge");
        type(compose, R.id.edit_body, "The old bridge got new lanterns last night.");
        compose.findViewById(R.id.button_post).performClick();
        AppHarness.waitFor(() -> compose.isFinishing() && shows(home, "Lanterns on the bridge"));
        tap(home, "Lanterns on the bridge");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxItemActivity
                && shows(AppHarness.foreground(), "The old bridge got new lanterns last night."));

        ComposeSoapboxEntryActivity poll = compose(home, R.id.fab_poll);
        type(poll, R.id.edit_title, "Best bakery in town?");
        ViewGroup options = poll.findViewById(R.id.options_container);
        ((EditText) options.getChildAt(0).findViewById(R.id.edit_option)).setText("Corner Bakery");
        ((EditText) options.getChildAt(1).findViewById(R.id.edit_option)).setText("Mill Street");
        poll.findViewById(R.id.container_poll_duration).performClick();
        AppHarness.settle();
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ((DialogFragment) poll.getSupportFragmentManager()
                .findFragmentByTag(com.elnovik.fragments.PollDurationPickerDialog.TAG)).getDialog();
        ((android.widget.NumberPicker) picker.findViewById(R.id.picker_days)).setValue(2);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        System.out.println("POLL " + AppHarness.screenTexts());
        poll.findViewById(R.id.button_post).performClick();
        AppHarness.waitFor(() -> poll.isFinishing() && shows(home, "Best bakery in town?"));
        tap(home, "Best bakery in town?");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxItemActivity
                && shows(AppHarness.foreground(), "Mill Street"));
        System.out.println("POLLDETAIL " + AppHarness.screenTexts());

        tap(home, "Questions");
        AppHarness.waitFor(() -> shows(home, "When does the common charger rule start?"));
        ComposeSoapboxEntryActivity question = compose(home, R.id.fab_question);
        type(question, R.id.edit_title, "Where can I recycle old batteries?");
        question.findViewById(R.id.button_post).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxQuestionActivity
                && shows(AppHarness.foreground(), "Where can I recycle old batteries?"));
        AppHarness.waitFor(() -> shows(home, "Where can I recycle old batteries?"));
        System.out.println("QDETAIL " + AppHarness.screenTexts());
        System.out.println("HOME " + AppHarness.texts(home.getWindow().getDecorView()));
    }
}
