/*
 * Drives the launcher's news screens end to end under Robolectric, with the LocalBackend
 * answering. Each test checks both what the screens show and the request strings the backend
 * recorded. home() notes how many requests came before the launch, then waits for the first feed
 * page to render. requests() searches only the requests after that mark, so each test reaches
 * home() first, either directly or through openFirstStory. The view helpers find lists, rows and
 * texts. Where earlier requests could be counted too, a test takes a count just before an action
 * or uses a story that no other test opens.
 */
package com.elnovik;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsService;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.fragments.MyTopicsFragment;
import com.elnovik.fragments.SummaryViewFragment;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.video.VideoPlayerActivity;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news jobs from the launcher: the feed, My Topics, the article pager, reading on the site,
 * more coverage and videos, search, font size and list density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedJobsTest.ToastWithoutText.class)
public class FeedJobsTest {

    /** Android's Toast takes a null text (WebViewFragment starts its progress toast with one); Robolectric's shadow does not. */
    @Implements(Toast.class)
    public static class ToastWithoutText extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // A null text becomes an empty string before it reaches the shadow. Any other text
            // passes through unchanged.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    /** Requests of this test only: the backend stand-in lives as long as the test class. */
    private static int firstRequest;

    /**
     * Matching is by plain substring, so a part must be written exactly as the request was
     * recorded, including %20 for spaces and the query string. For example, if 40 requests came
     * before the last home() call, firstRequest is 40 and only entries from index 40 on are
     * searched. Before any home() call, firstRequest is 0 and the whole log is searched.
     */
    static List<String> requests(String part) {
        return LocalBackend.start().state().requests.stream().skip(firstRequest).filter(r -> r.contains(part)).collect(Collectors.toList());
    }

    static MainActivity home() {
        // The size is taken before the launch, so the launch's own feed requests fall after the
        // mark and are counted.
        firstRequest = LocalBackend.start().state().requests.size();
        MainActivity home = AppHarness.launchHome();
        // A story text containing "fishing limits" appears only once the first feed page has been
        // bound, so callers can read the list as soon as this returns.
        AppHarness.waitFor(() -> AppHarness.screenTexts().stream().anyMatch(t -> t.contains("fishing limits")));
        return home;
    }

    static RecyclerView list(Fragment fragment) {
        // getView() is null until the fragment has created its view, so this is only called after
        // a wait or settle.
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    static RecyclerView allNews(MainActivity home) {
        // The All News fragment is looked up by its tag, the all_news string, not by its position
        // in the pager.
        return list(home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.all_news)));
    }

    /** The row at the position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // The list scrolls first and settles so that the holder for the position is bound.
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and the
        // .itemView call would then throw.
        list.scrollToPosition(position);
        AppHarness.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth-first search in child order. It returns the first view whose whole text equals the
     * given text, or null if no view in the tree matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shows(String text) {
        // This checks for a substring across every text on screen, unlike withText, which needs an
        // exact match inside one view tree.
        return AppHarness.screenTexts().stream().anyMatch(t -> t.contains(text));
    }

    static ItemViewActivity openFirstStory(MainActivity home) {
        // The click goes to the row's parent view. The helper then waits until ItemViewActivity is
        // in front and the first story's body text is showing.
        row(allNews(home), 0).findViewById(R.id.parent).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ItemViewActivity && shows("most threatened species"));
        return (ItemViewActivity) AppHarness.foreground();
    }

    static View inArticle(ItemViewActivity item, int id) {
        // Only the pager's current page is searched, so after setCurrentItem the lookup reaches
        // the new page once it is current.
        return item.getCurrentFragment().getView().findViewById(id);
    }

    static Intent nextStarted() {
        // Each call takes one recorded activity intent from the application shadow. It returns
        // null when no intent is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void allNewsLoadsPageByPageAndThePerspectivesResortIt() {
        MainActivity home = home();
        RecyclerView list = allNews(home);
        SummaryViewAdapter adapter = (SummaryViewAdapter) list.getAdapter();
        // The first page holds 10 clusters, and the second cluster in the default order is 1002.
        assertEquals(10, adapter.getClusters().size());
        assertEquals(1002, adapter.getClusters().get(1).getClusterID());

        // Scrolling to the last row makes the list load the next page. The request asks from
        // offset 10 with a count of 25, and the list grows from 10 to 14 clusters.
        list.scrollToPosition(adapter.getItemCount() - 1);
        AppHarness.waitFor(() -> adapter.getClusters().size() == 14);
        // Exactly one next-page request confirms the list did not ask twice while it was scrolled
        // to the end.
        assertEquals(1, requests("get_mixed_summary_global/0/All%20Topics/10/25.json?sortBy=newest").size());

        // Choosing Major replaces the list rather than appending to it. It drops to 6 clusters,
        // and the selected perspective becomes 101.
        withText(home.getPerspectivesView(), "Major").performClick();
        AppHarness.waitFor(() -> adapter.getClusters().size() == 6);
        assertEquals(101, home.getSelectedPerspective());
        assertEquals(Typeface.BOLD, ((TextView) withText(home.getPerspectivesView(), "Major")).getTypeface().getStyle());
        assertEquals("Newest is no longer bold once Major is chosen", Typeface.NORMAL,
                ((TextView) withText(home.getPerspectivesView(), "Newest")).getTypeface().getStyle());
        // The Major request starts again at offset 0 with the proprietaryContent flag. After it,
        // the second cluster changes from 1002 to 1006.
        assertEquals(1, requests("get_mixed_summary_global/24/All%20Topics/0/10.json?proprietaryContent=1").size());
        assertEquals(1006, adapter.getClusters().get(1).getClusterID());
    }

    @Test
    public void myTopicsShowsATabPerTopicAddedOnManageTopics() {
        MainActivity home = home();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_my_topics);
        // My Topics starts with its empty state, because no topic is followed yet.
        AppHarness.settle();
        assertTrue(shows(home.getString(R.string.empty_state_my_topics_title)));

        shadowOf(home).clickMenuItem(R.id.menu_add_topic);
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ManageTopicsActivity);
        ManageTopicsActivity manage = (ManageTopicsActivity) AppHarness.foreground();
        // The loop below reads children 0 and 1, so this waits for more than one row in the first
        // fragment's list.
        AppHarness.waitFor(() -> list(manage.getSupportFragmentManager().getFragments().get(0)).getChildCount() > 1);
        RecyclerView popular = list(manage.getSupportFragmentManager().getFragments().get(0));
        List<String> followed = new ArrayList<>();
        // The first two popular topics are followed by tapping their fav icons. Their names are
        // kept in the same order, to check the tab order later.
        for (int i = 0; i < 2; i++) {
            followed.add(((TextView) popular.getChildAt(i).findViewById(R.id.text_topic_name)).getText().toString());
            popular.getChildAt(i).findViewById(R.id.image_fav).performClick();
        }
        // Finishing returns to home, which builds one tab for All Topics plus one per followed
        // topic: 1 + 2 = 3.
        manage.finish();
        AppHarness.settle();

        TabLayout tabs = (TabLayout) ((ViewGroup) home.findViewById(R.id.appbar)).getChildAt(1);
        assertEquals(3, tabs.getTabCount());
        assertEquals(home.getString(R.string.all_topics), tabs.getTabAt(0).getText().toString());
        // Tabs follow the order of following, so the second topic followed sits at index 2.
        assertEquals(followed.get(1), tabs.getTabAt(2).getText().toString());
        // The All Topics tab fetches the followed topics together, with their names joined by "/"
        // in a single path.
        AppHarness.waitFor(() -> !requests("get_my_news_global/0/0/10/Business/Politics.json").isEmpty());

        // Selecting a topic's tab requests that topic alone. The test then waits for a visible
        // child SummaryViewFragment that has rows.
        tabs.getTabAt(2).select();
        AppHarness.waitFor(() -> !requests("get_my_news_global/0/0/10/" + followed.get(1) + ".json").isEmpty());
        MyTopicsFragment myTopics = (MyTopicsFragment) home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.my_topics));
        AppHarness.waitFor(() -> myTopics.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SummaryViewFragment && f.getUserVisibleHint() && list(f).getAdapter().getItemCount() > 0));
    }

    @Test
    public void tappingAStoryOpensTheArticlePagerAndMarksItRead() {
        ItemViewActivity item = openFirstStory(home());
        // Opening story 50001 fetches its JSON and its HTML once each, and also loads its
        // comments.
        assertEquals(1, requests("get_item/50001.json?proprietaryContent=1").size());
        assertEquals(1, requests("android/get_item/50001.html").size());
        assertFalse(requests("get_cluster_comments/50001.json").isEmpty());
        // The read flag reaches the database asynchronously, so the test waits for it rather than
        // asserting at once.
        AppHarness.waitFor(() -> RelatedItemDBAdapter.getInstance(item).getRelatedItemsWithServerId(50001).isSourceRead());

        // Swiping to the coral story (no other test opens it) marks it read and tells the server once.
        assertFalse(RelatedItemDBAdapter.getInstance(item).getRelatedItemsWithServerId(50008).isSourceRead());
        // The count is taken just before the swipe, so any earlier reports are not attributed to
        // it.
        int opened = requests("item_opened.json").size();
        ((ViewPager) item.findViewById(R.id.item_pager)).setCurrentItem(3);
        // Page index 3 of the pager is the coral story.
        AppHarness.waitFor(() -> shows("Researchers grow coral twice as fast"));
        assertEquals(3, item.currentPagerIndex());
        assertTrue(RelatedItemDBAdapter.getInstance(item).getRelatedItemsWithServerId(50008).isSourceRead());
        assertEquals(opened + 1, requests("item_opened.json").size());
    }

    @Test
    public void readOnTheSiteFollowsTheBrowserSettings() {
        MainActivity home = home();
        ItemViewActivity item = openFirstStory(home);
        RelatedItems story = item.getVisibleItem();
        // With no custom-tabs browser installed, the icon opens WebViewActivity in the app, and it
        // loads the story's URI.
        inArticle(item, R.id.imageViewWebviewIcon).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof WebViewActivity);
        WebView page = AppHarness.foreground().findViewById(R.id.webView);
        assertEquals(story.getUri(), shadowOf(page).getLastLoadedUrl());

        // A browser that offers custom tabs gets the page in a tab.
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser.example";
        browser.activityInfo.name = "org.browser.example.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        ComponentName tabs = new ComponentName("org.browser.example", "org.browser.example.Tabs");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        inArticle(item, R.id.imageViewWebviewIcon).performClick();
        Intent tab = nextStarted();
        assertEquals("org.browser.example", tab.getPackage());
        assertEquals(story.getUri(), tab.getDataString());

        // The external browser setting wins over custom tabs. The intent has no package, so the
        // system picks the app that handles it.
        SharedPreference.writeBoolean("externalBrowserEnabled", true);
        inArticle(item, R.id.imageViewWebviewIcon).performClick();
        Intent external = nextStarted();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertNull(external.getPackage());
        assertEquals(story.getUri(), external.getDataString());

        // Skip-to-site opens a story that is not the site's own straight from the feed, unread.
        SharedPreference.writeBoolean("externalBrowserEnabled", false);
        // The setting is written before the row is tapped, so the feed tap reads the new value.
        SharedPreference.writeBoolean("skipToSiteEnabled", true);
        AppHarness.settle();
        // The second row is used because, per the assertion below, its story is opened on the site
        // in a tab instead of in the pager.
        row(allNews(home), 1).findViewById(R.id.parent).performClick();
        tab = nextStarted();
        assertEquals("org.browser.example", tab.getPackage());
        assertEquals(((SummaryViewAdapter) allNews(home).getAdapter()).getClusters().get(1).getShowedItem().getUri(), tab.getDataString());
        // Opening through skip-to-site leaves story 50004 unread in the database.
        assertFalse(RelatedItemDBAdapter.getInstance(home).getRelatedItemsWithServerId(50004).isSourceRead());
    }

    @Test
    public void moreCoverageAndVideosOfAStory() {
        ItemViewActivity item = openFirstStory(home());
        // More coverage opens a list of the story's three source articles, in the asserted order.
        inArticle(item, R.id.option_more_sources).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof CoverageVideoFeedActivity && titles(AppHarness.foreground()).size() == 3);
        assertEquals(List.of("Coastal nations agree on shared fishing limits after all-night talks",
                "Fishing deal: what changes for small harbours",
                "Seafood prices expected to rise slightly under new catch caps"), titles(AppHarness.foreground()));

        // The cup semi-final (third story) has a video among its sources and one in its text.
        ((ViewPager) item.findViewById(R.id.item_pager)).setCurrentItem(2);
        // The wait needs three things: page 2 must be current, its item must be 50006, and its
        // video count must read "1". Only then does the videos option apply to this story.
        AppHarness.waitFor(() -> item.getVisibleItem() != null && item.getVisibleItem().getItemID() == 50006
                && inArticle(item, R.id.option_videos_text) != null
                && ((TextView) inArticle(item, R.id.option_videos_text)).getText().toString().equals("1"));
        inArticle(item, R.id.option_videos).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof CoverageVideoFeedActivity && titles(AppHarness.foreground()).size() == 1);
        assertEquals("Watch: the last-minute header that decided the semi-final", titles(AppHarness.foreground()).get(0));
        // The URI is read from the adapter before the tap, so it can be compared with the player's
        // extra afterwards.
        String videoUri = ((SummaryViewAdapter) list(AppHarness.foreground()).getAdapter()).getClusters().get(0).getShowedItem().getUri();
        row(list(AppHarness.foreground()), 0).findViewById(R.id.parent).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof VideoPlayerActivity);
        assertEquals(videoUri, AppHarness.foreground().getIntent().getStringExtra("VIDEO_URL"));
        assertTrue(videoUri.endsWith("/article/50007"));

        RecyclerView article = inArticle(item, R.id.recycler_view).findViewById(R.id.recycler_view);
        int video = 0;
        // The loop walks positions until it finds the first row with view type 9114, whose
        // video_thumbnail is tapped next. Nothing bounds the loop, so the test relies on that row
        // being present.
        while (article.getAdapter().getItemViewType(video) != 9114) {
            video++;
        }
        row(article, video).findViewById(R.id.video_thumbnail).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ExoPlayerVideoActivity);
        // The inline video starts ExoPlayerVideoActivity with the clip address in "video_uri". A
        // source video instead starts VideoPlayerActivity with "VIDEO_URL".
        assertEquals("http://media.elnovik.example/clips/final-goal.mp4", AppHarness.foreground().getIntent().getStringExtra("video_uri"));
    }

    static RecyclerView list(android.app.Activity activity) {
        // This overload searches the whole activity and returns the first recycler_view in tree
        // order.
        return activity.findViewById(R.id.recycler_view);
    }

    /** The titles a coverage list holds, in order. */
    static List<String> titles(android.app.Activity coverage) {
        // Titles come from the adapter's cluster list, not from the views, so rows that are not
        // laid out still count.
        return ((SummaryViewAdapter) list(coverage).getAdapter()).getClusters().stream()
                .map(c -> c.getShowedItem().getTitle()).collect(Collectors.toList());
    }

    @Test
    public void menuSearchListsTheMatchingItemsAndOpensOne() {
        MainActivity home = home();
        // Search is reached through the home menu and opens its own activity.
        AppHarness.tapMenu(home, R.id.action_search);
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof SearchActivity);
        android.app.Activity search = AppHarness.foreground();
        androidx.appcompat.widget.SearchView field = search.findViewById(R.id.search_view);

        // Passing true submits the query, which runs the search.
        field.setQuery("coral tanks", true);
        AppHarness.waitFor(() -> titles(search).size() == 1);
        assertEquals("Researchers grow coral twice as fast in warm-water tanks", titles(search).get(0));
        // The result row also shows the article's source name.
        assertTrue(shows("Lab Notes Weekly"));

        field.setQuery("common charger", true);
        AppHarness.waitFor(() -> titles(search).size() == 2);
        assertEquals(List.of("Phone makers agree on a common charger for new models",
                "Common charger rule: how much waste it could save"), titles(search));

        field.setQuery("zeppelin", true);
        // A query with no match shows the empty view with no_search_results, formatted with the
        // query.
        AppHarness.waitFor(() -> titles(search).isEmpty() && search.findViewById(R.id.empty_view).isShown());
        assertTrue(shows(search.getString(R.string.no_search_results, "zeppelin")));
        // The query for "common charger" has been sent to the backend exactly once at this point.
        assertEquals(1, requests("api3/en/search/common%20charger.json").size());

        field.setQuery("common charger", true);
        AppHarness.waitFor(() -> titles(search).size() == 2);
        // This taps the second of the two results, which is item 50014.
        row(list(search), 1).findViewById(R.id.parent).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ItemViewActivity
                && ((ItemViewActivity) AppHarness.foreground()).getVisibleItem() != null
                && ((ItemViewActivity) AppHarness.foreground()).getVisibleItem().getItemID() == 50014);
        // Once App Indexing connects, the shown page is selected again: it stays the second one.
        ItemViewActivity opened = (ItemViewActivity) AppHarness.foreground();
        // The test waits for the App Indexing log line. Only then does it check that the
        // re-selected page is still index 1 and has not jumped back to the first.
        AppHarness.waitFor(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("AppIndex").stream()
                .anyMatch(log -> log.msg.startsWith("App Indexing API: Indexed recipe Common charger rule")));
        assertEquals(1, opened.currentPagerIndex());
    }

    @Test
    public void fontSizeAndListDensityChangeTheLists() {
        MainActivity home = home();
        ItemViewActivity item = openFirstStory(home);
        // The title size is taken before the change, so the later check only needs a larger size,
        // not an exact one.
        float title = ((TextView) inArticle(item, R.id.textViewArticleTitle)).getTextSize();
        shadowOf(item).clickMenuItem(R.id.actionFontSize);
        // The menu item opens a popup. Its plus button is found through the application's most
        // recent popup window.
        View plus = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.imgFontPlus);
        plus.performClick();
        AppHarness.settle();
        assertEquals(1, SharedPreference.readInteger("font_size_item", 0));
        assertTrue(((TextView) inArticle(item, R.id.textViewArticleTitle)).getTextSize() > title);
        // Three more taps after the first would make 4, yet the stored value stays at 3, so the
        // article font size stops at 3.
        for (int i = 0; i < 3; i++) {
            plus.performClick();
        }
        assertEquals(3, SharedPreference.readInteger("font_size_item", 0));

        TextView feedTitle = row(allNews(home), 0).findViewById(R.id.title);
        float feedSize = feedTitle.getTextSize();
        // Changing the font size from the coverage list writes font_size, a value separate from
        // font_size_item, and it also enlarges the home feed titles.
        inArticle(item, R.id.option_more_sources).performClick();
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof CoverageVideoFeedActivity);
        shadowOf(AppHarness.foreground()).clickMenuItem(R.id.actionFontSize);
        plus = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.imgFontPlus);
        plus.performClick();
        AppHarness.settle();
        assertEquals(1, SharedPreference.readInteger("font_size", 0));
        assertTrue(((TextView) row(allNews(home), 0).findViewById(R.id.title)).getTextSize() > feedSize);
        // Two more taps from 1 stop at 2, so the list font size is capped at 2.
        plus.performClick();
        plus.performClick();
        assertEquals(2, SharedPreference.readInteger("font_size", 0));

        // Under the default list mode, row metadata reads "and 2 others". After list_mode becomes
        // 1, it reads "+ 2".
        assertTrue(AppHarness.texts(row(allNews(home), 0)).stream().anyMatch(t -> t.startsWith("Harbor Herald and 2 others")));
        shadowOf(home).clickMenuItem(R.id.list_mode);
        AppHarness.settle();
        assertEquals(1, SharedPreference.readInteger("list_mode", 0));
        assertTrue(AppHarness.texts(row(allNews(home), 0)).stream().anyMatch(t -> t.startsWith("Harbor Herald + 2")));
    }
}
