/*
 * Keeps the fixed set of five article tags, the user's votes on items and per-item tag counts, and
 * syncs them with the content server. fetchTags loads the tag list from a one-hour preference
 * cache or over the network, assigns display colors, and sets the flag that canShowTags and most
 * lookups check first. voteTag and cancelTag update an in-memory vote map, per-item tag lists and
 * the item database before postTag sends the change, while setTags feeds per-item counts in.
 * Cluster-bound tags are counted and voted across all items of a cluster, other tags per item.
 */
package com.elnovik.extras;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.data.DataManager;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.TagView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static com.elnovik.utilities.LogUtils.LOGE;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGW;

/**
 * Handle user's tags on articles.
 */
public class TagsManager {

    public final static String TAG = TagsManager.class.getSimpleName();
    /**
     * Exactly this many tags are accepted from cache or network; initColors pairs each position
     * with one of five color resources, and canShowTags rejects a list of any other size.
     */
    public static final int TAGS_COUNT = 5;

    /**
     * Created on the first getInstance call; later calls return it whatever context they pass.
     */
    private static TagsManager mInstance;

    /**
     * Set before the network request and cleared in both callbacks; while set, fetchTags reads the
     * cached string instead of starting a second request.
     */
    private volatile boolean fetchInProgress;
    private Context mCon;
    private final HTTPSConnection client;
    /**
     * Item id to the name of the tag the user voted on that item, loaded once from the item
     * database in the constructor and then kept in step with it by persistInMemory and cancelTag.
     */
    private LongSparseArray<String> votedTags;
    /**
     * Item id, or cluster id through the three-argument setTags, to that item's tag list with vote
     * counts; filled by setTags and changed locally when voting or cancelling.
     */
    private LongSparseArray<List<Tag>> itemTags;

    // Tags fetched from Cache or Network
    private static volatile List<Tag> tags;

    /**
     * Computed once when the class loads, from the locale active then; updateURLs must run to
     * point the endpoints at another locale's host.
     */
    private static String URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
    private static String URL_BASE_HTTPS =
            LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");

    private static String URL_TAGS = URL_BASE + "api/tags.json";
    public static String URL_POST_TAG = URL_BASE_HTTPS + "api/post_tag.json";
    public static String URL_USER_TAGS = URL_BASE_HTTPS + "api/get_user_item_tags.json";

    /**
     * True only after a tag list of the right size was parsed and colored; cleared when a network
     * fetch starts, so canShowTags is false until that fetch or a cache read succeeds.
     */
    private static volatile boolean validTagsResponse;

    /**
     * The first call builds the instance, which also starts a tag fetch.
     */
    public static TagsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TagsManager(context);
        }
        return mInstance;
    }

    private TagsManager(Context context) {
        // The application context is kept because the instance is static and lives as long as the
        // process.
        mCon = context.getApplicationContext();
        client = new HTTPSConnection(mCon);
        // Votes saved in earlier sessions are restored here; getUserTags later writes server votes
        // to the database but not to this map.
        votedTags = ItemMetaDataDbAdapter.getInstance(mCon).getVotedTags();
        itemTags = new LongSparseArray<>();
        // Construction starts fetchTags, so tags may be ready or still loading when getInstance
        // returns.
        fetchTags();
    }

    /**
     * Either refreshes tags from the preference cache, when the one-hour timestamp under tags_r_t
     * is fresh or a network fetch is already running, or starts an async GET whose callback stores
     * the list, colors it and writes both cache keys. Results arrive through the static fields,
     * not a return value.
     */
    public void fetchTags() {

        // check current content language
        if (!isValidLanguageForTags()) {
            // An unsupported content language hides tags by clearing the flag; the cached list is
            // left as it is.
            validTagsResponse = false;
            return;
        }

        // return cached tags
        if (fetchInProgress || !CacheUtil.isCacheExpired("tags_r_t",
                TimeUnit.HOURS.toMillis(1L))) {

            // Also reached while a network fetch is pending, so the cached list is served
            // meanwhile.
            try {
                String tagsFromMemory = SharedPreference.readString("tags_r", "");
                Type tagsListType = new TypeToken<ArrayList<Tag>>() {}.getType();
                // Gson yields null for an empty string, so a cleared cache ends in the null branch
                // below.
                tags = new Gson().fromJson(tagsFromMemory, tagsListType);
                // Unlike the network path, the shared list is replaced before this check;
                // canShowTags still rejects it because the flag is cleared and the size is checked
                // again.
                if (tags == null || tags.size() != TAGS_COUNT) {
                    validTagsResponse = false;
                    // Wiping the cached string keeps the bad payload from being read again.
                    SharedPreference.writeString("tags_r", "");
                    return;
                }
                initColors();
                validTagsResponse = true;
            } catch (RuntimeException e) {
                LOGE(TAG, e.getMessage());
                LOGI(TAG, "Can not parse tags response");
            }
            return;
        }

        // Fetch tags from network
        fetchInProgress = true;
        validTagsResponse = false;
        client.getDataAsync(URL_TAGS, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Clearing the flag lets the next fetchTags call try the network again once the
                // cache has expired.
                fetchInProgress = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                fetchInProgress = false;
                // A failed status ends the fetch without touching the tags or the flag.
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                // The body is read in full; OkHttp's string() also closes it.
                String responseString = response.body().string();
                try {
                    Type tagsListType = new TypeToken<ArrayList<Tag>>() {}.getType();
                    // The shared list is replaced only after the count check, so on a wrong-sized
                    // response the old tags stay while validTagsResponse stays false until a
                    // later successful fetch.
                    List<Tag> fetchedTags = new Gson().fromJson(responseString, tagsListType);
                    if (fetchedTags == null || fetchedTags.size() != TAGS_COUNT) {
                        return;
                    }
                    tags = fetchedTags;
                    initColors();
                    // The raw JSON, not the colored list, is cached, so initColors recomputes
                    // colors on each cache read.
                    SharedPreference.writeString("tags_r", responseString);
                    // This timestamp drives the one-hour expiry check at the top of fetchTags.
                    SharedPreference.writeLong("tags_r_t", System.currentTimeMillis());
                    validTagsResponse = true;
                } catch (RuntimeException e) {
                    LOGE(TAG, e.getMessage());
                    LOGI(TAG, "Can not parse tags response");
                }
            }
        });
    }

    /**
     * Resolves a display color for each of the five tags: the tag's own hex string when it parses,
     * otherwise the color resource at the same position. Example: tag index 3 with hex "abc123"
     * becomes #abc123; with an empty or unparsable hex it gets R.color.tag4.
     */
    private void initColors() {
        if (tags.size() != TAGS_COUNT) {
            LOGW(TAG, "Could not initialize tags colors");
            return;
        }

        int[] colors = new int[TAGS_COUNT];
        colors[0] = ContextCompat.getColor(mCon, R.color.tag1);
        colors[1] = ContextCompat.getColor(mCon, R.color.tag2);
        colors[2] = ContextCompat.getColor(mCon, R.color.tag3);
        colors[3] = ContextCompat.getColor(mCon, R.color.tag4);
        colors[4] = ContextCompat.getColor(mCon, R.color.tag5);

        for (int i = 0; i < TAGS_COUNT; i++) {
            String hrxColor = tags.get(i).getHexColor();
            if (TextUtils.isEmpty(hrxColor)) {
                tags.get(i).setColor(colors[i]);
            } else {
                try {
                    int desiredColor = Color.parseColor(validateColor(hrxColor));
                    tags.get(i).setColor(desiredColor);
                } catch (IllegalArgumentException iae) {
                    tags.get(i).setColor(colors[i]);
                }
            }
        }
    }

    /**
     * Adds the leading # that Color.parseColor requires; a value that already has one is returned
     * unchanged.
     */
    private String validateColor(String hex) {
        if (!hex.startsWith("#")) {
            hex = "#".concat(hex);
        }
        return hex;
    }

    /**
     * Most lookups below call this first and, when it is false, return defaults: a placeholder
     * tag, false, or no match.
     */
    public static boolean canShowTags() {
        return (validTagsResponse && tags != null && tags.size() == TAGS_COUNT);
    }

    /**
     * Sends one vote for an item to the server; an empty tag name leaves out the tag property,
     * which is how cancelTag withdraws a vote. Nothing is posted without a login or with item id
     * 0, and the outcome is only logged.
     */
    public void postTag(final long itemId, final Tag tag) {
        if (!CommentsManager.isLoggedIn() && !CommentsManager.isLoggedInSilently()) {
            LOGW(TAG, "Could not post tag without being logged in first!");
            return;
        }

        if (itemId == 0) {
            LOGW(TAG, "cancelTag , itemId = 0");
            return;
        }

        // Starts from the base JSON built by CommentsManager, then adds the tag name and
        // forArticle with the item id.
        JsonObject obj = CommentsManager.getBaseJsonObject();
        if (!TextUtils.isEmpty(tag.getName())) {
            obj.addProperty("tag", tag.getName());
        }
        obj.addProperty("forArticle", itemId);

        new HTTPSConnection(mCon).postDataAsync(URL_POST_TAG, obj.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGI(TAG, "Error posting tag");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    LOGI(TAG, "Tagged posted successfully - " + tag);
                } else {
                    LOGI(TAG, "Error posting tag");
                }
                response.close();
            }
        });
    }

    /**
     * Returns the shared Tag object itself, so changes to it affect later lookups; position must
     * be in 0..4 or List.get throws.
     */
    public static Tag getTag(int position) {
        if (!canShowTags()) {
            Log.w(TAG, "Calling getTag while canShowTag is false, returning dummy tag");
            return new Tag("");
        }
        return tags.get(position);
    }

    /**
     * For a cluster-bound tag the vote may sit on any item of the cluster; for other tags only the
     * given item's stored name is compared.
     */
    public boolean isTagVoted(Tag tag, long itemId, List<Long> clusterItems) {
        String votedTag = votedTags.get(itemId);
        if (isClusterBound(tag)) {// check vote in all items of the cluster
            return isTagVotedInAnyItem(tag, clusterItems);
        }
        return !TextUtils.isEmpty(votedTag) && votedTag.equals(tag.getName());
    }

    /**
     * Null when the user has no stored vote on the item.
     */
    public String getVotedTag(long itemId) {
        return votedTags.get(itemId);
    }

    /**
     * Withdraws a vote locally in this order: database entry, the item's count, with the entry
     * dropped when its count is 1 or less, the in-memory vote, then posts an empty-named copy.
     * Example: a per-item tag with count 3 in the item's list drops to 2; for a cluster-bound tag
     * countOfTag first sums the equal entries in this one list.
     */
    public void cancelTag(long itemId, Tag tag) {
        LOGI(TAG, "cancelTag - " + tag);

        if (itemId == 0) {
            LOGW(TAG, "cancelTag , itemId = 0");
            return;
        }

        // Passing null clears the stored tag for the item.
        ItemMetaDataDbAdapter.getInstance(mCon).setTag(null, itemId);

        // locally remove count and list of tags
        List<Tag> itemTags = this.itemTags.get(itemId);
        if (itemTags != null && itemTags.contains(tag)) {
            Tag itemTag = itemTags.get(itemTags.indexOf(tag));
            if (itemTag.getCount() <= 1) {
                itemTags.remove(itemTag);
            } else {
                int count = countOfTag(itemTags, tag, itemId);
                itemTag.setCount(count - 1);
            }
        }

        votedTags.remove(itemId);
        // A renamed copy is posted so the caller's tag, and any list holding it, keeps its name.
        Tag cancelTag = new Tag(tag);
        cancelTag.setName("");
        postTag(itemId, cancelTag);
    }

    /**
     * Returns false only when offline or when item id is 0; true means the vote was handled or an
     * anonymous login was started, whose callback posts the tag later without changing local
     * state.
     */
    public boolean voteTag(final long itemId, List<Long> clusterItems, final Tag tag) {

        if (!NetworkUtil.isNetworkAvailable(mCon)) {
            return false;
        }

        if (itemId == 0) {
            LOGW(TAG, "cancelTag , itemId = 0");
            return false;
        }

        LOGI(TAG, "votingTag - " + tag);

        if (!CommentsManager.isLoggedIn() && !CommentsManager.isLoggedInSilently()) {
            // register silently with server for tags purpose
            loginAnonymouslyForTags(itemId, tag);

        } else {

            // Looks up an existing vote so a repeated vote cancels it and a vote in a cluster with
            // a cluster-bound vote is moved.
            Tag votedTag = getVotedTag(tag, itemId, clusterItems);
            LOGI(TAG, "found existingVoteTag - " + votedTag);
            // check for vote switch
            if (votedTag != null) {
                // Cancels on the item that holds the vote, which for cluster-bound tags can differ
                // from itemId.
                if (tag.equals(votedTag)) { // voting for same tag ? cancel tag
                    cancelTag(votedTag.getItemId(), tag);
                } else if (isClusterBound(votedTag)) {
                    cancelTag(votedTag.getItemId(), votedTag); // cancel vote in voted item
                    // Local state changes before posting and is not rolled back when the request
                    // fails.
                    persistInMemory(itemId, tag); // vote in the given item
                    postTag(itemId, tag);
                }

            } else {
                // add new vote
                persistInMemory(itemId, tag);
                if (CommentsManager.isLoggedIn() || CommentsManager.isLoggedInSilently()) {
                    postTag(itemId, tag);
                }

            }
        }
        return true;
    }

    /**
     * Cluster-bound tags are looked up across the cluster; other tags are found only when the
     * given item already holds that same vote. A null result makes voteTag post it as a new vote,
     * which on the server replaces any other vote on the item.
     */
    private Tag getVotedTag(Tag tag, long itemId, List<Long> clusterItems) {
        // Example: with cluster items [7, 8] where only 8 holds a vote, the result is a Tag with
        // that vote's name and item id 8, whatever name was asked for.
        if (isClusterBound(tag)) {
            // return first vote in the cluster
            for (Long currentItemId : clusterItems) {
                String voteTag = getVotedTag(currentItemId);
                if (!TextUtils.isEmpty(voteTag)) {
                    Tag vTag = new Tag(voteTag);
                    vTag.setItemId(currentItemId);
                    return vTag;
                }
            }
        } else if (tag.getName().equals(getVotedTag(itemId))) {
            Tag vTag = new Tag(getVotedTag(itemId));
            vTag.setItemId(itemId);
            return vTag;
        }
        return null;
    }

    /**
     * Records a vote in the database, the vote map and the item's tag list; on a first vote the
     * given Tag object itself is added to the list with its count set to 1.
     */
    private void persistInMemory(long itemId, Tag tag) {
        if (itemId == 0) {
            // Only logged; the vote is still stored under id 0.
            LOGW(TAG, "cancelTag , itemId = 0");
        }

        ItemMetaDataDbAdapter.getInstance(mCon).setTag(tag, itemId);
        votedTags.put(itemId, tag.getName());

        // get or create list of tags
        List<Tag> itemTags = this.itemTags.get(itemId);
        if (itemTags == null) {
            itemTags = new ArrayList<>();
            // The new list is registered through setTags so the additions below go straight into
            // the stored list.
            setTags(itemId, itemTags);
        }

        // get or create tag
        if (itemTags.contains(tag)) {
            Tag itemTag = itemTags.get(itemTags.indexOf(tag));
            // The new count comes from countOfTag, so a cluster-bound tag gets the sum of equal
            // entries in this list plus one.
            int count = countOfTag(itemTags, tag, itemId);
            itemTag.setCount(count + 1);

        } else {
            tag.setCount(1);
            itemTags.add(tag);
        }
    }

    @SuppressWarnings("unused")
    private boolean isCancelVote(Tag tag, long itemId, List<Long> clusterItems) {
        if (isClusterBound(tag)) {
            // check votes in all items of the cluster
            for (Long currentItemId : clusterItems) {
                String voteTag = votedTags.get(currentItemId);
                if (!TextUtils.isEmpty(voteTag) && tag.equals(new Tag(voteTag))) {
                    return true;
                }
            }
        } else {
            String voteTag = votedTags.get(itemId);
            Tag vTag = new Tag(voteTag);
            if (tag.equals(vTag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first item whose stored vote has the tag's name; an empty list gives false.
     */
    private boolean isTagVotedInAnyItem(Tag tag, List<Long> itemIds) {
        boolean isTagVotedInAnyItem = false;
        long currentItem;
        String voteTag;
        for (Long itm : itemIds) {
            currentItem = itm;
            voteTag = votedTags.get(currentItem);
            if (!TextUtils.isEmpty(voteTag) && voteTag.equals(tag.getName())) {
                isTagVotedInAnyItem = true;
                break;
            }
        }
        return isTagVotedInAnyItem;
    }

    /**
     * Looks the color up among the known tags by equality, falling back to Color.BLUE when none
     * matches.
     */
    public static int colorOf(Tag tag) {
        for (Tag t : tags) {
            if (t.equals(tag)) {
                return t.getColor();
            }
        }
        return Color.BLUE;
    }

    /**
     * Builds fresh copies of all known tags with counts for this item or cluster, so callers can
     * change them without touching the shared list. Example: if the cluster's lists hold a
     * cluster-bound tag with counts 2 and 1, its copy gets 3; a per-item tag gets the count of its
     * entry for itemId, else 0.
     */
    public ArrayList<Tag> getItemsTags(long itemId, List<Long> clusterItems) {

        ArrayList<Tag> clonedTags = new ArrayList<>();

        for (Tag tag : tags) {  // copy each of the known tags
            clonedTags.add(new Tag(tag));
        }

        List<Tag> tagsOfItems = getAllItemTags(clusterItems);

        // compute count number of the tag in all of cluster's items
        for (Tag tag : clonedTags) {
            tag.setCount(countOfTag(tagsOfItems, tag, itemId));
            tag.setItemId(itemId);
        }

        return clonedTags;
    }

    /**
     * Concatenates the stored lists of the given items in order; returns null, not an empty list,
     * when none has a list, which countOfTag treats as zero.
     */
    public List<Tag> getAllItemTags(List<Long> clusterItems) {
        List<Tag> itemTags = null;
        List<Tag> tags;
        for (Long cItemId : clusterItems) {
            tags = this.itemTags.get(cItemId);
            if (tags != null) {
                if (itemTags == null) {
                    itemTags = new ArrayList<>();
                }
                itemTags.addAll(tags);
            }
        }
        return itemTags;
    }

    /**
     * Only known tags count, and per-item tags only when they belong to itemId. The strict
     * comparison means the first tag to reach the top count wins a tie and a tag with count 0 is
     * never chosen; the result is a copy carrying that count.
     */
    public Tag getMostVotedTag(List<Tag> votedTags, long itemId) {
        int maxVotes = 0;
        int currentVote;
        Tag voted = null;

        if (votedTags == null) {
            return null;
        }
        for (Tag currentTag : votedTags) {
            if (!isValidTag(currentTag)) {
                continue;
            }
            // consider all tags for items that belong to a cluster
            if (isClusterBound(currentTag) || currentTag.getItemId() == itemId) {
                if ((currentVote = countOfTag(votedTags, currentTag, itemId)) > maxVotes) {
                    voted = currentTag;
                    maxVotes = currentVote;
                }
            }
        }
        if (voted != null) {
            voted = new Tag(voted);
            voted.setCount(maxVotes);
        }
        return voted;
    }

    /**
     * False whenever tags cannot be shown, so getMostVotedTag returns null before the list is
     * loaded.
     */
    private boolean isValidTag(Tag tag) {
        if (!canShowTags()) {
            return false;
        }
        for (Tag t : tags) {
            if (t.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the tags under the cluster id after DataManager records the owner-to-cluster link.
     */
    public void setTags(long ownerId, long clusterId, List<Tag> tags) {
        DataManager.getInstance().addItemId(ownerId, clusterId);
        setTags(clusterId, tags);
    }

    /**
     * The list is kept by reference and each entry's color and item id are overwritten; a null
     * list leaves any earlier entry in place.
     */
    public void setTags(long itemId, List<Tag> tags) {
        if (tags != null) {
            for (Tag tag : tags) {
                tag.setColor(colorOf(tag));
                tag.setItemId(itemId);
            }
            itemTags.put(itemId, tags);
        }
    }

    /**
     * Cluster-bound tags sum the counts of every equal entry whatever its item; other tags take
     * the first equal entry with the given item id. Example: entries A(item 10, count 2) and
     * A(item 11, count 3) give 5 if A is cluster-bound, and 3 for item 11 otherwise.
     */
    public static int countOfTag(List<Tag> tags, Tag tag, long itemId) {
        int count = 0;
        if (tag == null || tags == null || tags.isEmpty()) {
            return count;
        }
        for (Tag t : tags) {
            if (t == null) {
                continue;
            }
            if (isClusterBound(tag)) {
                if (t.equals(tag)) {
                    count += t.getCount();
                }
            } else if ((t.equals(tag) && t.getItemId() == itemId)) {
                count = t.getCount();
                break;
            }
        }
        return count;
    }

    /**
     * Reads only the given item's own list and returns the count of its first equal entry, whether
     * or not the tag is cluster-bound.
     */
    public int countOfTag(long itemId, Tag tag) {
        int count = 0;
        List<Tag> tags = getAllItemTags(Collections.singletonList(itemId));
        if (tag != null && tags != null && tags.contains(tag)) {
            count = tags.get(tags.indexOf(tag)).getCount();
        }
        return count;
    }

    /**
     * Fetches every vote the user has on the server and writes them to the item database; the
     * in-memory vote map is not refreshed by this call.
     */
    public void getUserTags() {
        if (!isValidLanguageForTags()) {
            return;
        }

        JsonObject obj = CommentsManager.getBaseJsonObject();
        new HTTPSConnection(mCon).postDataAsync(URL_USER_TAGS, obj.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String responseString = response.body().string();
                        // A missing field or wrong JSON shape throws a RuntimeException caught
                        // below, and then nothing is written.
                        JsonObject object = new JsonParser().parse(responseString).getAsJsonObject();
                        JsonArray userItemTags = object.getAsJsonArray("userItemTags");
                        ArrayList<Tag> serverTags = new ArrayList<>();
                        String tag;
                        long itemId;
                        JsonElement element;
                        for (JsonElement elm : userItemTags) {
                            element = elm;
                            tag = element.getAsJsonObject().getAsJsonPrimitive("tag").getAsString();
                            itemId = element.getAsJsonObject().getAsJsonPrimitive("itemId").getAsLong();
                            serverTags.add(new Tag(tag, itemId));
                        }
                        ItemMetaDataDbAdapter.getInstance(mCon).setVotedTags(serverTags);
                    } catch (RuntimeException e) {
                        LOGE(TAG, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Logs in silently and only then posts the tag; a null tag is skipped after login.
     */
    public void loginAnonymouslyForTags(final long itemId, final Tag tag) {
        CommentsManager.getInstance(mCon).loginSilently(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && CommentsManager.isLoggedInSilently()) {
                    if (tag != null) {
                        postTag(itemId, tag);
                    }
                }
            }
        });
    }

    /**
     * The flag comes from the matching known tag, not from the passed object; unknown tags and an
     * unloaded list give false.
     */
    public static boolean isClusterBound(Tag t) {
        if (canShowTags() && tags.contains(t)) {
            return tags.get(tags.indexOf(t)).isClusterBound();
        }
        return false;
    }

    /**
     * Empties the cached tag string and resets its timestamp key before fetching again, so tags
     * from the old language are not reused.
     */
    public void onLanguageChanged() {
        // reset cache
        SharedPreference.writeString("tags_r", "");
        CacheUtil.unExpire("tags_r_t");

        fetchTags();
    }

    /**
     * A single-language setup always passes; otherwise only English, Spanish, Russian, German,
     * Italian, French or an empty language code do.
     */
    public boolean isValidLanguageForTags() {
        LocaleManager localeManager = LocaleManager.getInstance();
        if (localeManager.isMultiLanguage()) {
            String lang = localeManager.getCurrentLocale().getLang();
            if (!lang.equals(Locale.ENGLISH.getLanguage())
                    && !TextUtils.isEmpty(lang)
                    && !lang.equals("es")
                    && !lang.equals("ru")
                    && !lang.equals("de")
                    && !lang.equals("it")
                    && !lang.equals("fr")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds every endpoint from the current locale, since the static initializers ran only once
     * at class load.
     */
    public static void updateURLs() {
        URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
        URL_TAGS = URL_BASE + "api/tags.json";
        URL_POST_TAG = URL_BASE_HTTPS + "api/post_tag.json";
        URL_USER_TAGS = URL_BASE_HTTPS + "api/get_user_item_tags.json";
    }

    /**
     * Returns the first view that reports the tag as its own, or null when none does.
     */
    public static TagView getAssociatedTagView(Tag tag, ArrayList<TagView> tagViews) {
        for (TagView tagView : tagViews) {
            if (tagView.associatedWithTag(tag)) {
                return tagView;
            }
        }
        return null;
    }

    public void dump() {

    }

    public interface TagsActionsListener {
        public void onItemTagged(long itemId, Tag tag);
    }
}
