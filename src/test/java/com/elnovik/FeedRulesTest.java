/*
 * Tests the rules beneath the news screens by calling them directly rather than through the UI.
 * These cover how GetClustersTask builds and filters a feed page, its fallback on empty answers,
 * how CommonUtilities routes a tap on a story and reports reads, and how full content is cut into
 * rows. page() turns compact one-line cluster specs into backend-shaped JSON and parses it with
 * Gson, so each test can state its feed in a few strings. Tests that read the database or the
 * backend write the state they need first, and count requests only after a mark they take
 * themselves.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.google.gson.Gson;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fullcontent.FullContentItem;
import com.elnovik.fullcontent.FullContentItemProviderImpl;
import com.elnovik.fullcontent.FullContentToViewModelTransformer;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.video.VideoPlayerActivity;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentImageModel;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentVideoModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.TextProvider;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the news jobs: what a feed page keeps, the empty-answer fallback, where a tap on
 * a story leads, read reports, and how an article's full content is cut into rows. No test here
 * opens the home feed, so the first feed answer of the process is the one the fallback test sees.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    /**
     * 24 × 3,600,000 ms gives 86,400,000 ms.
     */
    private static final long DAY = 24 * 3600_000L;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A feed page as the backend writes it: cluster id, topics, then items as id:source:extra. */
    static List<Clusters> page(String... clusters) {
        // maxResults is set to the number of specs given.
        StringBuilder json = new StringBuilder("{\"maxResults\":" + clusters.length + ",\"clusters\":[");
        for (String c : clusters) {
            // Each spec is "id;topics;item;item…". For example, "1;World,Politics;11:Harbor
            // Herald;12:Blocked Wire" gives cluster 1, topics World and Politics, and items 11 and
            // 12.
            String[] parts = c.split(";");
            json.append("{\"clusterID\":").append(parts[0]).append(",\"filedUnder\":[");
            for (String topic : parts[1].split(",")) {
                // Each topic name is written into both the _1 and _2 fields.
                json.append("{\"_1\":\"").append(topic).append("\",\"_2\":\"").append(topic).append("\"},");
            }
            // This removes the comma after the last topic.
            json.setLength(json.length() - 1);
            // maxItemsCount counts the item parts, which is everything after the first two parts.
            json.append("],\"maxItemsCount\":").append(parts.length - 2).append(",\"relatedItems\":[");
            for (int i = 2; i < parts.length; i++) {
                // The limit of 3 keeps the extra part whole, so it can hold colons, as in
                // \"durationSeconds\":95.
                String[] item = parts[i].split(":", 3);
                json.append("{\"itemID\":").append(item[0]).append(",\"associatedSource\":\"").append(item[1])
                        .append("\",\"title\":\"Story ").append(item[0]).append("\",\"uri\":\"http://site.example/").append(item[0])
                        .append("\",\"thumbnailUrl\":\"None\",\"moreImageNames\":[]")
                        .append(item.length > 2 ? "," + item[2] : "").append("},");
            }
            json.setLength(json.length() - 1);
            json.append("]},");
        }
        // This removes the comma after the last cluster before the JSON is closed and parsed.
        json.setLength(json.length() - 1);
        return new Gson().fromJson(json + "]}", LatestNewsResultModel.class).getClusters();
    }

    static List<Long> ids(List<Clusters> clusters) {
        return clusters.stream().map(Clusters::getClusterID).collect(Collectors.toList());
    }

    static ItemMetadata metadata(long cluster, long item, boolean read, boolean readLater) {
        ItemMetadata m = new ItemMetadata();
        m.setClusterID(cluster);
        m.setItemId(item);
        m.setRead(read);
        m.setReadLater(readLater);
        // The locale is fixed at "en" for every record this builds.
        m.setLocale("en");
        return m;
    }

    @Test
    public void aFeedPageKeepsReadStateAndDropsBlockedTopicsAndSources() {
        // Sports is set up so that cluster 2, filed under Health and Sports, is dropped from the
        // list.
        TopicDBAdapter.getInstance(app()).updateOrCreate("Sports", false, 1);
        SourceDBAdapter.getInstance(app()).addBlockedSource("Blocked Wire");
        // Item 11 is stored as read, and item 31 as read later.
        ItemMetaDataDbAdapter.getInstance(app()).addReadItem(metadata(1, 11, true, false), false);
        ItemMetaDataDbAdapter.getInstance(app()).addReadItem(metadata(3, 31, false, true), true);

        List<Clusters> clusters = GetClustersTask.getUpdatedClusterList(page(
                "1;World,Politics;11:Harbor Herald;12:Blocked Wire",
                "2;Health,Sports;21:Harbor Herald",
                "3;Health;31:Harbor Herald",
                "4;Science;41:Blocked Wire"), app(), "All News");
        // Cluster 2 is gone at this step. Cluster 4 stays, because blocked sources are removed
        // only by filterBlockedSources.
        assertEquals(Arrays.asList(1L, 3L, 4L), ids(clusters));
        // The topic name of cluster 1 is Politics, the second of its two filed topics.
        assertEquals("Politics", clusters.get(0).getTopicName());
        assertTrue(clusters.get(0).isClusterRead());
        assertFalse(clusters.get(1).isClusterRead());
        assertTrue(clusters.get(1).getRelatedItems().get(0).isReadLater());

        // The list is filtered in place. Cluster 4 goes because its only item comes from a blocked
        // source. Cluster 1 keeps item 11, and its one blocked item is counted.
        GetClustersTask.filterBlockedSources(clusters, app());
        assertEquals(Arrays.asList(1L, 3L), ids(clusters));
        assertEquals(1, clusters.get(0).getRelatedItemsFiltered().size());
        assertEquals(11, clusters.get(0).getRelatedItemsFiltered().get(0).getItemID());
        assertEquals(1, clusters.get(0).getBlockedSourcesCount());
    }

    /** Runs a feed task for the URL and returns what its listener got: the response, "error", or null. */
    static Object[] fetch(String url, boolean retryOnEmpty, List<Integer> emptyPerspectives) {
        // A one-element array lets the anonymous listener hand its result back to this method.
        Object[] got = new Object[1];
        GetClustersTask.URLProvider provider = new GetClustersTask.URLProvider() {
            @Override
            public String provideURL() {
                return url;
            }

            @Override
            public int getCurrentPerspective() {
                // The current perspective matches the value given to the task's constructor below.
                return 102;
            }

            @Override
            public void onEmptyResponse(int perspective) {
                // Records each perspective the task reports as empty, so the test can check when a
                // switch was asked for.
                emptyPerspectives.add(perspective);
            }
        };
        GetClustersTask task = new GetClustersTask(app(), false, provider, new TaskListener<GetClustersTask.Response>() {
            @Override
            public void onSuccess(GetClustersTask.Response response) {
                got[0] = response;
            }

            @Override
            public void onError() {
                got[0] = "error";
            }
        }, 102);
        // The task takes the feed name and the retry flag, both as strings.
        task.execute("All News", String.valueOf(retryOnEmpty));
        // The test waits until the task is finished, then settles, so that its post-execute
        // callbacks have run. The slot stays null if neither callback ran.
        AppHarness.waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        AppHarness.settle();
        return got;
    }

    @Test
    public void anEmptyFirstAnswerAsksForTheNextPerspectiveUntilOneAnswerCame() {
        LocalBackend.start();
        LocaleManager locale = LocaleManager.getInstance();
        List<Integer> empty = new ArrayList<>();
        // A topic that does not exist gives an empty answer.
        String nothing = locale.getTopicURL(0, 10, "No Such Topic", 102);

        // On a first empty answer with retry on, the listener gets nothing, and the provider is
        // told that perspective 102 was empty.
        assertNull(fetch(nothing, true, empty)[0]);
        assertEquals(Arrays.asList(102), empty);

        GetClustersTask.Response first = (GetClustersTask.Response) fetch(locale.getAllNewsURL(0, 10, 102), true, empty)[0];
        // The first real page reports 14 results in total, of which 10 were fetched and handed
        // over.
        assertEquals(14, first.maxResults);
        assertEquals(10, first.totalItemsFetchedInTask);
        assertEquals(10, first.data.size());

        // Once any page came, an empty one is a result, not a reason to switch.
        GetClustersTask.Response none = (GetClustersTask.Response) fetch(nothing, true, empty)[0];
        // The empty answer now arrives as a response with no data, and no second empty report is
        // added.
        assertEquals(0, none.data.size());
        assertEquals(1, empty.size());
        // Changing the API path in the URL makes the task call onError.
        assertEquals("error", fetch(locale.getAllNewsURL(0, 10, 102).replace("api6", "api9"), false, empty)[0]);
    }

    @Test
    public void aTapOnAStoryLeadsByKindAndSettings() {
        LocalBackend.start();
        // The date is set 31 days back, so that this story counts as old.
        long old = System.currentTimeMillis() - 31 * DAY;
        List<Clusters> clusters = GetClustersTask.getUpdatedClusterList(page(
                "5;Sports;51:Harbor Herald:\"proprietaryContent\":true;52:Northern Wire;53:Northern Wire:\"durationSeconds\":95;54:Harbor Herald:\"publicationDate\":" + old),
                app(), "All News");
        // The clusters are stored, so that read flags can later be checked in the database.
        ClusterDBAdapter.getInstance(app()).storeClusters(clusters, "All News");
        Clusters cluster = clusters.get(0);
        List<RelatedItems> items = cluster.getRelatedItems();
        // Each item gets a link back to its cluster, which the click routing reads.
        items.forEach(i -> i.clusters = cluster);
        // The id list leaves out the video item 53. Item 52's index in it is 1, which becomes
        // bundle_index.
        long[] ids = {51, 52, 54};
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // The video item, with its durationSeconds, opens VideoPlayerActivity with its URI and is
        // marked read.
        CommonUtilities.onRelatedItemClicked(host, items.get(2), cluster, ids, true);
        Intent video = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://site.example/53", video.getStringExtra("VIDEO_URL"));
        assertTrue(items.get(2).isSourceRead());

        CommonUtilities.onRelatedItemClicked(host, items.get(1), cluster, ids, true);
        Intent article = shadowOf(host).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1, article.getIntExtra("bundle_index", -1));
        assertTrue(items.get(1).isSourceRead());

        // Skip-to-site opens the site for others' stories only, and leaves them unread.
        SharedPreference.writeBoolean("skipToSiteEnabled", true);
        // Even with skip-to-site on, the proprietary item 51 still opens in the article pager.
        CommonUtilities.onRelatedItemClicked(host, items.get(0), cluster, ids, true);
        assertEquals(ItemViewActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        RelatedItems other = items.get(3);
        // Item 54, from another source, opens on its site in WebViewActivity and stays unread.
        CommonUtilities.onRelatedItemClicked(host, other, cluster, ids, true);
        Intent site = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("http://site.example/54", site.getStringExtra("uri"));
        assertFalse(other.isSourceRead());

        // A story saved a month ago opens on its site, read.
        SharedPreference.writeBoolean("skipToSiteEnabled", false);
        // Marked read-later and 31 days old, the item goes to its site without skip-to-site, and
        // the read flag is written both to the item and to the database.
        other.setReadLater(true);
        CommonUtilities.onRelatedItemClicked(host, other, cluster, ids, true);
        assertEquals(WebViewActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertTrue(other.isSourceRead());
        assertTrue(RelatedItemDBAdapter.getInstance(app()).getRelatedItemsWithServerId(54).isSourceRead());
    }

    @Test
    public void anOpenedStoryIsReportedToTheServerOnce() {
        LocalBackend.start();
        List<Clusters> clusters = GetClustersTask.getUpdatedClusterList(page("1001;World;50002:Northern Wire"), app(), "All News");
        ClusterDBAdapter.getInstance(app()).storeClusters(clusters, "All News");
        RelatedItems item = clusters.get(0).getRelatedItems().get(0);
        // markArticleAsRead uses the item's cluster and URI, so both are set by hand on the parsed
        // item.
        item.clusters = clusters.get(0);
        item.uri = "http://northernwire.example/article/50002";

        // Reports of stories opened by earlier tests are let through before counting.
        AppHarness.settle();
        int before = LocalBackend.start().state().requests.size();
        CommonUtilities.markArticleAsRead(app(), item);
        AppHarness.waitFor(() -> LocalBackend.start().state().requests.stream().skip(before).anyMatch(r -> r.contains("item_opened.json")));
        // The read flag is cleared and the item is marked again, yet only one item_opened request
        // is sent.
        item.setSourceRead(false);
        CommonUtilities.markArticleAsRead(app(), item);
        AppHarness.settle();
        assertEquals(1, LocalBackend.start().state().requests.stream().skip(before).filter(r -> r.contains("item_opened.json")).count());
        // The first flag stored for cluster 1001 in the read map is true.
        assertTrue(ItemMetaDataDbAdapter.getInstance(app()).getReadClusterMap().get(1001L)[0]);
    }

    @Test
    public void fullContentIsCutIntoTextImageVideoRowsAndOldVideosAreLeftOut() {
        String html = "<html><body><p>One</p><img src=\"http://img.example/a.jpg\"/><p>Two</p>"
                + "<video><source src=\"http://media.example/v.mp4\"/></video><p>Three</p><p>Four</p><p>Five</p><p>Six</p></body></html>";
        // The provider turns the page into seven items, with an ad item among the later
        // paragraphs, in the asserted order.
        List<FullContentItem> items = new FullContentItemProviderImpl().provideItems(html);
        List<Integer> types = items.stream().map(FullContentItem::getType).collect(Collectors.toList());
        assertEquals(Arrays.asList(FullContentItem.TYPE_TEXT, FullContentItem.TYPE_IMAGE, FullContentItem.TYPE_TEXT,
                FullContentItem.TYPE_VIDEO, FullContentItem.TYPE_TEXT, FullContentItem.TYPE_AD, FullContentItem.TYPE_TEXT), types);

        RelatedItems fresh = new RelatedItems();
        fresh.publicationDate = System.currentTimeMillis() - 3600_000L;
        FullContentToViewModelTransformer transformer = new FullContentToViewModelTransformer(app(), new ImageLoader(app()));
        // For an item published one hour ago, the transformer makes no row for the ad item, so
        // seven items become six rows, and the video row is kept.
        List<RecyclerViewModel> rows = transformer.transform(items, fresh);
        assertEquals(Arrays.asList(SimpleTextModel.class, FullContentImageModel.class, SimpleTextModel.class,
                FullContentVideoModel.class, SimpleTextModel.class, SimpleTextModel.class),
                rows.stream().map(Object::getClass).collect(Collectors.toList()));
        // The video row's model is the video's source URL.
        assertEquals("http://media.example/v.mp4", rows.get(3).getModel());
        // For a story published 30 hours ago, the transformer leaves the video row out.
        fresh.publicationDate = System.currentTimeMillis() - 30 * 3600_000L;
        List<RecyclerViewModel> stale = transformer.transform(items, fresh);
        assertFalse(stale.stream().anyMatch(m -> m instanceof FullContentVideoModel));
    }

    @Test
    public void aSourceNameWithAPercentSignIsShownAsWritten() {
        Clusters cluster = page("7;World;71:100% Radio;72:Northern Wire;73:Harbor Herald").get(0);
        RelatedItems item = cluster.getRelatedItems().get(0);
        item.clusters = cluster;
        // The row's "sources • time" line, expanded and collapsed.
        assertEquals("100% Radio and 2 others", CommonUtilities.getMetadataText(app(), false, item, 0, 0, 0).toString().split("  \u2022  ")[0]);
        assertEquals("100% Radio + 2", CommonUtilities.getMetadataText(app(), false, item, 0, 0, 1).toString().split("  \u2022  ")[0]);
    }

    @Test
    public void aVideoWithNoImageAtAllGetsAnImagelessVideoPhoto() {
        // The item has a duration, a null thumbnail, and a video URI.
        RelatedItems video = page("8;World;81:Northern Wire:\"durationSeconds\":95,\"thumbnailUrl\":null,"
                + "\"uri\":\"https://www.youtube.com/watch?v=abc\"").get(0).getRelatedItems().get(0);
        Photo photo = video.getPhoto();
        // The photo is still of video type, but it has no image.
        assertEquals(ImageViewAspectRatioUtil.VIDEO, photo.getType());
        assertFalse(photo.hasImage());
    }

    @Test
    public void aParagraphWithInlineMarkupIsShownOnceAndALongArticleGetsThreeAdsAtMost() {
        List<FullContentItem> items = new FullContentItemProviderImpl().provideItems("<html><body><p>Hello <b>bold</b> world</p></body></html>");
        List<RecyclerViewModel> rows = new FullContentToViewModelTransformer(app(), new ImageLoader(app())).transform(items, new RelatedItems());
        // A paragraph containing inline bold markup still becomes a single row.
        assertEquals(1, rows.size());
        CharSequence html = ((TextProvider) rows.get(0).getModel()).provide();
        // The provider gives HTML text. Rendered and trimmed, it reads as one plain line.
        assertEquals("Hello bold world", CommonUtilities.trim(Html.fromHtml(html.toString())).toString());

        String longArticle = "<html><body>" + "<p>Line</p>".repeat(20) + "</body></html>";
        // Twenty paragraphs give no more than three ad items.
        assertEquals(3, new FullContentItemProviderImpl().provideItems(longArticle).stream().filter(i -> i.getType() == FullContentItem.TYPE_AD).count());
    }
}
