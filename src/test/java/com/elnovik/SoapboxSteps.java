package com.elnovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.extras.ElnoVikApplication;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import elnovik.backend.LocalBackend;
import elnovik.backend.Store;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static com.elnovik.AppHarness.find;
import static com.elnovik.AppHarness.list;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the SOAPBOX tests share: reaching the community feed, signing in, composing, and finding
 * rows and the server's entries.
 */
final class SoapboxSteps {

    private SoapboxSteps() {
    }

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

    /** Taps the view showing the text (or its nearest clickable parent) in the activity. */
    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppHarness.settle();
    }

    /** Signs in as Lena (a seeded Twitter user without entries). */
    static void signIn(MainActivity home) {
        signIn(home, "tw-token-lena", 2006L, "lena");
    }

    /** Signs in from the FAB's login screen with Twitter, handing its answer back as the Twitter SDK does. */
    static void signIn(MainActivity home, String token, long userId, String screenName) {
        home.findViewById(R.id.fab).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof LoginActivity);
        LoginActivity login = (LoginActivity) AppHarness.foreground();
        CheckBox tos = login.findViewById(R.id.checkbox);
        if (tos.isShown() && !tos.isChecked()) {
            tos.performClick();
        }
        login.findViewById(R.id.twitter_container).performClick();
        AppHarness.settle();
        Intent data = new Intent().putExtra("tk", token).putExtra("ts", "tw-secret")
                .putExtra("user_id", userId).putExtra("screen_name", screenName);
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

    /** Scrolls the screen's list to the row showing the text; the row, or null. */
    static View row(Activity activity, String text) {
        RecyclerView list = list(activity.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            View v = find(list, text);
            if (v != null) {
                while (v.getParent() != list) {
                    v = (View) v.getParent();
                }
                return v;
            }
        }
        return null;
    }

    /** Scrolls the list to the text and taps it (or its nearest clickable parent). */
    static void tapInList(Activity activity, String text) {
        View row = row(activity, text);
        assertNotNull("no row shows " + text, row);
        tap(row, text);
    }

    /** Taps the view with the id inside the list row that shows the text. */
    static void tapInRow(Activity activity, String text, int id) {
        View row = row(activity, text);
        assertNotNull("no row shows " + text, row);
        row.findViewById(id).performClick();
        AppHarness.settle();
    }

    static Store.EntryView entry(String title) {
        return entry(title, null);
    }

    /** The server's entry with the title, or (title null) with the body. */
    static Store.EntryView entry(String title, String body) {
        return LocalBackend.start().state().entries.stream()
                .filter(e -> title != null ? title.equals(e.title()) : body.equals(e.body())).findFirst().orElse(null);
    }

    /** Opens the row's menu (the bottom sheet) and taps the action. */
    static void sheetAction(Activity activity, String rowText, int action) {
        tapInRow(activity, rowText, R.id.action_expand);
        View button = ShadowDialog.getLatestDialog().findViewById(action);
        assertTrue(button.isShown());
        button.performClick();
        AppHarness.settle();
    }

    static void post(MainActivity home, String title, String body) {
        ComposeSoapboxEntryActivity compose = compose(home, R.id.fab_post);
        type(compose, R.id.edit_title, title);
        type(compose, R.id.edit_body, body);
        compose.findViewById(R.id.button_post).performClick();
        AppHarness.waitFor(() -> compose.isFinishing() && shows(home, title));
    }

    /** The titles in the server's feed of the mailbox. */
    static List<String> titles(String mailbox) {
        List<String> titles = new ArrayList<>();
        ElnoVikApplication.getinstance().getAppComponent().provideNetworkService()
                .getUserGeneratedContentV3("en", mailbox).blockingFirst().result.forEach(e -> titles.add(e.getTitle()));
        return titles;
    }
}
