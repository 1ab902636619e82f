/*
 * Feed jobs driven from a launched MainActivity and checked in LocalBackend's recorded state and
 * the local database. They cover read-later saving and reading offline after an imitated restart,
 * the long-tap dialog that follows a topic and blocks a source, and unblocking from the source
 * manager. They also cover following and blocking in the topic manager, voting a crowd tag, and
 * sharing through an ordered chooser. Database adapters sit in static fields of their own type, so
 * they are cleared before each test and again for a restart. Rows are reached by text through a
 * scrolling search, since a RecyclerView binds only rows near the screen.
 */
package com.elnovik;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.menu.TopicRowView;
import com.elnovik.model.Clusters;
import com.elnovik.model.Topic;
import com.elnovik.social.CommentsManager;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;

import elnovik.backend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of saved items, the long-tap menu, blocked sources, topics, crowd tags and sharing,
 * each driven from the app's start against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicsJobsTest {

    /**
     * Title prefixes of two feed items, matched by containment; the share ping shows that FISHING
     * is item 50001.
     */
    private static final String FISHING = "Coastal nations agree";
    private static final String CHIPS = "Chip maker opens";

    @Before
    public void startWithTheNewDatabase() throws Exception {
        // Clears the adapter singletons so this test opens the database itself instead of reusing
        // one cached by an earlier test.
        forgetDatabaseAdapters();
    }

    @Test
    public void savedItemsShowInReadLaterOfflineAndAfterRestart() throws Exception {
        MainActivity home = AppHarness.launchHome();
        // One item is saved from its feed row, the other from the article screen's own row, so
        // both paths store items.
        row(home, FISHING).findViewById(R.id.imageViewReadLaterIcon).performClick();
        row(home, CHIPS).findViewById(R.id.parent).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ItemViewActivity);
        Activity article = AppHarness.foreground();
        row(article, CHIPS).findViewById(R.id.imageViewReadLaterIcon).performClick();
        article.finish();

        home.findViewById(R.id.nav_read_later).performClick();
        AppHarness.settle();
        // Read later lists both saved items, 50001 then 50004.
        assertEquals(List.of(50001L, 50004L), shownItems(home));

        // No active network plus cleared adapters act as an offline restart: the list and the
        // article must come from the database.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.finish();
        forgetDatabaseAdapters();
        MainActivity again = AppHarness.launchHome();
        again.findViewById(R.id.nav_read_later).performClick();
        AppHarness.settle();
        assertEquals(List.of(50001L, 50004L), shownItems(again));
        row(again, CHIPS).findViewById(R.id.parent).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ItemViewActivity);
        // row throws an AssertionError when the article screen never shows the title, so this call
        // is itself the check.
        row(AppHarness.foreground(), CHIPS);
    }

    @Test
    public void longTapFollowsTopicAndBlocksSource() {
        MainActivity home = AppHarness.launchHome();
        // FCM hands the app its push token once the device login is there.
        AppHarness.waitFor(CommentsManager::isLoggedInSilently);
        // The service is built by Robolectric and given the token, which the backend must then
        // record.
        Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("topics-token");
        AppHarness.waitFor(() -> String.valueOf(LocalBackend.start().state().deviceTokens).contains("topics-token"));
        DialogFragment dialog = longTap(home, FISHING);
        View view = dialog.getDialog().getWindow().getDecorView();
        // Stars the World topic in the dialog's topic rows, blocks the item's source, then applies
        // both with Done.
        find(view, v -> v instanceof TopicRowView && "World".equals(((TopicRowView) v).getTopic()))
                .findViewById(R.id.imgFavoriteTopic).performClick();
        view.findViewById(R.id.block_source).performClick();
        view.findViewById(R.id.btnDone).performClick();

        // The blocked source's item leaves the feed while the item titled "Fishing deal" stays.
        AppHarness.waitFor(() -> !shows(home, FISHING));
        assertTrue(shows(home, "Fishing deal"));
        // The token record must list World under topics and the blocked source under
        // blockedSources, in that order; (?s) lets .* cross line breaks.
        AppHarness.waitFor(() -> String.valueOf(LocalBackend.start().state().deviceTokens).matches(
                "(?s).*\"topics\":\\[\"World\"\\].*\"blockedSources\":\\[\"Harbor Herald\"\\].*"));
    }

    @Test
    public void manageSourcesUnblocksASourceBlockedFromTheLongTap() {
        MainActivity home = AppHarness.launchHome();
        View view = longTap(home, FISHING).getDialog().getWindow().getDecorView();
        view.findViewById(R.id.block_source).performClick();
        // The source manager opened from the same dialog must list the source just blocked.
        view.findViewById(R.id.manage_sources).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ManageSourceActivity);
        Activity manage = AppHarness.foreground();
        assertTrue(AppHarness.screenTexts().contains("Harbor Herald"));

        manage.findViewById(R.id.button_unblock).performClick();
        AppHarness.waitFor(() -> manage.findViewById(R.id.txtEmpty).isShown());
        // Unblocking empties the source table and shows the empty view.
        assertTrue(SourceDBAdapter.getInstance(manage).getAllSourcesNames().isEmpty());
        // onPause is delivered on the main thread as the system would; afterwards the home feed
        // must show the unblocked item again.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(manage));
        AppHarness.waitFor(() -> shows(home, FISHING));
    }

    @Test
    public void manageTopicsFollowsASearchedTopicIntoMyTopics() {
        MainActivity home = AppHarness.launchHome();
        home.findViewById(R.id.nav_my_topics).performClick();
        AppHarness.settle();
        shadowOf(home).clickMenuItem(R.id.menu_add_topic);
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ManageTopicsActivity);
        Activity manage = AppHarness.foreground();
        AppHarness.waitFor(() -> AppHarness.screenTexts().contains("Politics"));
        // The blocked icon on the Politics row blocks that topic.
        find(rowWithText(manage, "Politics"), v -> v.getId() == R.id.image_blocked).performClick();

        manage.findViewById(R.id.menu_search_topics).performClick();
        AppHarness.settle();
        SearchView search = (SearchView) find(manage.getWindow().getDecorView(), v -> v instanceof SearchView);
        // The query is typed without submitting, and results must appear for it.
        search.setQuery("tech", false);
        AppHarness.waitFor(() -> manage.findViewById(R.id.search_results).isShown()
                && AppHarness.screenTexts().contains("Technology"));
        find(rowWithText(manage, "Technology"), v -> v.getId() == R.id.image_fav).performClick();
        manage.finish();
        AppHarness.settle();

        // Finishing the manager yields RESULT_OK; the database then holds Technology as the only
        // followed topic and Politics as the only blocked one.
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        List<String> followed = new ArrayList<>();
        for (Topic t : TopicDBAdapter.getInstance(home).getFollowedTopics()) {
            followed.add(t.getTopicName());
        }
        assertEquals(List.of("Technology"), followed);
        assertEquals(List.of("Politics"), TopicDBAdapter.getInstance(home).getBlockedTopicName());
        AppHarness.waitFor(() -> shows(home, "Technology"));
    }

    @Test
    public void votedTagComesBackInTheItemsTags() {
        MainActivity home = AppHarness.launchHome();
        View row = row(home, CHIPS);
        row.findViewById(R.id.select_tag).performClick();
        AppHarness.settle();
        // The tag panel is a SelectTagFragment tagged with its canonical class name.
        View panel = home.getSupportFragmentManager().findFragmentByTag(
                com.elnovik.fragments.SelectTagFragment.class.getCanonicalName()).getView();
        ((TextView) panel.findViewById(R.id.tag3)).performClick();
        AppHarness.waitFor(() -> LocalBackend.start().state().requests.stream().anyMatch(r -> r.contains("api/post_tag.json")));
        // The row shows the vote at once.
        AppHarness.waitFor(() -> "Funny  1".equals(((TextView) row(home, CHIPS).findViewById(R.id.tag)).getText().toString()));

        row(home, CHIPS).findViewById(R.id.parent).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ItemViewActivity);
        assertEquals("Funny  1", ((TextView) row(AppHarness.foreground(), "Funny").findViewById(R.id.tag3)).getText().toString());
    }

    @Test
    public void shareOpensOrderedChooserWithItemLinkAndPingsTheServer() {
        MainActivity home = AppHarness.launchHome();
        // Three send targets are registered; the app must put the Twitter package first and the
        // others after it in registration order.
        addShareApp("com.google.android.gm");
        addShareApp("com.twitter.android");
        addShareApp("org.example.notes");
        row(home, FISHING).findViewById(R.id.imageViewShareIcon).performClick();

        // The share goes out as ACTION_CHOOSER: EXTRA_INTENT is the first target and
        // EXTRA_INITIAL_INTENTS holds the rest in order.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("com.twitter.android", first.getPackage());
        assertEquals("com.google.android.gm", ((Intent) others[0]).getPackage());
        assertEquals("org.example.notes", ((Intent) others[1]).getPackage());
        String link = "go.portal.example/";
        // Both targets' text must carry the item's short link.
        assertTrue(first.getStringExtra(Intent.EXTRA_TEXT).contains(link));
        assertTrue(((Intent) others[0]).getStringExtra(Intent.EXTRA_TEXT).contains(link));
        // The server receives a share ping ending in the shared item's path.
        AppHarness.waitFor(() -> LocalBackend.start().state().sharePings.stream().anyMatch(p -> p.endsWith("/item/50001")));
    }

    // ------------------------------------------------------------------ helpers

    static void addShareApp(String pkg) {
        // Registers an activity for the package that accepts ACTION_SEND with text/plain, so the
        // package manager offers it as a share target.
        ComponentName component = new ComponentName(pkg, pkg + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The checked mime-type exception is rethrown unchecked so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static DialogFragment longTap(MainActivity home, String title) {
        // A long click on the row's parent opens the dialog fragment tagged "dialog"; settle lets
        // its transaction commit first.
        row(home, title).findViewById(R.id.parent).performLongClick();
        AppHarness.settle();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        return dialog;
    }

    /** A new start of the app's process, as far as the database goes: its adapters open it again. */
    static void forgetDatabaseAdapters() throws Exception {
        String[] names = {"ClusterDBAdapter", "ItemMetaDataDbAdapter", "RelatedItemDBAdapter", "SourceDBAdapter", "TopicDBAdapter"};
        for (String name : names) {
            Class<?> type = Class.forName("com.elnovik.database." + name);
            for (Field f : type.getDeclaredFields()) {
                // Only static fields whose type is the class itself are nulled; other static
                // fields keep their values.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == type) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** The ids of the items the shown news list holds, in order; none when no list is shown. */
    static List<Long> shownItems(Activity activity) {
        List<Long> ids = new ArrayList<>();
        // The first shown RecyclerView in depth-first order whose adapter is a SummaryViewAdapter,
        // or null.
        RecyclerView list = (RecyclerView) find(activity.getWindow().getDecorView(),
                v -> v instanceof RecyclerView && v.isShown() && ((RecyclerView) v).getAdapter() instanceof SummaryViewAdapter);
        for (Clusters c : list == null ? List.<Clusters>of() : ((SummaryViewAdapter) list.getAdapter()).getClusters()) {
            // Each cluster adds the id of its shown item.
            ids.add(c.getShowedItem().getItemID());
        }
        return ids;
    }

    static boolean shows(Activity activity, String text) {
        return AppHarness.texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    /** The list row showing the text, scrolling the activity's lists on until one is bound. */
    static View row(Activity activity, String text) {
        // First pass scrolls every shown list to the top; the predicate always returns false so
        // find walks every view just for this side effect.
        find(activity.getWindow().getDecorView(), v -> {
            if (v instanceof RecyclerView && v.isShown()) {
                ((RecyclerView) v).scrollToPosition(0);
            }
            return false;
        });
        // Up to 40 rounds, each scrolling the shown lists by half their height and settling so new
        // rows bind; then fails, listing the screen's texts.
        for (int round = 0; round < 40; round++) {
            View found = rowWithText(activity, text);
            if (found != null) {
                return found;
            }
            find(activity.getWindow().getDecorView(), v -> {
                if (v instanceof RecyclerView && v.isShown()) {
                    v.scrollBy(0, v.getHeight() / 2);
                }
                return false;
            });
            AppHarness.settle();
        }
        throw new AssertionError("no row shows " + text + ": " + AppHarness.texts(activity.getWindow().getDecorView()));
    }

    /** The child of a RecyclerView holding a visible TextView whose text holds the given one. */
    private static View rowWithText(Activity activity, String text) {
        View label = find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text));
        View v = label;
        // Climbs from the label to the direct child of a RecyclerView; null when no label matched
        // or no list encloses it.
        while (v != null && !(v.getParent() instanceof RecyclerView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    /**
     * Depth-first and pre-order: the root is tested first, then each child's subtree in order, and
     * the first match wins.
     */
    static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
