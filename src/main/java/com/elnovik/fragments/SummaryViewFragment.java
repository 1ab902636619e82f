/*
 * Shows a paged list of clusters for the selected tab, topic and perspective, and slots native ads
 * and invite items into it. refresh resets the paging counters and calls fetchData, which goes to
 * getClusterData; that method starts a GetClustersTask, and the task's listener passes each
 * response to onReceived. onReceived adds to the running totals, decides whether loading is
 * finished, and hands the rows to the adapter. A scroll listener asks for more pages near the end
 * of the list and posts ad fills every so often. Paging state is saved in onSaveInstanceState and
 * restored in onCreateView, which reuses the clusters that onStop stored in DataManager only when
 * the perspective, topic and favourite topics are all unchanged.
 */
package com.elnovik.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.grow.massiveinvite.MassiveInviteProgress;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.model.Clusters;
import com.elnovik.model.Topic;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.views.PerspectivesView;

import java.util.ArrayList;
import java.util.List;

public class SummaryViewFragment extends BasicFragment {

    /**
     * Serves two purposes: the number of items from the end of the list at which the next page is
     * requested, and the step in list position between ad fills in the scroll listener.
     */
    private static final int LAZY_LOAD_THRESHOLD = 5;
    /**
     * Holds the fetch in flight. refresh and onDestroy cancel it, and getClusterData will not
     * start another while this one is unfinished and not cancelled.
     */
    private GetClustersTask getClustersTask;
    /**
     * Stays true until onReceived handles the first response after a reset; it makes
     * getClusterData show the full progress view and makes onReceived run its first-load steps.
     */
    private boolean isFirstLoad;
    /**
     * Set just before the task executes and cleared in onReceived or onError; the scroll listener
     * will not ask for another page while it is true.
     */
    private boolean isLoading;
    /**
     * Set once totalArticlesFetched reaches maxArticles; after that the scroll listener stops
     * asking for pages and the all-done footer is used.
     */
    private boolean isDoneLoading;
    /**
     * Takes the maxResults of the latest response; each response overwrites it.
     */
    private int maxArticles;
    /**
     * Sum of the filtered item counts from responses. Zero means nothing is shown: refresh then
     * always refetches, and the empty or network-error text is used.
     */
    private int totalVisibleArticlesFetched;
    /**
     * Sum of the raw item counts. The URL provider uses it as the offset of the next page, so it
     * must not be reset except together with a new first load.
     */
    private int totalArticlesFetched;
    /**
     * Page size: 15 in list mode 1 or 10 otherwise for the first page, and 25 for every
     * scroll-triggered page.
     */
    private int fetchCount;
    private boolean isVisible;
    /**
     * Stays null when there is no native ad unit ID, which is why every use checks it first.
     */
    private SummaryAdConsumer summaryAdConsumer;
    /**
     * Records whether the last perspective change came from the user. getClusterData uses it to
     * build the flag it passes to the task.
     */
    private boolean isUserAction;

    /**
     * On My topics with All topics selected, the title is the empty-state text when no type-0 or
     * type-3 topic exists and the no-results text otherwise. A single custom topic gets the
     * no-results text with its name filled in. All news gets the plain no-results text, and any
     * other tab gets an empty string.
     */
    @Override
    public String getEmptyTextTitle() {
        if (selectedTabName.equals(getString(R.string.my_topics))) {
            if (selectedTopicName.equals(getString(R.string.all_topics))) {
                if (!hasTopics()) {
                    return getString(R.string.empty_state_my_topics_title);
                } else {
                    return getString(R.string.no_results_my_topics);
                }
            } else {
                return getString(R.string.no_results_custom_topic, selectedTopicName);
            }
        } else if (selectedTabName.equals(getString(R.string.all_news))) {
            return getString(R.string.no_results);
        }

        return "";
    }

    /**
     * Asks the topic database for topics of type 0 or 3 in one query. A null result or an empty
     * list both count as having no topics.
     */
    public boolean hasTopics() {
        // Topics of type 0 or 3
        final TopicDBAdapter topicDBAdapter = TopicDBAdapter.getInstance(getActivity());
        final List<Integer> typesList = new ArrayList<>();
        typesList.add(0);
        typesList.add(3);
        final List<Topic> topicList = topicDBAdapter.getTopicsByTypeIn(typesList);
        return topicList != null && topicList.size() > 0;
    }

    @Override
    public String getEmptyTextSubtitle() {
        // Only the My topics tab with no type-0 or type-3 topics gets a subtitle; every other case
        // returns an empty string.
        if (selectedTabName.equals(getString(R.string.my_topics)) && !hasTopics()) {
            return getString(R.string.empty_state_my_topics_subtitle);
        }
        return "";
    }

    @Override
    public Drawable getEmptyDrawable() {
        if (isMyNewsTopic()) {
            return ContextCompat.getDrawable(getActivity(), R.drawable.ic_mytopics_empty_state);
        } else {
            return ContextCompat.getDrawable(getActivity(), R.drawable.icon_sad_face);
        }
    }

    /**
     * Stores the position under "selected_perspective" and the topic name under "selected_topic";
     * onCreateView reads the topic name back into selectedTopicName.
     */
    public static SummaryViewFragment getInstance(int position, String topicName) {
        SummaryViewFragment fragment = new SummaryViewFragment();
        Bundle args = new Bundle();
        args.putInt("selected_perspective", position);
        args.putString("selected_topic", topicName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment never receives onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_summary, menu);

        // The menu is inflated before this check, so it keeps its items even when the list-mode
        // setup below is skipped.
        if (getActivity() == null || isDetached()) {
            return;
        }

        // In portrait the check state shows whether the stored list mode is 1. The icon is mutated
        // before tinting so that the tint does not spread to other users of the same drawable
        // resource.
        if (!UIUtils.isLandscape(getActivity())) {
            //  Checkmark for list mode
            menu.findItem(R.id.list_mode).setChecked(UIUtils.getListMode(getActivity()) == 1);
            final MenuItem listModeMenuItem = menu.findItem(R.id.list_mode);
            Drawable drawable = listModeMenuItem.getIcon();
            drawable.mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
            listModeMenuItem.setIcon(drawable);
        } else {
            // In landscape the list-mode toggle is removed from the menu entirely.
            menu.removeItem(R.id.list_mode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.list_mode) {
            // A checked item is the compact list, mode 1; every list follows through event_list_mode.
            SharedPreference.writeInteger("list_mode", item.isChecked() ? 0 : 1);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("event_list_mode"));
            // Rebuilding the menu reruns onCreateOptionsMenu, which reads the newly written mode
            // and sets the checkmark. The item is not toggled by itself, so writing the opposite
            // of its current check state is what flips the mode.
            getActivity().invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

   /**
    * Posted from the scroll listener and called directly on a perspective change. Because a posted
    * run may happen after the fragment is detached, it checks the activity and the ad manager each
    * time it runs.
    */
   private Runnable fillAdsRunnable = new Runnable() {
       @Override
       public void run() {
           if (getActivity() != null && getAdManager() != null) {
               getAdManager().fillConsumer(summaryAdConsumer);
           }
       }
   };

    /**
     * Refetches only when more than 60 seconds have passed since the timestamp stored under the
     * topic key, when forced, or when nothing visible has been fetched. For example, with a
     * timestamp 30 seconds old, a call that is not forced and 12 visible items, it only stops the
     * swipe spinner.
     */
    @Override
    public void refresh(boolean isUserAction) {
        final String topicCacheKey = getTopicCacheKey();
        if (DateTimeUtil.millisSince(SharedPreference.readLong(topicCacheKey, 0L)) > 60 * 1000 ||
                isUserAction || totalVisibleArticlesFetched == 0) {
            LogUtils.LOGI(TAG, String.format("Refreshing perspective %d of %s, forced %b", getSelectedPerspective(), selectedTopicName, isUserAction));
            // The timestamp is written before fetching, so further unforced calls within the next
            // minute take the cheap branch.
            SharedPreference.writeLong(topicCacheKey, System.currentTimeMillis());
            super.refresh(isUserAction);
            if (getClustersTask != null) {
                // Cancelling is what lets getClusterData start the new first-page task: its guard
                // ignores a task that has been cancelled.
                getClustersTask.cancel(true);
            }
            isFirstLoad = true;
            isDoneLoading = false;
            fetchCount = mListMode == 1 ? 15 : 10;
            totalVisibleArticlesFetched = 0;
            totalArticlesFetched = 0;
            maxArticles = 0;
            // The adapter uses state 1 while a lazy page loads, 2 for the all-done footer and 0 to
            // clear the footer.
            adapter.onLoadingStateChanged(0);
            recyclerView.getLayoutManager().scrollToPosition(0);
            fetchData();
        } else {
            setListTaskCompleted();
        }
    }

    @Override
    public void fetchData() {
        // Marks the CacheUtil entry under the same key that onResume checks as expired, then asks
        // for a page that is not lazy.
        CacheUtil.forceExpiration(getTopicCacheKey());
        getClusterData(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_clusters, container, false);
        loadedClusters = new ArrayList<>(50);
        selectedTopicName = getArguments().getString("selected_topic", "");
        boolean hasTopicsChanged = false;

        // The ad consumer exists only when the native unit ID is non-empty; it must exist before
        // initViews, which receives it.
        if (!TextUtils.isEmpty(ElnoVikApplication.getDFPNativeUnitID())) {
            summaryAdConsumer = new SummaryAdConsumer(getActivity(), getAdManager(), getSelectedPerspective());
        }

        initViews(view, summaryAdConsumer);

        // The adapter is created inside initViews, so the consumer can only be given it after that
        // call.
        if (summaryAdConsumer != null) {
            summaryAdConsumer.setAdapter(adapter);
        }

        // Restores the paging counters and flags written by onSaveInstanceState, using the same
        // keys.
        if (savedInstanceState != null) {
            totalArticlesFetched = savedInstanceState.getInt("bundle_total_fetched");
            totalVisibleArticlesFetched = savedInstanceState.getInt("bundle_total_fetched_filtered");
            maxArticles = savedInstanceState.getInt("bundle_max_results");
            isDoneLoading = savedInstanceState.getBoolean("bundle_done_loading");
            int savedPerspective = savedInstanceState.getInt("selected_perspective");
            isFirstLoad = savedInstanceState.getBoolean("bundle_first_load");
            isVisible = savedInstanceState.getBoolean("bundle_is_visible");
            String lastSelectedTopic = savedInstanceState.getString("bundle_last_selected_topic", "");

            hasTopicsChanged = hasTopicsChanged(savedInstanceState);

            // Cached clusters are reused only for the same perspective, the same topic and an
            // unchanged favourite-topic list. Otherwise the counters are zeroed, which makes
            // onActivityCreated force a refresh because nothing visible has been fetched.
            if (savedPerspective == getSelectedPerspective()
                    && lastSelectedTopic.equals(selectedTopicName)
                    && !hasTopicsChanged) {
                List<Clusters> list = DataManager.getInstance().getClusters(selectedTabName,
                        selectedTopicName, getSelectedPerspective());
                // An empty cache keeps the restored counters but marks the next response as a
                // first load, so that it hides the progress view and shows perspectives.
                if (!list.isEmpty()) {
                    if (activity.shouldShowPerspectives() && isVisible) {
                        activity.showPerspectives();
                    }
                    loadedClusters.addAll(list);
                    adapter.addClusters(list);
                    showProgress(false);
                } else {
                    isFirstLoad = true;
                }
                // When loading had already finished, the footer or the empty text is shown again
                // straight away, because no response will arrive to do it.
                if (isDoneLoading) {
                    showAllDoneIfNeeded();
                }
            } else {
                isFirstLoad = true;
                isDoneLoading = false;
                maxArticles = 0;
                totalVisibleArticlesFetched = 0;
                totalArticlesFetched = 0;
            }
        } else {
            isFirstLoad = true;
        }

        // Reapplies the restored visibility so that the ad consumer and the perspectives bar match
        // it; without saved state isVisible keeps its default of false.
        setUserVisibleHint(isVisible);

        mSwipeToRefresh = view.findViewById(R.id.swipe_view);
        mSwipeToRefresh.setColorSchemeColors(getResources().getColor(R.color.primary),
                getResources().getColor(R.color.secondary));
        // Forces a refresh when no raw items have been fetched. Otherwise it calls refresh(false),
        // which refetches only after a minute or when nothing is visible, and otherwise just stops
        // the spinner.
        mSwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeToRefresh.setRefreshing(true);
                if (totalArticlesFetched == 0) {
                    refresh(true);
                } else {
                    refresh(false);
                }
            }
        });

        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer_loading,
                recyclerView, false);
        adapter.setLoadingIndicator(footerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Position of the last visible item at the last ad fill; -1 means no fill has happened
            // yet in this listener.
            int lastVisiblePosition = -1;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Bail out if scrolling upward
                if (dy < 0) {
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                // Lazy loading
                if (visibleItemCount != 0
                        && !isDoneLoading
                        && !isLoading
                        && totalVisibleArticlesFetched > 0 &&
                        (firstVisibleItemPosition + visibleItemCount + LAZY_LOAD_THRESHOLD) > totalItemCount) {
                    // Example: with the first visible item at position 20, 6 children and 30
                    // items, 20 + 6 + 5 = 31 is more than 30, so a page of 25 is requested.
                    // getClusterData still refuses to start while a task is unfinished.
                    fetchCount = 25;
                    getClusterData(true);
                }

                // Ads are filled on the first scroll, or whenever the last visible index is a
                // multiple of 5, but only if it has moved more than 5 since the last fill. From -1
                // to 7 the distance is 8, so a fill happens; from 10 to 15 it is 5, so none; from
                // 10 to 20 it is 10, so a fill happens. A first position of 3 gives a distance of
                // 4, so -1 is kept.
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // Fill ads on the first scroll, then only after moving far enough
                if (lastVisiblePosition == -1 || lastVisibleItemPosition % LAZY_LOAD_THRESHOLD == 0) {
                    if (summaryAdConsumer != null &&
                            Math.abs(lastVisibleItemPosition - lastVisiblePosition) > LAZY_LOAD_THRESHOLD) {
                        lastVisiblePosition = lastVisibleItemPosition;
                        // The fill is posted so that it runs after the current scroll callback
                        // instead of changing the adapter during it.
                        recyclerView.post(fillAdsRunnable);
                    }
                }
            }
        });
        resizeFont();

        return view;
    }

    /**
     * Rebuilds relatedTopics from the current favourites as a side effect, then compares it with
     * the saved list. When no list was saved, the topics count as unchanged.
     */
    private boolean hasTopicsChanged(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ArrayList<Topic> savedTopics = savedInstanceState.getParcelableArrayList("related_topics");
            if (savedTopics != null) {
                relatedTopics = generateFavTopicsList();
                // Compare
                return !TopicDBAdapter.sameTopicLists(savedTopics, relatedTopics);
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetches on first creation, or after a restore in which nothing visible was fetched or
        // the counters were zeroed.
        if (savedInstanceState == null || totalVisibleArticlesFetched == 0) {
            refresh(true);
        }
    }


    /**
     * Stops the swipe spinner through the RecyclerView's message queue, so it runs on the UI
     * thread after whatever is already queued.
     */
    public void setListTaskCompleted() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (mSwipeToRefresh.isRefreshing()) {
                    mSwipeToRefresh.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (summaryAdConsumer != null) {
            summaryAdConsumer.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any fetch in flight and releases the ad consumer when the fragment is destroyed.
        if (getClustersTask != null) {
            getClustersTask.cancel(true);
        }
        if (summaryAdConsumer != null) {
            summaryAdConsumer.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When CacheUtil reports the topic key as expired, the integer stored under the tab name
        // is set to 0 and a refresh is forced.
        if (CacheUtil.isCacheExpired(getTopicCacheKey())) {
            SharedPreference.writeInteger(selectedTabName, 0);
            refresh(true);
        }
    }

    /**
     * Tab name followed by perspective: for example, tab "A" with perspective 101 gives
     * "SharePref_A101". The topic name is not part of the key, so all topics in one tab and
     * perspective share the refresh timestamp and the cache expiry.
     */
    private String getTopicCacheKey() {
        return "SharePref_" + selectedTabName + getSelectedPerspective();
    }

    @Override
    public void onStop() {
        // Saves the adapter's clusters under tab, topic and perspective; onCreateView reads them
        // back from DataManager after recreation.
        if (adapter != null) {
            DataManager.getInstance().storeClusters(adapter.getClusters(), selectedTabName,
                    selectedTopicName, getSelectedPerspective());
        }
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            activity.showPerspectives();
        }
    }

    /**
     * Ignores responses that arrive after the fragment has been removed or detached, returning 0.
     * Example with maxResults 40: a first page of 10 raw items is not done, a lazy page of 25
     * brings the total to 35, and the next brings it to 60, which is 40 or more, so loading is
     * done. Returns the running raw total.
     */
    public int onReceived(GetClustersTask.Response response) {
        LogUtils.LOGI("TASK", "Received response " + response);
        if (isRemoving() || !isAdded() || isDetached() || getActivity() == null) {
            return 0;
        }
        totalArticlesFetched += response.totalItemsFetchedInTask;
        totalVisibleArticlesFetched += response.totalFilteredItemsFetchedInTask;
        maxArticles = response.maxResults;
        // Loading is complete once the running total reaches or passes the server's maxResults.
        isDoneLoading = totalArticlesFetched >= maxArticles;
        // On the first response: shows the perspectives when this is not My News and the fragment
        // is visible, hides the progress view, and sends the analytics event only if visible.
        if (isFirstLoad) {
            if (!isMyNewsTopic() && isVisible) {
                activity.showPerspectives();
            }
            showProgress(false);
            isFirstLoad = false;
            // flurry event for the first effective load
            if (isVisible) {
                setupFlurryEvent(response.maxResults);
            }
        } else {
            // A lazy page clears the loading footer that getClusterData set to state 1.
            if (response.isLazyLoad) {
                adapter.onLoadingStateChanged(0);
            }
        }

        // Rows are passed on only when the overall visible total is positive. The second argument
        // is true for first-page responses and false for lazy pages.
        if (totalVisibleArticlesFetched > 0) {
            showClusterData(response.data, !response.isLazyLoad);
        }

        setListTaskCompleted();
        isLoading = false;
        // When finished, or when nothing is visible, this ends in either the all-done footer or
        // the empty text.
        if (isDoneLoading || totalVisibleArticlesFetched == 0) {
            showAllDoneIfNeeded();
        }
        return totalArticlesFetched;
    }

    private void showAllDoneIfNeeded() {
        // if the list has elements show the all done footer
        if (totalVisibleArticlesFetched > 0) {
            // State 2 shows the all-done footer under the existing rows.
            adapter.onLoadingStateChanged(2);
        } else {
            // else just show the empty text
            showEmptyText();
        }
    }

    public void getClusterData(boolean isLazyLoad) {
        // Returns quietly while a previous task is pending or running and has not been cancelled,
        // so scroll events and refreshes cannot start overlapping fetches.
        if (getClustersTask != null && getClustersTask.getStatus() != AsyncTask.Status.FINISHED && !getClustersTask.isCancelled()) {
            return;
        }

        boolean isConnected = NetworkUtil.isNetworkAvailable(getActivity());

        if (isConnected) {
            if (!isRemoving() && isAdded() && !isDetached()) {
                // On My News with no topic URL, the empty text is shown and no task is started.
                if (isMyNewsTopic() && !assertTopics()) {
                    showEmptyText();
                } else {
                    // The URL is built only when the task asks for it, using the offset and page
                    // size current at that moment.
                    GetClustersTask.URLProvider provider = new GetClustersTask.URLProvider() {
                        @Override
                        public String provideURL() {
                            return getApiUrl(totalArticlesFetched, fetchCount, getSelectedPerspective());
                        }

                        @Override
                        public int getCurrentPerspective() {
                            LogUtils.LOGD("TASK GetClustersTask Current perspective %d", getSelectedPerspective());
                            return getSelectedPerspective();
                        }

                        @Override
                        public void onEmptyResponse(final int perspective) {
                            LogUtils.LOGD("TASK GetClustersTask onEmptyResponse %d", perspective);
                            final MainActivity activity = (MainActivity) getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PerspectivesView perspectivesView = activity.getPerspectivesView();
                                    int nextPerspective = getNextPerspective(perspective);
                                    LogUtils.LOGD("TASK GetClustersTask onEmptyResponse changing perspective to %d", nextPerspective);
                                    // The last perspective in the chain maps to itself, so the
                                    // check stops the fallback there instead of resetting the same
                                    // perspective again.
                                    if (perspective != nextPerspective) {
                                        perspectivesView.setPerspective(nextPerspective, false);
                                    }
                                }
                            });
                        }

                        // Fallback order when a perspective returns nothing: 102 -> 101 -> 103
                        private int getNextPerspective(int perspective) {
                            if (perspective == Constants.PERSPECTIVE_NEWEST) {
                                return Constants.PERSPECTIVE_MAJOR;
                            }
                            if (perspective == Constants.PERSPECTIVE_MAJOR) {
                                return Constants.PERSPECTIVE_DISCUESSED;
                            }
                            return perspective;
                        }
                    };
                    TaskListener<GetClustersTask.Response> taskListener = new TaskListener<GetClustersTask.Response>() {
                        @Override
                        public void onSuccess(GetClustersTask.Response response) {
                            LogUtils.LOGD("TASK GetClustersTask onSuccess %s", response);
                            onReceived(response);
                        }

                        @Override
                        public void onError() {
                            if (isRemoving() || !isAdded() || isDetached()) {
                                return;
                            }
                            setListTaskCompleted();
                            isLoading = false;
                            LogUtils.LOGI(TAG, " TASK Error ");
                            if (totalVisibleArticlesFetched == 0) {
                                showNetworkErrorText();
                                showProgress(false);
                            } else {
                                adapter.onLoadingStateChanged(0);
                            }
                        }
                    };
                    getClustersTask = new GetClustersTask(getActivity(), isLazyLoad, provider,
                            taskListener, getSelectedPerspective());
                    // The full progress view is shown only for a first load; lazy pages use the
                    // footer state instead.
                    if (isFirstLoad) {
                        showProgress(true);
                    }
                    isLoading = true;
                    LogUtils.LOGI(TAG, String.format("Task fetching: perspective: %d topic: %s", getSelectedPerspective(), ""));
                    if (isLazyLoad) {
                        adapter.onLoadingStateChanged(1);
                    }
                    // Runs on the thread pool with the tab name and a flag that is "true" only
                    // when the last perspective change was not made by the user and the fragment
                    // is visible.
                    getClustersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedTabName, Boolean.toString(!isUserAction && isVisible));
                }
            }
        } else {
            // When offline, the spinner is stopped and the user sees a toast plus the error text;
            // the failure is also logged to analytics.
            setListTaskCompleted();
            Toast.makeText(getActivity(), R.string.check_internet_connection_, Toast.LENGTH_LONG).show();
            showNetworkErrorText();

            AnalyticsManager.log("Network error reported");
        }
    }

    public boolean assertTopics() {
        // True only when a non-empty My Topics URL can be built from the type-0 topics.
        return !TextUtils.isEmpty(CommonUtilities.getMyTopicUrl(TopicDBAdapter.getInstance(getActivity()).getTopicsByType(0)));
    }

    private void showNetworkErrorText() {
        // Hides the list and shows the timeout message with the sad-face icon above it and 16
        // units of padding, converted by getSizeInDp.
        recyclerView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        mEmptyTextTitle.setText(getString(R.string.timeout_error));
        mEmptyTextTitle.setVisibility(View.VISIBLE);
        mEmptyTextTitle.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_sad_face), null, null);
        mEmptyTextTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 16));
    }

    private void clearNotificationAfterSummaryWasLoaded() {
        if (getActivity().getIntent().getStringExtra("NOTIFICATION") != null)
            getActivity().getIntent().putExtra("NOTIFICATION", (String) null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (summaryAdConsumer != null) {
            summaryAdConsumer.setVisible(isVisible);
            if (isVisible) {
                NativeAdsManager adManager = getAdManager();
                if (adManager != null) {
                    adManager.setActiveConsumer(summaryAdConsumer);
                }
            }
        }
        if (isVisible && activity != null) {
            activity.showPerspectives();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_total_fetched", totalArticlesFetched);
        outState.putInt("bundle_total_fetched_filtered", totalVisibleArticlesFetched);
        outState.putInt("bundle_max_results", maxArticles);
        outState.putBoolean("bundle_first_load", isFirstLoad);
        outState.putBoolean("bundle_done_loading", isDoneLoading);
        outState.putInt("selected_perspective", getSelectedPerspective());
        outState.putString("bundle_last_selected_topic", selectedTopicName);
        outState.putBoolean("bundle_is_visible", isVisible);
        if ( relatedTopics != null ) {
            outState.putParcelableArrayList("related_topics", relatedTopics);
        }
    }

    private void scrollToTop() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
    }

    @Override
    void onInFeedSeen(int position) {
        if (!isVisible) {
            adapter.removeGrowItem(position);
        }
    }

    @Override
    public void addMassiveInvitePromoter() {
        if (isVisible) {
            MassiveInviteManager manager = MassiveInviteManager.getInstance(getContext());
            if (MassiveInviteManager.isSupported() && manager.isChallengeGoing() && !manager.hasWonChallenge() && adapter != null) {
                adapter.addGrowItem(new MassiveInvitePromoter());
            }
        }
    }

    @Override
    public void addMassiveInviteProgress() {
        if (isVisible && MassiveInviteManager.isSupported() && adapter != null) {
            adapter.addGrowItem(new MassiveInviteProgress(getActivity()));
        }
    }

    @Override
    void onListModeChanged() {
        if (summaryAdConsumer != null) {
            summaryAdConsumer.clearAds();
        }
        if (getAdManager() != null) {
            getAdManager().onListModeChanged();
        }
    }

    @Override
    protected void onPerspectiveChanged(boolean isUserAction) {
        this.isUserAction = isUserAction;
        super.onPerspectiveChanged(isUserAction);
        if (summaryAdConsumer != null) {
            summaryAdConsumer.clearAds();
            fillAdsRunnable.run();
        }
    }

}
