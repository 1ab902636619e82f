package com.elnovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.extras.ElnoVikApplication;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import elnovik.backend.LocalBackend;
import elnovik.backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

    /** Signs in as Lena (a seeded Twitter user) from the FAB's login screen, handing Twitter's answer back as its SDK does. */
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
        Intent data = new Intent().putExtra("tk", "tw-token-lena").putExtra("ts", "tw-secret")
                .putExtra("user_id", 2006L).putExtra("screen_name", "lena");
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

    static RecyclerView list(View root) {
        if (root instanceof RecyclerView && root.isShown()) {
            return (RecyclerView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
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

    @Test
    public void communityFeedShowsAMailboxPerTabAndComposingAsksForLogin() {
        MainActivity home = openCommunity();
        TabLayout tabs = (TabLayout) ((ViewGroup) home.findViewById(R.id.appbar)).getChildAt(1);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Questions", tabs.getTabAt(2).getText().toString());
        assertTrue(shows(home, "How do you get to work?"));
        tap(home, "Questions");
        AppHarness.waitFor(() -> shows(home, "When does the common charger rule start?"));

        home.findViewById(R.id.fab).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof LoginActivity);
        assertEquals(2, AppHarness.foreground().getIntent().getIntExtra("login_activity_action_type", 0));
    }

    @Test
    public void composedPostPollAndQuestionComeBackInTheirFeedsAndDetails() {
        MainActivity home = openCommunity();
        signIn(home);
        post(home, "Lanterns on the bridge", "The old bridge got new lanterns last night.");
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
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker_days)).setValue(2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        poll.findViewById(R.id.button_post).performClick();
        AppHarness.waitFor(() -> poll.isFinishing() && shows(home, "Best bakery in town?"));
        tap(home, "Best bakery in town?");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxItemActivity
                && shows(AppHarness.foreground(), "Mill Street"));

        // A question goes to the mailbox of the tab it was written from.
        tap(home, "Questions");
        AppHarness.waitFor(() -> shows(home, "When does the common charger rule start?"));
        ComposeSoapboxEntryActivity question = compose(home, R.id.fab_question);
        type(question, R.id.edit_title, "Where can I recycle old batteries?");
        question.findViewById(R.id.button_post).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxQuestionActivity
                && shows(AppHarness.foreground(), "Where can I recycle old batteries?"));
        AppHarness.waitFor(() -> shows(home, "Where can I recycle old batteries?"));

        assertEquals("General", entry("Lanterns on the bridge").mailbox());
        assertEquals("Questions", entry("Where can I recycle old batteries?").mailbox());
        assertEquals("Twitter:2006", entry("Best bakery in town?").author());
        // the server's feeds list them
        List<String> general = titles("General");
        assertTrue(general.containsAll(Arrays.asList("Lanterns on the bridge", "Best bakery in town?")));
        assertTrue(titles("Questions").contains("Where can I recycle old batteries?"));
    }

    /** The titles in the server's feed of the mailbox. */
    static List<String> titles(String mailbox) {
        List<String> titles = new ArrayList<>();
        ElnoVikApplication.getinstance().getAppComponent().provideNetworkService()
                .getUserGeneratedContentV3("en", mailbox).blockingFirst().result.forEach(e -> titles.add(e.getTitle()));
        return titles;
    }

    @Test
    public void answerAppearsUnderItsQuestionAndIsAccepted() {
        MainActivity home = openCommunity();
        signIn(home);
        tap(home, "Questions");
        ComposeSoapboxEntryActivity compose = compose(home, R.id.fab_question);
        type(compose, R.id.edit_title, "Where to get a flu vaccination after work?");
        compose.findViewById(R.id.button_post).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxQuestionActivity);
        SoapboxQuestionActivity question = (SoapboxQuestionActivity) AppHarness.foreground();
        // The answer bot offers the news item sharing the most words with the question; the asker copies it.
        AppHarness.waitFor(() -> row(question, "Where to get a seasonal vaccination after work") != null);
        tapInRow(question, "Where to get a seasonal vaccination after work", R.id.text_accept_answer);
        AppHarness.waitFor(() -> LocalBackend.start().state().entries.stream()
                .anyMatch(e -> e.author().equals("Elnovik:Elnovik_AnswerBot") && e.accepted()));

        tap(question, "Reply");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ComposeSoapboxAnswerActivity);
        ComposeSoapboxAnswerActivity answer = (ComposeSoapboxAnswerActivity) AppHarness.foreground();
        AppHarness.waitFor(() -> shows(answer, "Where to get a flu vaccination after work?"));
        type(answer, R.id.edit_body, "The clinic on Mill Street is open until eight.");
        answer.findViewById(R.id.text_publish).performClick();
        AppHarness.waitFor(() -> answer.isFinishing() && row(question, "The clinic on Mill Street is open until eight.") != null);
        tapInRow(question, "The clinic on Mill Street is open until eight.", R.id.action_best_answer);
        AppHarness.waitFor(() -> entry(null, "The clinic on Mill Street is open until eight.").accepted());
        assertFalse(LocalBackend.start().state().entries.stream().anyMatch(e -> e.author().equals("Elnovik:Elnovik_AnswerBot") && e.accepted()));
    }

    @Test
    public void detailScreensShowPostPollResultsQuestionAnswersAndAnswer() {
        MainActivity home = openCommunity();
        tap(home, "The new river path is open");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxItemActivity
                && shows(AppHarness.foreground(), "Benches every few hundred metres"));

        // a closed poll shows its final results: Yes 2 of 2
        View museum = row(home, "Should the museum stay open late on Fridays?");
        museum.performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxItemActivity
                && shows(AppHarness.foreground(), "100%"));
        assertTrue(shows(AppHarness.foreground(), "Final results"));

        tap(home, "Questions");
        AppHarness.waitFor(() -> shows(home, "When does the common charger rule start?"));
        tap(home, "When does the common charger rule start?");
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SoapboxQuestionActivity
                && row(AppHarness.foreground(), "Shops can sell the stock they already have.") != null);
        SoapboxQuestionActivity question = (SoapboxQuestionActivity) AppHarness.foreground();
        assertNotNull(row(question, "Only to new models sold from next year"));

        // an answer opens with its comments
        tapInRow(question, "Shops can sell the stock they already have.", R.id.action_comments);
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof CommentsListActivity
                && shows(AppHarness.foreground(), "Shops can sell the stock they already have."));
    }

    @Test
    public void votesOnePollVoteThenResultsReportBlockAndDeleteOwnEntry() {
        MainActivity home = openCommunity();
        signIn(home);
        // one vote for the poll, then its results with that vote counted: Train 2, Bus 1, Cycling 1 of 4
        find(row(home, "How do you get to work?"), "Bus").performClick();
        AppHarness.waitFor(() -> AppHarness.texts(row(home, "How do you get to work?")).containsAll(Arrays.asList("50%", "25%", "0%")));
        assertEquals("Bus", entry("How do you get to work?").pollVotes().get("Twitter:2006"));

        tapInRow(home, "The new river path is open", R.id.action_down_vote);
        AppHarness.waitFor(() -> entry("The new river path is open").downVotes() == 1);
        tapInRow(home, "The new river path is open", R.id.action_up_vote);
        AppHarness.waitFor(() -> entry("The new river path is open").upVotes() == 3);
        assertEquals(0, entry("The new river path is open").downVotes());
        assertTrue(AppHarness.texts(row(home, "The new river path is open")).contains("3"));

        sheetAction(home, "Should the museum stay open late on Fridays?", R.id.action_report);
        assertNull(row(home, "Should the museum stay open late on Fridays?"));
        sheetAction(home, "How do you get to work?", R.id.action_block);
        AppHarness.waitFor(() -> row(home, "How do you get to work?") == null);

        post(home, "Lost umbrella", "Left a green umbrella on the tram.");
        sheetAction(home, "Lost umbrella", R.id.action_delete);
        AppHarness.waitFor(() -> !entry("Lost umbrella").shown());
        assertNull(row(home, "Lost umbrella"));
        assertFalse(titles("General").contains("Lost umbrella"));
    }
}
