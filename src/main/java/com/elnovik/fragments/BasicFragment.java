/*
 * Base behavior for a scrolling news feed screen: a RecyclerView of clusters with
 * swipe-to-refresh, progress and empty views, and an optional completion footer. onAttach stores
 * the MainActivity, onCreate registers a local broadcast receiver and creates loadedClusters, and
 * a subclass must call initViews before anything touches the adapter or views. Broadcasts from the
 * app and from the long-tap dialog drive reloads, in-place filtering, list-mode and font changes,
 * and growth cards. loadedClusters is kept alongside the adapter so item IDs can be handed to the
 * item viewer, and getApiUrl picks the feed endpoint from the selected tab and topic.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.android.material.appbar.AppBarLayout;
import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.grow.userprofile.infeeds.NextBadgeInFeedItem;
import com.elnovik.grow.userprofile.infeeds.TotalPointInFeedItem;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Clusters;
import com.elnovik.model.InFeed;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.model.UserProfile;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.DividerItemDecoration;
import com.elnovik.viewadapters.v2.RecyclerViewPreloader;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.views.LongTapOnSummaryItemDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply loading and the empty-view texts, and may override the empty hook methods; the
 * adapter reports item clicks back here through SummaryClickListener.
 */
public abstract class BasicFragment extends Fragment implements
        SummaryViewAdapter.SummaryClickListener {

    /**
     * Protected and non-final, so subclasses can replace it to tag their own log lines.
     */
    protected String TAG = "BasicFragment";
    protected RecyclerView recyclerView;
    protected ProgressBar progressBar;
    protected ViewGroup mEmpty;
    protected TextView mEmptyTextTitle;
    protected TextView mEmptyTextSubtitle;

    protected SwipeRefreshLayout mSwipeToRefresh;
    protected SummaryViewAdapter adapter;
    /**
     * Read from UIUtils.getListMode; updateRecyclerDecoration uses the space decoration only for 0
     * and the divider for any other value.
     */
    int mListMode;
    protected ImageLoader imgLoader;
    protected String selectedTopicName;
    protected String selectedTabName;
    protected MainActivity activity;
    /**
     * Created in onCreate with room for 50 entries, appended to by showClusterData, emptied by
     * refresh, and read by getItemViewsIds to build the viewer's ID list.
     */
    protected List<Clusters> loadedClusters;
    /**
     * Built lazily by getApiUrl for the My Topics / all topics case and reused afterwards; nothing
     * here resets it.
     */
    protected ArrayList<Topic> relatedTopics;
    /**
     * One provider is shared by the adapter and the preloader, so the sizes measured on bound
     * views are the ones used for preloading.
     */
    private ViewPreloadSizeProvider<Photo> preLoadSizeProvider;

    //This view is presented, when there is no more feed items
    private View allDoneView;
    /**
     * Set only from setUserVisibleHint.
     */
    protected boolean isVisible;

    /**
     * Valid only after onAttach has stored the activity.
     */
    protected int getSelectedPerspective() {
        return activity.getSelectedPerspective();
    }

    /**
     * The if blocks are independent, so one action can match more than one; event_list_mode
     * matches two blocks, and both run in order.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // getString and the resources need an attached fragment, and the receiver stays
            // registered until onDestroy, so events arriving while detached are dropped.
            if (!isAdded())
                return;
            LogUtils.LOGI(TAG, "New event " + intent.getAction());
            if (intent.getAction().equals("event_topics_changed")) {

                boolean blockTopic = intent.getBooleanExtra("topic_block", false);
                boolean fromTopicsDrawer = intent.getBooleanExtra("event_from_drawer", false);


                // Reload when on the My Topics tab and the change is not a block, or whenever the
                // drawer sent it; otherwise a block filters in place. Example: topic_block true on
                // All News, not from the drawer, goes to filterBlockedTopics.
                if ((selectedTabName.equals(getString(R.string.my_topics)) && !blockTopic) || fromTopicsDrawer) {
                    refresh(true);
                } else if (adapter != null && blockTopic) {
                    adapter.filterBlockedTopics();
                    // Filtering can remove every cluster, in which case the empty view replaces
                    // the list.
                    if (adapter.getClusters().isEmpty()) {
                        showEmptyText();
                    }
                }
            }

            if (intent.getAction().equals("event_sources_changed")) {

                boolean blocked_source = intent.getBooleanExtra("blocked_source", false);

                // Sources have no tab check. Any unblocking change reloads. A block filters in
                // place, once the adapter exists.
                if (!blocked_source) {
                    refresh(true);
                } else if (adapter != null) {
                    adapter.filterBlockedSources();
                    if (adapter.getClusters().isEmpty()) {
                        showEmptyText();

                    }


                }
            }

            if (intent.getAction().equals("event_list_mode")) {
                // mListMode is re-read first because updateRecyclerDecoration decides from it.
                mListMode = UIUtils.getListMode(context);
                updateRecyclerDecoration();
                if (adapter != null) {
                    if (adapter.getClusters().isEmpty()) {
                        showEmptyText();
                    }
                    // The fragment hook runs before the adapter is told, so a subclass sees the
                    // new mode first.
                    onListModeChanged();
                    adapter.onListModeChanged();


                }

            }

            if (intent.getAction().equals("event_font")) {
                resizeFont();
            }

            if (intent.getAction().equals("event_remove_gi")) {
                LogUtils.LOGI(TAG, "New event : remove grow item");
                // G_PLUS is used when the intent carries no type.
                int type = intent.getIntExtra("grow_item_type", GrowItem.G_PLUS);
                if (adapter != null)
                    adapter.removeGrowItem(type);
            }
            if (intent.getAction().equals("event_language_changed")) {
                LogUtils.LOGI(TAG, "New event : lang changed");
                // Empties the cached clusters for the current tab, topic and perspective so the
                // reload cannot reuse items in the previous language.
                DataManager.getInstance().getClusters(selectedTabName, selectedTopicName, getSelectedPerspective()).clear();
                refresh(true);
            }
            if (intent.getAction().equals("EVENT_UP_DATA")) {
                LogUtils.LOGI(TAG, "New event user profile " );
                UserProfile up = intent.getParcelableExtra("bundle_up");
                // Nothing happens without both a profile and an adapter.
                if (up != null && adapter != null) {


                    // When the sender supplies in-feed entries, each becomes a card and is added
                    // only if GrowManager.canAddItem allows it.
                    if (intent.getExtras().containsKey("bundle_infeeds")) {

                        final List<InFeed> inFeeds = intent.getParcelableArrayListExtra("bundle_infeeds");
                        for (InFeed inFeed : inFeeds) {
                            final InFeedItem inFeedItem = InFeedItem.create(up, inFeed);
                            if (GrowManager.canAddItem(inFeedItem)) {
                                adapter.addGrowItem(inFeedItem);
                            }
                        }
                    } else {
                        // Without explicit entries, a card is considered only when randInt returns
                        // 2 or less.
                        int randomNum = CommonUtilities.randInt(1, 10);
                        if (randomNum <= 2) {

                            final Badge nextBadge = InFeedItem.getNextUpdateBadge(up);
                            // A next badge with progress of at least 0.4 gives a next-badge card;
                            // a null badge or lower progress gives a total-points card. Example:
                            // progress 0.35 adds the total-points card.
                            if (nextBadge != null && nextBadge.getProgress(up) >= 0.4) {
                                final InFeed inFeed = new InFeed(InFeed.TYPE_NEXT_BADGE);
                                final NextBadgeInFeedItem nextBadgeInFeedItem = new NextBadgeInFeedItem(up, inFeed, nextBadge);

                                if (GrowManager.canAddItem(nextBadgeInFeedItem)) {
                                    adapter.addGrowItem(nextBadgeInFeedItem);
                                }
                            } else {
                                final InFeed inFeed = new InFeed(InFeed.TYPE_TOTAL_POINTS);
                                final TotalPointInFeedItem totalPointInFeedItem = new TotalPointInFeedItem(up, inFeed);

                                if (GrowManager.canAddItem(totalPointInFeedItem)) {
                                    adapter.addGrowItem(totalPointInFeedItem);
                                }
                            }
                        }
                    }
                }
            }
            // This block swaps decorations again and redraws every row, but only when the adapter
            // exists.
            if (intent.getAction().equals("event_list_mode")) {
                mListMode = UIUtils.getListMode(context);
                if (adapter != null) {
                    if (adapter.getClusters().isEmpty()) {
                        showEmptyText();
                    }

                    updateRecyclerDecoration();

                    adapter.notifyDataSetChanged();
                }

            }
            if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED") || intent.getAction().equals("EVENT_ITEM_TAGGED")) {
                LogUtils.LOGI(TAG, "New event : read state changed");

                // Read and saved states are reloaded from the database first; then, if an ID came
                // with the intent, that article alone is redrawn. -1 is the default meaning no ID.
                updateReadItems();

                long itemId = intent.getLongExtra("itemID", -1);


                if (adapter != null && itemId != -1) {

                    adapter.notifyOnArticleChanged(itemId);
                }
            }

            if (intent.getAction().equals("event_infeed_seen")) {
                // -1 is passed when the intent has no type.
                int type = intent.getIntExtra("type", -1);
                onInFeedSeen(type);
            }


            if (intent.getAction().equals("massive_invite_active")) {
                // No status means nothing is added; otherwise a started challenge gets the
                // progress card and an unstarted one gets the promoter.
                final MassiveInviteManager manager = MassiveInviteManager.getInstance(getContext());
                if (manager.getStatus() != null) {
                    if (manager.hasUserStartedChallenge()) {
                        addMassiveInviteProgress();
                    } else {
                        addMassiveInvitePromoter();
                    }
                }
            }

            if (intent.getAction().equals("event_perspective_changed")) {
                // The subclass hook runs before the reload so it can apply the new perspective.
                if (isAdded() && !isDetached()) {
                    final boolean isUserAction = intent.getBooleanExtra("user_action", false);
                    onPerspectiveChanged(isUserAction);
                    //reload
                    refresh(true);
                }

            }
        }
    };

    /**
     * Empty hooks in this class; subclasses override them to react to list-mode, invite and
     * in-feed events.
     */
    void onListModeChanged() {

    }


    public void addMassiveInviteProgress() {

    }

    public void addMassiveInvitePromoter() {

    }

    /**
     * Both are created in initViews, after recyclerView is found, so they are null only while
     * recyclerView is still null.
     */
    private RecyclerView.ItemDecoration spaceDecoration;
    private RecyclerView.ItemDecoration dividerDecoration;

    /**
     * Removing both before adding one keeps exactly one decoration attached and stops repeated
     * calls from stacking spacing or dividers.
     */
    private void updateRecyclerDecoration() {

        if (recyclerView != null) {
            recyclerView.removeItemDecoration(spaceDecoration);
            recyclerView.removeItemDecoration(dividerDecoration);

            if (mListMode == 0) {
                recyclerView.addItemDecoration(spaceDecoration);
            } else {
                recyclerView.addItemDecoration(dividerDecoration);
            }
        }
    }

    void onInFeedSeen(int type) {

    }

    /**
     * Both lookups go to the ItemMetaDataDbAdapter singleton even when there is no adapter yet;
     * the results are only pushed when the adapter exists.
     */
    protected void updateReadItems() {

        List<Long> savedItems = ItemMetaDataDbAdapter.getInstance(getActivity()).getReadLaterItemsIds();
        HashMap<Long, boolean[]> readingItemsIds = ItemMetaDataDbAdapter.getInstance(getActivity()).getReadClusterMap();
        if (adapter != null) {
            adapter.updateReadItems(savedItems, readingItemsIds);
        }
    }

    public void resizeFont() {
        SharedPreference.readInteger("font_size", 0);
        // The assignment inside the condition also refreshes mListMode from preferences as a side
        // effect.
        if ((mListMode = UIUtils.getListMode(getActivity())) == 1) {
            SharedPreference.readInteger("font_size_collapsed", 0);
        }
        float fontSizeBig = getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_big);
        CommonUtilities.pixelsToSp(getActivity(), fontSizeBig);

        // The adapter applies the new size to its rows.
        if (adapter != null)
            adapter.updateFontSize();
    }

    public abstract void fetchData();

    /**
     * Both text getters are called each time showEmptyText runs, so the texts can change between
     * calls.
     */
    public abstract String getEmptyTextSubtitle();

    public abstract String getEmptyTextTitle();

    /**
     * This version only empties loadedClusters and the adapter, and does not read
     * resetDefaultInfeed; it needs initViews to have run, because adapter is used directly.
     */
    public void refresh(boolean resetDefaultInfeed) {

        loadedClusters.clear();
        adapter.clear();
    }

    /**
     * Returning null leaves the empty title without a top drawable; subclasses can override to add
     * one.
     */
    public Drawable getEmptyDrawable() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On restore the fragment is hidden again if it was hidden when saved, and the tab comes
        // from state, defaulting to All News. On a fresh start it comes from the activity, which
        // onAttach set before onCreate.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("hidden", false))
                getFragmentManager().beginTransaction().hide(this).commit();
            selectedTabName = savedInstanceState.getString("selected_tab", getString(R.string.all_news));
        } else {
            selectedTabName = activity.getSelectedTab();
        }
        // Each action here must match a string compared in the receiver; a new event needs both an
        // entry here and a branch there.
        IntentFilter filter = new IntentFilter("event_topics_changed");
        filter.addAction("event_font");
        filter.addAction("EVENT_READ_ITEM_CHANGED");
        filter.addAction("event_list_mode");
        filter.addAction("event_sources_changed");
        filter.addAction("event_remove_gi");
        filter.addAction("event_language_changed");
        filter.addAction("EVENT_UP_DATA");
        filter.addAction("event_infeed_seen");
        filter.addAction("massive_invite_active");
        filter.addAction("EVENT_ITEM_TAGGED");
        filter.addAction("event_perspective_changed");
        // Paired with the unregister in onDestroy, so events are received for the whole life of
        // the fragment instance, even without views.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);

        mListMode = UIUtils.getListMode(getActivity());
        // The loader gets the list mode only once, at creation; later mode events do not update it
        // here.
        imgLoader = new ImageLoader(getActivity(), mListMode);

        loadedClusters = new ArrayList<Clusters>(50);


    }

    /**
     * Needs initViews to have run, since recyclerView and mEmpty are used without checks. true
     * hides the list and empty view and shows the bar; false shows the list only when the empty
     * view is not showing.
     */
    public void showProgress(boolean b) {
        LogUtils.LOGI("SHOW_PROG", "" + b);
        if (b) {
            recyclerView.setVisibility(View.GONE);
            hideEmptyText();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

        } else {
            //Do not show the list, if there is an empty view
            if (mEmpty.getVisibility() != View.VISIBLE)
                recyclerView.setVisibility(View.VISIBLE);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Reloads read and saved states from the database and redraws every row each time the
        // fragment resumes.
        updateReadItems();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mMessageReceiver);
        if (recyclerView != null) {
            // Removes the preloader added in initViews.
            recyclerView.clearOnScrollListeners();
        }
        super.onDestroy();
    }

    /**
     * Subclasses call this after inflating a layout that holds these IDs. The decorations must
     * exist before updateRecyclerDecoration runs, and the preloader shares the adapter's size
     * provider.
     */
    public void initViews(View view, SummaryAdConsumer consumer) {

        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress_bar_fragment);
        mEmpty = view.findViewById(R.id.empty_view);
        mEmptyTextTitle = view.findViewById(R.id.text_empty_title);
        mEmptyTextSubtitle = view.findViewById(R.id.text_empty_subtitle);
        mSwipeToRefresh = view.findViewById(R.id.swipe_view);

        preLoadSizeProvider = new ViewPreloadSizeProvider<>();
        adapter = new SummaryViewAdapter(getActivity(), consumer, this, preLoadSizeProvider);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A 16 dp gap is converted with getSizeInDp before going into the space decoration.
        int spaceInDp = CommonUtilities.getSizeInDp(getContext(), 16);
        spaceDecoration = new VerticalSpaceItemDecoration(spaceInDp);
        dividerDecoration = new DividerItemDecoration(getContext());
        updateRecyclerDecoration();
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Inflated without a parent and handed to the adapter as its completion view.
        allDoneView = LayoutInflater.from(getActivity()).inflate(R.layout.all_done_view, null, false);

        adapter.setLoadingCompletedView(allDoneView);

        RecyclerViewPreloader<Photo> preloader = new RecyclerViewPreloader<>(adapter, preLoadSizeProvider, 3);
        recyclerView.addOnScrollListener(preloader);

    }

    /**
     * When the activity says perspectives should be shown, hiding the empty view also brings them
     * back.
     */
    public void hideEmptyText() {
        mEmpty.setVisibility(View.GONE);
        if (activity.shouldShowPerspectives()) {
            activity.showPerspectives();
        }
    }

    /**
     * The subtitle view is optional in the layout, while the title is required. Its top drawable
     * comes from getEmptyDrawable with 32 dp padding.
     */
    public void showEmptyText() {
        recyclerView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        mEmptyTextTitle.setText(getEmptyTextTitle());
        if (mEmptyTextSubtitle != null) {
            mEmptyTextSubtitle.setText(getEmptyTextSubtitle());
        }
        mEmptyTextTitle.setVisibility(View.VISIBLE);
        mEmptyTextTitle.setCompoundDrawablesWithIntrinsicBounds(null, getEmptyDrawable(), null, null);
        mEmptyTextTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 32));
        // isVisible() here is the Fragment method, not the isVisible field.
        if(isVisible()) {
            onEmptyViewShown();
        }
    }

    /**
     * Expands the activity's app bar when the layout has one; subclasses can override.
     */
    protected void onEmptyViewShown() {
        AppBarLayout toolbar = activity.findViewById(R.id.appbar);
        if(toolbar != null){
            toolbar.setExpanded(true);
        }
    }

    protected boolean isShowingEmptyView() {
        return mEmpty.getVisibility() == View.VISIBLE;
    }

    /**
     * All News, My Topics with all topics, and Notifications each have their own URL; any other
     * tab uses the topic URL for selectedTopicName. Example: My Topics with a specific topic goes
     * to getTopicURL.
     */
    public String getApiUrl(int maxResults, int next, int top) {
        final LocaleManager locale = LocaleManager.getInstance();
        String apiUrl;
        if (selectedTabName.equals(this.getResources().getString(R.string.all_news))) {
            apiUrl = locale.getAllNewsURL(maxResults, next, top);
        } else if (selectedTabName.equals(this.getResources().getString(R.string.my_topics)) && selectedTopicName.equals(this.getResources().getString(R.string.all_topics))) {
            if (relatedTopics == null) {
                relatedTopics = generateFavTopicsList();
            }
            apiUrl = locale.getMyTopicsURL(maxResults, next, top, relatedTopics);
        } else if (selectedTabName.equals(this.getResources().getString(R.string.notifications))) {
            apiUrl = locale.getNotificationsURL(maxResults, next);
            // The summary ID comes from the activity's launch intent; 0, the default, means none,
            // and any other value is appended as a summaryID query.
            long notificationId = getActivity().getIntent().getLongExtra("summaryID", 0);
            if (notificationId != 0) {
                apiUrl += "?summaryID=" + notificationId;
            }
        } else {

            apiUrl = locale.getTopicURL(maxResults, next, selectedTopicName, top);

        }

        LogUtils.LOGI("Api URL :", apiUrl);

        return apiUrl;
    }

    /**
     * Reads topics whose type is 0 or 3 from the topic database; the result is cast to ArrayList.
     */
    public ArrayList<Topic> generateFavTopicsList() {
        TopicDBAdapter DB = TopicDBAdapter.getInstance(getActivity());
        List<Integer> types = new ArrayList();
        types.add(0);
        types.add(3);
        return (ArrayList<Topic>) DB.getTopicsByTypeIn(types);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any host that is not a MainActivity fails here with a ClassCastException naming the
            // context.
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " This fragment activity must be TabsFragmentActivity ");
        }
    }

    /**
     * Both checks compare the tab name with the string resource, ignoring case.
     */
    public boolean isMyNewsTopic() {
        return selectedTabName.equalsIgnoreCase(getString(R.string.my_topics));
    }

    public boolean isSavedItemsTopic() {
        return selectedTabName.equalsIgnoreCase(getString(R.string.read_later));

    }

    /**
     * Clusters are appended to loadedClusters either way; clearAdapter only empties the adapter
     * before the new clusters are added.
     */
    public void showClusterData(List<Clusters> clusters, boolean clearAdapter) {

        loadedClusters.addAll(clusters);
        if (clearAdapter) {
            adapter.clear();
        }
        adapter.addClusters(clusters);
        hideEmptyText();
    }

    /**
     * Logs one view-change event with the item count, labeled by tab; any other tab is logged as a
     * topic view with the tab name as the topic.
     */
    protected void setupFlurryEvent(int size) {
        EventParameter eventParameter = EventParameter.from("Number of items in view", size);
        if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.all_news))) {
            AnalyticsManager.log("User changed view", eventParameter,
                    EventParameter.from("View", "All News"));
        } else if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.my_topics))) {
            AnalyticsManager.log("User changed view", eventParameter,
                    EventParameter.from("View", "My News"));
        } else if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.read_later))) {
            AnalyticsManager.log("User changed view", eventParameter,
                    EventParameter.from("View", "Saved items"));
        } else if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.notifications))) {
            AnalyticsManager.log("User changed view", eventParameter,
                    EventParameter.from("View", "Notifications"));
        } else {
            AnalyticsManager.log("User changed view", eventParameter,
                    EventParameter.from("View", "One of My Topics"),
                    EventParameter.from("Topic", selectedTabName));
        }
    }

    /**
     * Returns the first manager from an activity that implements INativeAdActivity, or null when
     * the activity does not implement it or its list is null.
     */
    public NativeAdsManager getAdManager() {
        if (getActivity() instanceof NativeAdsManager.INativeAdActivity) {
            List<NativeAdsManager> adsManagers = ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers();
            return adsManagers != null ? adsManagers.get(0) : null;
        }
        return null;
    }

    @Override
    public void onRelatedItemClicked(RelatedItems relatedItem, Clusters itemCluster) {

        // The IDs of all loaded clusters and the adapter's cluster mode are passed so the viewer
        // can page through the same feed.
        CommonUtilities.onRelatedItemClicked(getActivity(), relatedItem, itemCluster, getItemViewsIds(), adapter.isShowingCluster());
    }

    @Override
    public void onLatestCommentClick(RelatedItems relatedItems, long itemId) {
        CommonUtilities.startItemViewActivity(getContext(), relatedItems, itemId, getItemViewsIds(), adapter.isShowingCluster());
    }

    @Override
    public void onRelatedItemLongClickListener(RelatedItems relatedItem, Clusters itemCluster) {
        final LongTapOnSummaryItemDialog longTapSummaryDialog = LongTapOnSummaryItemDialog.newInstance(itemCluster);

        // With no filedUnder the dialog is not shown and nothing is logged.
        if (itemCluster.filedUnder != null) {
            longTapSummaryDialog.show(getActivity().getSupportFragmentManager(), "dialog");

            longTapSummaryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    // When the dismissed dialog's activity is not an ActionBarFragmentActivity,
                    // the cast fails, the trace is printed and no broadcast is sent.
                    try {
                        final ActionBarFragmentActivity activity = ((ActionBarFragmentActivity) longTapSummaryDialog.getActivity());
                        // These broadcasts come back to this class's receiver, which reloads or
                        // filters. A topic change also starts the notification registration task.
                        if (longTapSummaryDialog.hasChangedTopics()) {

                            final Intent intent = new Intent("event_topics_changed");
                            intent.putExtra("topic_block", longTapSummaryDialog.hasBlockedTopics());
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            RegisterNotificationIdTaskV7 registerNotificationIdTask = new RegisterNotificationIdTaskV7(getActivity());
                            registerNotificationIdTask.execute(new String[0]);
                        }
                        if (longTapSummaryDialog.hasChangedSource()) {

                            final Intent intent = new Intent("event_sources_changed");
                            intent.putExtra("blocked_source", longTapSummaryDialog.hasBlockedSource());
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            });

            AnalyticsManager.log("Long-top menu opened for item");
        }
    }

    /**
     * Collects the shown item ID of each cluster that has related items and whose shown item is
     * not a video. Example: clusters with article 5, no related items, and a video give [5].
     */
    protected long[] getItemViewsIds() {
        ArrayList<Long> itemsIDs = new ArrayList<>();

        for (int i = 0; i < loadedClusters.size(); i++) {
            if (loadedClusters.get(i).getRelatedItems().size() != 0) {
                if (!loadedClusters.get(i).getShowedItem().isVideo())
                    itemsIDs.add(loadedClusters.get(i).getShowedItem().getItemID());
            }
        }
        long[] itemsIDsArr = new long[itemsIDs.size()];

        // The Long list is copied into a primitive array in the same order.
        Iterator<Long> iterator = itemsIDs.iterator();

        for (int i = 0; i < itemsIDsArr.length; i++) {

            itemsIDsArr[i] = iterator.next();

        }
        // For the Hebrew build the order is reversed, so [5, 8, 9] becomes [9, 8, 5].
        if (ElnoVikApplication.isHebrewApp()) {

            CommonUtilities.reverse(itemsIDsArr);
        }
        return itemsIDsArr;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_topic", selectedTopicName);
        outState.putString("selected_tab", selectedTabName);
        // Read back in onCreate to hide the fragment again after recreation.
        outState.putBoolean("hidden", isHidden());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
    }

    /**
     * Called from the perspective event before refresh.
     */
    protected void onPerspectiveChanged(boolean isUserAction) {

    }
}
