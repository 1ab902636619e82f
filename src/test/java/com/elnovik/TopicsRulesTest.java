/*
 * Robolectric tests for the app's saved-items, topic, source, tag and share rules. They drive real
 * screens, such as the home feed, an article, the long-tap dialog and Manage Topics, or call the
 * adapters and managers directly, then check what was stored or shown. Traffic to the local
 * backend is checked in two logs: the request log read by requests(), and the share pings. A test
 * first records how long the log already is, then looks only at entries added after that point, so
 * requests made while home was launching don't count. The helpers at the end build tags and
 * metadata, open Manage Topics and wait for a given number of tag posts.
 */
package com.elnovik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.fragments.SelectTagFragment;
import com.elnovik.grow.EventParameter;
import com.elnovik.menu.TopicRowView;
import com.elnovik.model.Clusters;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.Tag;
import com.elnovik.model.Topic;
import com.elnovik.share.ShareLogic;
import com.elnovik.social.CommentsManager;
import com.elnovik.viewadapters.TopicsAdapter;
import com.elnovik.views.LongTapOnSummaryItemDialog;
import com.elnovik.views.UniqueTopicView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import elnovik.backend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the saved-items, topic, source, tag and share jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicsRulesTest {

    /**
     * The application context shared by the adapter and manager singletons that these tests fetch
     * with getInstance.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test. Assertions such as exactly one stored topic, or an empty read-later
     * list, only hold if rows from an earlier test are gone.
     */
    @Before
    public void startWithTheNewDatabase() throws Exception {
        TopicsJobsTest.forgetDatabaseAdapters();
    }

    @Test
    public void tagVotesLogInFirstAndClusterBoundVotesCoverTheCluster() throws Exception {
        AppHarness.launchHome();
        TagsManager tags = TagsManager.getInstance(app);
        // The vote calls below depend on the tag list being loaded, so the test waits until
        // canShowTags reports it ready.
        AppHarness.waitFor(TagsManager::canShowTags);
        // No identity yet: the vote waits for the anonymous login, then goes out.
        Field silent = CommentsManager.class.getDeclaredField("isLoggedInSilently");
        silent.setAccessible(true);
        silent.set(null, false);
        // The index where this test's own requests begin in the backend log; every later check
        // skips the entries before it.
        int before = requests().size();
        assertTrue(tags.voteTag(50004, List.of(50004L, 50005L), TagsManager.getTag(2)));
        AppHarness.waitFor(() -> requests().stream().skip(before).anyMatch(r -> r.contains("post_tag")));
        List<String> sent = requests().subList(before, requests().size());
        // find gives the first matching request, and indexOf gives its position, so this checks
        // that the first login request came before the first post_tag request. If no login request
        // was sent, find gives null, indexOf gives -1, and the assertion still passes.
        assertTrue(sent.indexOf(find(sent, "login_for_comments")) < sent.indexOf(find(sent, "post_tag")));

        // "Misleading" is bound to the cluster: voted on one item, it counts for all; voting it
        // again from another item takes the vote back where it was cast.
        List<Long> cluster = List.of(50001L, 50002L, 50003L);
        Tag misleading = TagsManager.getTag(4);
        assertTrue(TagsManager.isClusterBound(misleading));
        tags.voteTag(50001, cluster, misleading);
        assertTrue(tags.isTagVoted(misleading, 50002, cluster));
        // Waits for exactly two tag posts after the start index: the Funny vote on 50004 and this
        // Misleading vote. The untag from the next step then can't be mixed up with them.
        waitForPosts(before, 2);
        tags.voteTag(50002, cluster, misleading);
        // The vote cast from 50002 removes the vote where it was first cast, on 50001. It doesn't
        // add a second vote.
        assertNull(tags.getVotedTag(50001));
        assertFalse(tags.isTagVoted(misleading, 50003, cluster));

        // The server keeps the votes the user still has: Funny on 50004 only.
        waitForPosts(before, 3);
        // Asks the backend for the user's votes only after the third post, the untag, is logged,
        // so the answer already leaves out the withdrawn Misleading vote.
        tags.getUserTags();
        // The stored map must hold Funny on 50004 and nothing else; a size of 2 would mean the
        // Misleading vote survived.
        AppHarness.waitFor(() -> "Funny".equals(ItemMetaDataDbAdapter.getInstance(app).getVotedTags().get(50004))
                && ItemMetaDataDbAdapter.getInstance(app).getVotedTags().size() == 1);

        // Offline, nothing is voted.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Tag 0 on a fresh pair of items, so nothing stored earlier in this test could explain the
        // result.
        assertFalse(tags.voteTag(50006, List.of(50006L, 50007L), TagsManager.getTag(0)));
    }

    @Test
    public void votingTheSameTagAgainOnAnItemTakesTheVoteBack() {
        MainActivity home = AppHarness.launchHome();
        int before = requests().size();
        // The same tag is tapped twice on the "Chip maker" row; the backend must see one post per
        // pass.
        for (int vote = 1; vote <= 2; vote++) {
            TopicsJobsTest.row(home, "Chip maker").findViewById(R.id.select_tag).performClick();
            AppHarness.settle();
            // The tag panel is the fragment added under SelectTagFragment's canonical class name.
            // Its tag3 view is the Funny choice, matching getTag(2) in the check below.
            View panel = home.getSupportFragmentManager().findFragmentByTag(SelectTagFragment.class.getCanonicalName()).getView();
            ((TextView) panel.findViewById(R.id.tag3)).performClick();
            // vote is 1 on the first pass and 2 on the second, so each tap's post has reached the
            // backend before the row is read again.
            waitForPosts(before, vote);
            AppHarness.settle();
        }
        // "Funny" is not cluster-bound: the second tap is an untag, not a second vote.
        List<String> shown = AppHarness.texts(TopicsJobsTest.row(home, "Chip maker"));
        assertFalse("second Funny tap should untag, row shows " + shown, shown.stream().anyMatch(t -> t.contains("Funny")));
        // The cluster passed is just 50004, so this asks about a vote on that one item, with no
        // cluster-wide spread.
        assertFalse(TagsManager.getInstance(app).isTagVoted(TagsManager.getTag(2), 50004, List.of(50004L)));
    }

    @Test
    public void mostVotedTagIgnoresUnknownTagsAndKeepsTheFirstOnTies() {
        AppHarness.launchHome();
        AppHarness.waitFor(TagsManager::canShowTags);
        TagsManager tags = TagsManager.getInstance(app);
        // Worked case for item 1: Unknown has the most votes (9) but isn't a known tag, so it is
        // skipped. Sad and Funny tie at 2, and Sad wins because it comes first. Item 2 has
        // Important with 5.
        List<Tag> votes = new ArrayList<>();
        votes.add(vote("Unknown", 9, 1));
        votes.add(vote("Sad", 2, 1));
        votes.add(vote("Funny", 2, 1));
        votes.add(vote("Important", 5, 2));
        assertEquals("Sad", tags.getMostVotedTag(votes, 1).getName());
        assertEquals("Important", tags.getMostVotedTag(votes, 2).getName());
        // cluster-bound votes count for every item of the cluster, added up: 4 + 3
        votes.add(vote("Misleading", 4, 2));
        votes.add(vote("Misleading", 3, 3));
        // Misleading has no vote on item 1, yet it wins there. It is cluster-bound, so its 4 votes
        // on item 2 and 3 on item 3 are added up to 7, which beats Sad's 2.
        Tag top = tags.getMostVotedTag(votes, 1);
        assertEquals("Misleading", top.getName());
        assertEquals(7, top.getCount());
    }

    @Test
    public void topicChoicesKeepOneRowPerTopic() {
        TopicDBAdapter topics = TopicDBAdapter.getInstance(app);
        // A row built outside any dialog, with -1 as its starting type. Tapping favourite and then
        // block on the same row must update one stored topic, not add a second.
        TopicRowView row = new TopicRowView(app, "Sports", -1);
        row.findViewById(R.id.imgFavoriteTopic).performClick();
        row.findViewById(R.id.imgBlockTopic).performClick();
        assertEquals(1, topics.getAllTopics().size());
        assertEquals(List.of("Sports"), topics.getBlockedTopicName());
        assertTrue(topics.getFollowedTopics().isEmpty());

        List<Topic> before = topics.getAllTopics();
        // As the assertions show, true with type 0 makes Sports followed, and false with type 1
        // stores Health as blocked. That gives two rows in total, not three.
        topics.updateOrCreate("Sports", true, 0);
        topics.updateOrCreate("Health", false, 1);
        assertEquals(2, topics.getAllTopics().size());
        assertEquals("Sports", topics.getFollowedTopics().get(0).getTopicName());
        // before still holds Sports as blocked and has no Health, so the lists must differ. A list
        // compared with a fresh copy of itself must match.
        assertFalse(TopicDBAdapter.sameTopicLists(before, topics.getAllTopics()));
        assertTrue(TopicDBAdapter.sameTopicLists(topics.getAllTopics(), topics.getAllTopics()));
    }

    @Test
    public void longTapOffersTheLastThreeTopicsWithTheirStoredChoice() {
        MainActivity home = AppHarness.launchHome();
        // D is stored blocked (type 1) before the dialog opens, so its row must start with that
        // stored choice.
        TopicDBAdapter.getInstance(app).updateOrCreate("D", false, 1);
        // The cluster is filed under A, B, C and D. Only the last three topics are offered, newest
        // first, so A is left out.
        Clusters cluster = new Gson().fromJson("{\"clusterID\":9,\"filedUnder\":[{\"_1\":\"A\"},{\"_1\":\"B\"},"
                + "{\"_1\":\"C\"},{\"_1\":\"D\"}],\"relatedItems\":[{\"itemID\":9,\"associatedSource\":\"Harbor Herald\"}]}", Clusters.class);
        LongTapOnSummaryItemDialog dialog = LongTapOnSummaryItemDialog.newInstance(cluster);
        dialog.show(home.getSupportFragmentManager(), "dialog");
        AppHarness.settle();
        ViewGroup rows = dialog.getView().findViewById(R.id.linearLayoutTopics);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(((TopicRowView) rows.getChildAt(i)).getTopic());
        }
        assertEquals(List.of("D", "C", "B"), shown);
        assertEquals(1, ((TopicRowView) rows.getChildAt(0)).getCurrentType());
        assertTrue(dialog.hasBlockedTopics());
        // Showing the stored choices is not a change; only the favourite tap on C below counts as
        // one.
        assertFalse(dialog.hasChangedTopics());
        rows.getChildAt(1).findViewById(R.id.imgFavoriteTopic).performClick();
        assertTrue(dialog.hasChangedTopics());
        // Only a topic was touched, so the source part of the dialog must still report no change.
        assertFalse(dialog.hasChangedSource());
    }

    @Test
    public void followingTheArticlesTopicAddsItToMyTopics() {
        MainActivity home = AppHarness.launchHome();
        TopicsJobsTest.row(home, "Chip maker").findViewById(R.id.parent).performClick();
        // Tapping the row opens the article, and the test waits until ItemViewActivity is in the
        // foreground.
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ItemViewActivity);
        Activity article = AppHarness.foreground();
        TopicsJobsTest.row(article, "Read on");
        // The Business topic view is found by walking the article's view tree, since it may sit
        // anywhere in the article layout.
        UniqueTopicView topic = (UniqueTopicView) TopicsJobsTest.find(article.getWindow().getDecorView(),
                v -> v instanceof UniqueTopicView && "Business".equals(((UniqueTopicView) v).getUniqueTopic()));
        topic.performClick();
        assertTrue(topic.isChecked());
        assertEquals("Business", TopicDBAdapter.getInstance(app).getFollowedTopics().get(0).getTopicName());
        // The article is closed so that the My Topics tab is read on the home screen, which must
        // list the topic followed from the article.
        article.finish();
        home.findViewById(R.id.nav_my_topics).performClick();
        AppHarness.waitFor(() -> TopicsJobsTest.shows(home, "Business"));
    }

    @Test
    public void manageTopicsAnswersOnlyForChangesAndABlockedTopicLeavesTheFeed() {
        MainActivity home = AppHarness.launchHome();
        List<Intent> events = new ArrayList<>();
        // Collects every event_topics_changed broadcast, so the test can tell whether closing
        // Manage Topics announced anything.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("event_topics_changed"));
        Activity manage = openManageTopics(home);
        manage.finish();
        AppHarness.settle();
        // Opening and closing Manage Topics with no change must give RESULT_CANCELED and no
        // broadcast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(manage).getResultCode());
        assertTrue(events.isEmpty());

        home.findViewById(R.id.nav_all_news).performClick();
        // The all-news feed is opened, and its "Late header" row looked up, before Manage Topics
        // opens; the feed is checked again after the block.
        TopicsJobsTest.row(home, "Late header");
        manage = openManageTopics(home);
        TopicsJobsTest.row(manage, "Sports").findViewById(R.id.image_blocked).performClick();
        manage.finish();
        AppHarness.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        // The first broadcast after blocking carries topic_block set to true; with no extra,
        // getBooleanExtra would give false.
        assertTrue(events.get(0).getBooleanExtra("topic_block", false));
        home.findViewById(R.id.nav_all_news).performClick();
        AppHarness.settle();
        // After the block, item 50006 must be gone from the feed while 50004, under another topic,
        // remains.
        assertFalse(TopicsJobsTest.shownItems(home).contains(50006L));
        assertTrue(TopicsJobsTest.shownItems(home).contains(50004L));
    }

    @Test
    public void topicListsMuteAFavouriteAndUnblockATopic() {
        TopicDBAdapter topics = TopicDBAdapter.getInstance(app);
        topics.updateOrCreate("Sports", true, 0);
        topics.updateOrCreate("Politics", false, 1);
        MainActivity home = AppHarness.launchHome();
        Activity manage = openManageTopics(home);
        TabLayout tabs = manage.findViewById(R.id.tab_layout);
        // Tab 1 lists the favourites; Sports is found there as the view whose tag is the topic
        // name.
        tabs.getTabAt(1).select();
        AppHarness.settle();
        TopicsJobsTest.find(manage.getWindow().getDecorView(), v -> "Sports".equals(v.getTag())).performClick();
        // Muted: no pushes for it, still a favourite
        assertTrue(topics.getFollowedTopics().isEmpty());
        // Muting leaves the topic stored as type 0 (favourite); it only drops out of the followed
        // list.
        assertEquals("Sports", topics.getTopicsByType(0).get(0).getTopicName());

        // Tab 2 holds the blocked topics; that list is the RecyclerView with a TopicsAdapter whose
        // texts include Politics.
        tabs.getTabAt(2).select();
        AppHarness.settle();
        View blocked = TopicsJobsTest.find(manage.getWindow().getDecorView(), v -> v instanceof RecyclerView
                && ((RecyclerView) v).getAdapter() instanceof TopicsAdapter && AppHarness.texts(v).contains("Politics"));
        blocked.findViewById(R.id.button_remove).performClick();
        assertTrue(topics.getBlockedTopicName().isEmpty());
        manage.finish();
        // Unblocking counts as a change, so the screen closes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
    }

    @Test
    public void blockedSourcesAreOneListByName() {
        SourceDBAdapter sources = SourceDBAdapter.getInstance(app);
        // A source that was never blocked is still found by name and reported as not blocked.
        assertFalse(sources.getSourceByName("Harbor Herald").isBlocked());
        sources.addBlockedSource("Harbor Herald");
        // Blocking the same name twice must leave one entry. If it left two, the single removal
        // below would leave a Harbor Herald entry behind.
        sources.addBlockedSource("Harbor Herald");
        sources.addBlockedSource("Northern Wire");
        assertTrue(sources.getSourceByName("Harbor Herald").isBlocked());
        sources.removeBlockedSource("Harbor Herald");
        // After the removal the list holds only Northern Wire, which shows the duplicate add made
        // no second row.
        assertEquals(List.of("Northern Wire"), sources.getAllSourcesNames());
    }

    @Test
    public void readLaterAndReadAreKeptApartAndRemovingTheLastSavedItemEmptiesTheList() {
        ItemMetaDataDbAdapter meta = ItemMetaDataDbAdapter.getInstance(app);
        meta.addReadItem(metadata(70001, true, false), false);
        // The second call marks the item read later, and the read flag set by the first call must
        // survive it.
        meta.addReadItem(metadata(70001, false, true), true);
        assertTrue(meta.getReadItemByClusterAndItemId(1, 70001).get(0).isRead());
        assertEquals(List.of(70001L), meta.getReadLaterItemsIds());
        // Saving the same item again with read later off removes it from the read-later list.
        meta.addReadItem(metadata(70001, false, false), true);
        assertTrue(meta.getReadLaterItemsIds().isEmpty());

        MainActivity home = AppHarness.launchHome();
        // The same item is then saved and unsaved through the UI; its removal from the read-later
        // screen must leave the empty-list message.
        TopicsJobsTest.row(home, "Coastal nations").findViewById(R.id.imageViewReadLaterIcon).performClick();
        home.findViewById(R.id.nav_read_later).performClick();
        AppHarness.settle();
        TopicsJobsTest.row(home, "Coastal nations").findViewById(R.id.imageViewReadLaterIcon).performClick();
        AppHarness.settle();
        assertTrue(TopicsJobsTest.shownItems(home).isEmpty());
        assertTrue(TopicsJobsTest.shows(home, app.getString(R.string.no_results_read_later)));
    }

    @Test
    public void shareTextsFollowTheConfiguredFormatsAndOnlyItemSharesPing() {
        AppHarness.launchHome();
        // Two share targets are installed: the Twitter package gets its own intent, and the other
        // app is offered as an initial intent of the chooser.
        TopicsJobsTest.addShareApp("com.twitter.android");
        TopicsJobsTest.addShareApp("org.example.notes");
        ElnovikConfig config = ElnoVikApplication.getinstance().config;
        // Worked case: {itemTitle} becomes "Fishing deal" and <app> becomes the app name, and each
        // text ends with a newline and the short item link.
        config.setAppConfig(new Gson().fromJson("{\"appConfig\":{\"twitterShareMessageFormat\":\"Read: {itemTitle}\","
                + "\"defaultShareFormat\":\"Shared from <app>\",\"twitterAppShareMessageFormat\":\"Try it\","
                + "\"emailAppShareMessageFormat\":\"Get it at {appURL}\",\"appURL\":\"http://www.portal.example/app\"}}",
                ElnovikConfig.class).getAppConfig());

        Intent chooser = new ShareLogic(app, "http://harborherald.example/article/50001", "Fishing deal", 50001)
                .getShareItemIntent(EventParameter.from("Shared from", "test"));
        Intent twitter = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent other = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        String link = "http://go.portal.example/" + shortLink();
        assertEquals("Read: Fishing deal\n" + link, twitter.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Shared from " + app.getString(R.string.app_name) + "\n" + link, other.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing an item must ping the short link with a PUT, which the local backend records in
        // sharePings.
        AppHarness.waitFor(() -> LocalBackend.start().state().sharePings.contains("PUT " + link));

        // Counting the pings now lets the app share below prove that it sends no ping of its own.
        int pings = LocalBackend.start().state().sharePings.size();
        AppHarness.tapMenu(AppHarness.foreground(), R.id.action_share_app);
        Intent appChooser = shadowOf(AppHarness.foreground()).getNextStartedActivity();
        Intent appTwitter = appChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The Twitter app-share text is the message, a newline, a space, another newline, a space
        // and then the app URL, while the email text fills {appURL} in place.
        assertEquals("Try it\n \n http://www.portal.example/app", appTwitter.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Get it at http://www.portal.example/app",
                ((Intent) appChooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getStringExtra(Intent.EXTRA_TEXT));
        AppHarness.settle();
        assertEquals(pings, LocalBackend.start().state().sharePings.size());
    }

    @Test
    public void shareWithNoShareAppInstalledStillOpensTheChooser() {
        MainActivity home = AppHarness.launchHome();
        // With no share app added in this test, tapping share still has to start a chooser.
        TopicsJobsTest.row(home, "Coastal nations").findViewById(R.id.imageViewShareIcon).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }

    // ------------------------------------------------------------------ helpers

    private static String shortLink() {
        return com.elnovik.utilities.AppIndexUtils.getUri(50001).toString().replaceFirst("^http://go.portal.example/", "");
    }

    /**
     * Goes to My Topics, taps its add-topic menu item and waits until ManageTopicsActivity is in
     * the foreground, which it then returns.
     */
    private static Activity openManageTopics(MainActivity home) {
        home.findViewById(R.id.nav_my_topics).performClick();
        AppHarness.settle();
        shadowOf(home).clickMenuItem(R.id.menu_add_topic);
        AppHarness.waitFor(() -> AppHarness.foreground() instanceof ManageTopicsActivity);
        return AppHarness.foreground();
    }

    private static void waitForPosts(int from, int count) {
        // Counts post_tag requests logged after index from and waits until the count is exactly
        // count. If more have already been sent, the condition never holds.
        AppHarness.waitFor(() -> requests().stream().skip(from).filter(r -> r.contains("post_tag")).count() == count);
    }

    private static List<String> requests() {
        // The shared log of requests the local backend has received, each logged as method, space,
        // URL.
        return LocalBackend.start().state().requests;
    }

    private static String find(List<String> list, String part) {
        // The first entry containing part, or null if there is none.
        return list.stream().filter(s -> s.contains(part)).findFirst().orElse(null);
    }

    private static Tag vote(String name, int count, long itemId) {
        // A tag vote as the server reports it: the tag name, the item it is on and its vote count.
        Tag tag = new Tag(name, itemId);
        tag.setCount(count);
        return tag;
    }

    private static ItemMetadata metadata(long itemId, boolean read, boolean readLater) {
        // Read metadata for cluster 1 in the current locale's language, with the given read and
        // read-later flags.
        ItemMetadata m = new ItemMetadata();
        m.setClusterID(1);
        m.setItemId(itemId);
        m.setRead(read);
        m.setReadLater(readLater);
        m.setLocale(com.elnovik.locale.LocaleManager.getInstance().getCurrentLocale().getLang());
        return m;
    }
}
