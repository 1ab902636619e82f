/*
 * Shows one related item with its metadata, comments and native ads in a RecyclerView, and lets
 * the reader resize text and act on comments. On view creation the item comes from the local
 * database or, when it or its clusters are missing, from a cluster fetch task; once the item is
 * available the adapter models are set, the full-content ad config is requested and fetchExtras
 * either reuses restored metadata or loads metadata and cluster comments in a task. A
 * self-reposting runnable refetches comments while the page is visible, and comment events from
 * the shared CommentsManager are applied to matching rows between onStart and onStop. The flag
 * from setUserVisibleHint gates analytics, snackbars and ad loading and decides which consumers
 * the activity's three ad managers feed. Font changes go through a shared preference and a local
 * broadcast, so each registered fragment updates its text size.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.ItemViewActionListener;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.fullcontent.FullContentToViewModelTransformer;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.nfa.FullContentAdConsumer;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.GetClustersCommentsTask;
import com.elnovik.tasks.GetItemViewExtrasTask;
import com.elnovik.tasks.GetSingleClusterTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.tasks.TaskListener2;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.CommentActionListenerProvider;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.viewadapters.ItemViewAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the comment action listener for its own comment rows, handing itself out through
 * provideCommentsListener, and expects its host activity to implement ItemViewActionListener and
 * NativeAdsManager.INativeAdActivity and to be an ItemViewActivity.
 */
public class ItemViewFragment extends Fragment implements CommentViewActionListener, CommentActionListenerProvider {

    public static String TAG = "ItemView";
    private ItemViewAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progress;
    private RelatedItems relatedItem;
    private ItemViewActionListener itemViewActionListener;
    private Handler mHandler;
    private GetItemViewExtrasTask itemExtrasTask;
    private ItemMetadata metadata;
    private PopupWindow popup;
    private GetSingleClusterTask singleClusterTask;
    /**
     * Mirrors the user-visible hint; it can be set before the view exists, so onCreateView
     * reapplies it to the ad consumers once they are built.
     */
    private boolean isVisible;
    private CommentsAdConsumerV2 commentsAdConsumer;
    private boolean isShowingCluster;
    /**
     * Server id of the item shown, read from the arguments; comment events carrying another
     * article id are ignored by comparing against it.
     */
    private long relatedId;
    private CommentsManager commentsMgr;
    /**
     * Delay between comment refetches, 30 * 1000 = 30000 ms.
     */
    private static final long RE_FETCH_COMMENTS_DELAY_MILLS = 30 * 1000;
    private DetailedAdConsumerV2 detailedAdConsumer;
    /**
     * commentsFetched and fetchedMetadata must both be true before scrollToComment jumps to a
     * requested comment.
     */
    private boolean commentsFetched;
    private boolean fetchedMetadata;
    private Animation extra_zoom_in_animation;

    /**
     * Current font step; changeFont keeps it within -3 to 3.
     */
    int fontIncrement;
    private GetClustersCommentsTask commentsTask;
    private FullContentAdConsumer fullContentAdConsumer;

    private ImageLoader imageLoader;

    /**
     * Reposts itself after every run, so once started it keeps ticking every 30 seconds until
     * handler callbacks are cleared in onStop or on a language change; while the page is hidden
     * the tick only reschedules without fetching.
     */
    private Runnable fetchCommentsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVisible) {
                fetchComments();
            }
            mHandler.postDelayed(this, RE_FETCH_COMMENTS_DELAY_MILLS);
        }
    };

    /**
     * Registered in onStart and removed in onStop, so events arriving while the fragment is
     * stopped are not applied to the adapter.
     */
    CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {

        @Override
        public void onReplied(Comment reply, int position, long articleId) {
            if (articleId == relatedId) {
                addComment(reply, position);
            }
        }

        @Override
        public void onPosted(Comment comment, int position, long articleId) {
            if (articleId == relatedId) {
                addComment(comment, position);
            }
        }

        // The vote itself is stored by CommentsManager; here only the row is redrawn, and a
        // comment whose row is not in the adapter (index -1) is skipped.
        @Override
        public void onVoted(Comment comment, boolean upvote, long articleId) {
            if(articleId == relatedId) {
                int index = adapter.getCommentIndex(comment.getId());
                if(index != -1) {
                    adapter.notifyItemChanged(index);
                }
            }
        }

        // A reported comment is removed together with every comment in its flattened tree, matched
        // by id against each comment row; the count row is then refreshed.
        @Override
        public void onReported(Comment comment, long articleId) {
            if(articleId == relatedId) {
                final List<Comment> deletedTree = comment.flatten();
                adapter.removeEntries(new ItemViewAdapter.CommentFilter() {
                    @Override
                    public boolean shouldDelete(CommentModel commentModel) {
                        for (Comment comment : deletedTree) {
                            if (comment.getId() == commentModel.getItemId()) {
                                return true;
                            }
                        }

                        return false;
                    }
                });

                adapter.notifyCommentCountChanged();
            }
        }
    };

    /**
     * Called for comments posted or replied to on this article; it needs the host to be an
     * ItemViewActivity to hide its comment progress and keyboard.
     */
    public void addComment(Comment reply, int position) {
        ((ItemViewActivity)getActivity()).hideCommentProgress();
        ((ItemViewActivity)getActivity()).hideKeyboard();
        CommentModel commentModel = new CommentModel(getActivity(), reply, this, imageLoader, 0);
        // A new comment is placed at the existing comment row with the same position, which for a
        // new comment is normally the first, so it appears at the top of the comment list; with no
        // such row it is appended at the end.
        int commentIdx = adapter.indexOfClass(CommentModel.class, position);
        int insertPosition = commentIdx == -1 ? adapter.getItemCount() : commentIdx;
        adapter.addModel(commentModel, insertPosition);
        adapter.notifyCommentCountChanged();
    }

    /**
     * Builds the fragment with its arguments; commentId is the comment to scroll to once comments
     * and metadata are loaded, and scrollToComment treats -1 as none.
     */
    public static ItemViewFragment getInstance(long relatedItemId, boolean showCluster, long commentId) {
        ItemViewFragment fragment = new ItemViewFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("bundle_rel_item_id", relatedItemId);
        bundle.putBoolean("bundle_showing_cluster", showCluster);
        bundle.putLong("bundle_comment_id", commentId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the font size menu item inflated in onCreateOptionsMenu.
        setHasOptionsMenu(true);


        // The receiver listens for font changes, read-state changes and language changes; it stays
        // registered until onDestroy, so it also receives broadcasts while the view is gone.
        IntentFilter intentFilter = new IntentFilter("event_font");
        intentFilter.addAction("EVENT_READ_ITEM_CHANGED");
        intentFilter.addAction("event_language_changed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);
        commentsMgr = CommentsManager.getInstance(getActivity());

        imageLoader = new ImageLoader(getContext());

    }

    /**
     * Saved metadata lets a recreated fragment skip the extras request; fetchExtras then reads
     * comments from the CommentsManager cache instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(metadata != null) {
            outState.putParcelable("bundle_item_metadata", metadata);
        }
    }

    /**
     * Fails fast with a ClassCastException when the host does not implement
     * ItemViewActionListener, which the adapter and analytics rely on.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            itemViewActionListener = (ItemViewActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " This fragment activity must implement ReadOnWebListener ");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_item_view, container, false);
        // Bound to the main looper so posted ad fills and comment refetches run on the UI thread
        // where views may be touched.
        mHandler = new Handler(Looper.getMainLooper());

        // Starts from the "font_size" preference; changeFont and updateTextSize later replace it
        // with the "font_size_item" value.
        fontIncrement = SharedPreference.readInteger("font_size", 0);

        extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.extra_zoom_in_animation);

        popup = new PopupWindow(getActivity());
        popup.setAnimationStyle(R.style.popupAnimation);

        progress = v.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        // A missing item id falls back to 0 and a missing cluster flag to true.
        relatedId = getArguments().getLong("bundle_rel_item_id", 0);
        isShowingCluster = getArguments().getBoolean("bundle_showing_cluster", true);

        // Change animations are turned off so notifyItemChanged for votes and read state redraws
        // rows in place without a cross-fade.
        recyclerView = v.findViewById(R.id.recycler_view);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // fetchedMetadata is set on any restore, even when no metadata was saved; fetchExtras
        // still starts the network request in that case because it tests metadata itself.
        if(savedInstanceState != null) {
            metadata = savedInstanceState.getParcelable("bundle_item_metadata");
            fetchedMetadata = true;
        }

        LogUtils.LOGI("Related item query", relatedId + "");

        // The server id is narrowed to int for the database lookup.
        relatedItem = RelatedItemDBAdapter.getInstance(getActivity()).getRelatedItemsWithServerId((int)relatedId);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Each consumer wraps one of the activity's ad managers, by index 0, 1 and 2, and gets the
        // adapter only after the adapter is built with all three.
        commentsAdConsumer = new CommentsAdConsumerV2(getCommentsAdManager());
        detailedAdConsumer = new DetailedAdConsumerV2(getCrossPromoAdManager(), ItemViewTagsModel.class);
        fullContentAdConsumer = new FullContentAdConsumer(getFullContentAdManager());

        FullContentToViewModelTransformer fullContentToViewModelTransformer = new FullContentToViewModelTransformer(getActivity(), imageLoader);

        adapter = new ItemViewAdapter(getActivity(), recyclerView, itemViewActionListener, commentsAdConsumer, detailedAdConsumer, fullContentAdConsumer, fullContentToViewModelTransformer);
        adapter.init();

        detailedAdConsumer.setAdapter(adapter);
        commentsAdConsumer.setAdapter(adapter);
        fullContentAdConsumer.setAdapter(adapter);

        // Applies a visibility hint that may have arrived before the consumers existed.
        commentsAdConsumer.setVisible(isVisible);
        detailedAdConsumer.setVisible(isVisible);
        fullContentAdConsumer.setVisible(isVisible);

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            long lastLoadTime = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only rightward or downward movement marks the list as scrolled.
                if (dx > 0 || dy > 0) {
                    adapter.setHasScrolled(true);
                }

                // Ad fills are throttled to at most one every 5000 ms of scrolling and only while
                // visible; the fill is posted rather than run inside the scroll callback.
                if (DateTimeUtil.millisSince(lastLoadTime) > 5000 && isVisible) {
                    lastLoadTime = System.currentTimeMillis();
                    mHandler.post(ItemViewFragment.this::fillAds);
                }
            }
        });

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Without a cached item or its clusters the list is hidden behind the progress bar until
        // the cluster task returns.
        if (relatedItem == null || relatedItem.clusters == null) {
            recyclerView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            singleClusterTask = new GetSingleClusterTask(new GetSingleClusterTask.GetSingleClusterTaskListener() {
                @Override
                public void onError() {
                    if (progress == null || adapter == null) {
                        return;
                    }

                    progress.setVisibility(View.GONE);

                    CustomTabActivityHelper.readArticle(getActivity(), AppIndexUtils.getUri(relatedId).toString());
                    getActivity().finish();
                }

                @Override
                public void onSuccess(Clusters clusters) {
                    progress.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    if (singleClusterTask.isCancelled() || !isAdded()) {
                        return;
                    }
                    clusters.setRelatedItems(null);
                    // If the returned clusters hold no item with relatedId the list stays visible
                    // but no models are set.
                    relatedItem = clusters.getRelatedItem(relatedId);
                    if (relatedItem == null) {
                        return;
                    }
                    // The clusters are attached to the item so later comment actions can read
                    // relatedItem.clusters.clusterID.
                    relatedItem.clusters = clusters;
                    adapter.setModels(relatedItem, isShowingCluster);
                    initFullContentAdManager();
                    fetchExtras();
                }
            }, getActivity(), isFromNotification());
            singleClusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);
        } else {
            adapter.setModels(relatedItem, isShowingCluster);
            initFullContentAdManager();
            fetchExtras();
        }

        // Makes this page's consumers the active ones on each manager when it is already visible
        // at view creation.
        if (isVisible) {
            getCommentsAdManager().setActiveConsumer(commentsAdConsumer);
            getCrossPromoAdManager().setActiveConsumer(detailedAdConsumer);
            getFullContentAdManager().setActiveConsumer(fullContentAdConsumer);
        }
        return v;
    }

    /**
     * Requests the full-content ad config for the item's source, only for proprietary items; both
     * setup paths call it right before fetchExtras.
     */
    public void initFullContentAdManager() {
        // load proprietary ads
        if (relatedItem != null && relatedItem.proprietaryContent) {
            getFullContentAdManager().fetchConfigWithSource(relatedItem.associatedSource);
        }
    }

    /**
     * Both font icons share one listener that animates the tapped icon and picks the direction
     * from its id.
     */
    private void setFontOnClickListeners(View customView) {
        ImageView fontPlusImg = customView.findViewById(R.id.imgFontPlus);
        ImageView fontMinFontImg = customView.findViewById(R.id.imgFontMinus);
        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(extra_zoom_in_animation);
                if (view.getId() == R.id.imgFontPlus) {
                    changeFont(true);
                } else if (view.getId() == R.id.imgFontMinus) {
                    changeFont(false);
                }
            }
        };
        fontPlusImg.setOnClickListener(iconClickListener);
        fontMinFontImg.setOnClickListener(iconClickListener);
    }

    /**
     * Rereads the stored step before changing it, so steps made from another open fragment are
     * counted. An increase is refused when the step is above 2 and a decrease when it is below -2,
     * keeping it in -3 to 3; for example 2 becomes 3, but 3 stays 3. The broadcast is sent only
     * when the step changed, and every registered fragment, this one included, then applies it
     * through updateTextSize.
     */
    private void changeFont(boolean isIncrease) {
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        if (!(isIncrease && fontIncrement > 2 || !isIncrease && fontIncrement < -2)) {

            if (isIncrease) {
                fontIncrement++;
            } else {
                fontIncrement--;
            }

            SharedPreference.writeInteger("font_size_item", fontIncrement);

            Intent i = new Intent("event_font");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        }
    }

    /**
     * Inflates the two font icons, sizes each one 35 dp wide and as tall as the theme's action bar
     * size minus 16 dp, and shows the popup focused at the top right, 25 dp down.
     */
    protected void showPopupWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout rightPopupLayout = getActivity().findViewById(R.id.popupRight);
        View customView = layoutInflater.inflate(R.layout.font_popup_layout, rightPopupLayout);

        ImageView fontMinFontImg = customView.findViewById(R.id.imgFontMinus);
        ImageView fontPlusImg = customView.findViewById(R.id.imgFontPlus);

        // The typed array is recycled right after reading the dimension, as TypedArray requires.
        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int mActionBarSize = (int) styledAttributes.getDimension(0, 0) - CommonUtilities.getSizeInDp(getActivity(), 16);
        styledAttributes.recycle();
        fontMinFontImg.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(getActivity(), 35), mActionBarSize));
        fontPlusImg.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(getActivity(), 35), mActionBarSize));

        setFontOnClickListeners(customView);
        popup.setContentView(customView);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(customView, Gravity.TOP | Gravity.RIGHT, 0, CommonUtilities.getSizeInDp(getActivity(), 25));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_font_size, menu);
    }

    /**
     * The font menu item toggles the popup; every item is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionFontSize) {
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                showPopupWindow();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the stored step and hands it to the adapter, which redraws text with it.
     */
    private void updateTextSize() {
        int textSize = SharedPreference.readInteger("font_size_item", 0);

        fontIncrement = textSize;
        adapter.onTextSizeChanged(textSize);

    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A read-state broadcast with an itemID redraws only adapter row 0 with a payload;
            // broadcasts without the extra (-1) or before the adapter exists are ignored.
            if (intent.getAction().equals("event_font")) {
                updateTextSize();
            } else if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED") ||
                    intent.getAction().equals("EVENT_ITEM_TAGGED")) {
                long itemId = intent.getLongExtra("itemID", -1);
                if (adapter != null && itemId != -1) {
                    adapter.notifyItemChanged(0, "EVENT_READ_ITEM_CHANGED");
                }
            }

            // A language change clears every pending handler task, including the comment refetch
            // loop and posted ad fills.
            if (intent.getAction().equals("event_language_changed")) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if(adapter != null) {
            adapter.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeListener in onStop.
        commentsMgr.addListener(commentsListener);
    }

    /**
     * Unregisters the receiver added in onCreate and cancels the cluster task left running by
     * onStop; the ad consumers and scroll listener come from onCreateView, so this expects the
     * view to have been created.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        if (singleClusterTask != null && singleClusterTask.getStatus() != AsyncTask.Status.FINISHED) {
            singleClusterTask.cancel(true);
        }
        detailedAdConsumer.onDestroy();
        commentsAdConsumer.onDestroy();
        fullContentAdConsumer.onDestroy();
        recyclerView.clearOnScrollListeners();
        super.onDestroy();
    }

    /**
     * With metadata already present it only reloads cached cluster comments for a positive cluster
     * id and returns without showing progress or filling ads. Otherwise one task fetches metadata
     * and cluster comments together, and its success path stores the comments in CommentsManager,
     * shows them, fills ads and hides the progress bar.
     */
    private void fetchExtras() {
        if(metadata != null) {
            adapter.setItemData(metadata);
            if(relatedItem != null && relatedItem.clusters != null && relatedItem.clusters.clusterID > 0) {
                ClusterComments comments = CommentsManager.getInstance(getContext()).getClusterComments(relatedItem.clusters.clusterID);
                handleComments(comments);
            }
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // Start time for the load duration measured in handleMetadata.
        final long previewTaskStart = System.currentTimeMillis();
        itemExtrasTask = new GetItemViewExtrasTask(new TaskListener2<ItemMetadata, ClusterComments>() {

            @Override
            public void onSuccess(ItemMetadata metadata, ClusterComments clusterComments) {
                handleMetadata(metadata);

                if(clusterComments != null) {
                    // Caching the comments lets a recreated fragment with restored metadata show
                    // them through getClusterComments without a request.
                    commentsMgr.addClusterComments(clusterComments);
                    handleComments(clusterComments);
                }

                fillAds();
                progress.setVisibility(View.GONE);
            }

            // Analytics are logged only for the visible page; null metadata shows a connection
            // error snackbar, again only when visible, and leaves fetchedMetadata false.
            void handleMetadata(ItemMetadata data) {
                if (data != null) {
                    if (isVisible) {
                        long previewTaskDuration = System.currentTimeMillis() - previewTaskStart;
                        String topic = relatedItem.clusters.getPrimaryTopic();

                        String sourceString = isShowingCluster ? "Summary" : "More coverage";
                        AnalyticsManager.log("User opened on item",
                                EventParameter.from("Source", relatedItem.associatedSource),
                                EventParameter.from("Primary topic of item", topic),
                                EventParameter.from("From", sourceString),
                                EventParameter.from("Item index in summary", itemViewActionListener.currentPagerIndex()));
                        EventParameter.from("Load time", previewTaskDuration);
                    }
                    metadata = data;
                    adapter.setProgressBarVisibility(View.GONE);
                    adapter.setItemData(data);
                    fetchedMetadata = true;
                } else if (isVisible) {
                    showSnackbar(R.string.connection_error);
                }
            }

            @Override
            public void onError() {
                CustomTabActivityHelper.readArticle(getActivity(), AppIndexUtils.getUri(relatedId).toString());
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                requireActivity().finish();
            }
        }, getActivity(), relatedItem.proprietaryContent, isFromNotification());

        // The task is keyed by the item's own id, while the comment refetch uses relatedId.
        itemExtrasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedItem.getItemID());
    }

    /**
     * Replaces all comment rows, marks comments as fetched, tries the pending comment scroll and
     * schedules the first refetch; a null argument does nothing.
     */
    private void handleComments(ClusterComments clusterComments) {
        if(clusterComments != null) {
            List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> comments = getRecyclerViewCommentModels(clusterComments.getAllCommentsFiltered());
            adapter.setComments(comments);
            commentsFetched = true;
            scrollToComment();
            LogUtils.LOGI(CommentsManager.TAG, " fetched comments");
            mHandler.postDelayed(fetchCommentsRunnable, RE_FETCH_COMMENTS_DELAY_MILLS);
        }
    }

    /**
     * Refetched comments replace the rows in the adapter but do not reschedule the loop, which
     * fetchCommentsRunnable does itself.
     */
    private void fetchComments() {
        LogUtils.LOGI(CommentsManager.TAG, " fetching comments");
        commentsTask = new GetClustersCommentsTask(getActivity(), new TaskListener<ClusterComments>() {

            @Override
            public void onSuccess(ClusterComments comments) {
                adapter.setComments(getRecyclerViewCommentModels(comments.getAllCommentsFiltered()));
            }

            @Override
            public void onError() {
                LogUtils.LOGI(CommentsManager.TAG, " error fetching comments");
            }
        });
        commentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);
    }

    @NonNull
    public List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> getRecyclerViewCommentModels(List<Comment> comments) {
        List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> list = new ArrayList<>();
        for (Comment comment : comments) {
            list.add((RecyclerViewModel) new CommentModel(getActivity(), comment, this, imageLoader, 0));
        }
        return list;
    }

    /**
     * Runs only after both comments and metadata are in, then clears the argument to -1 so later
     * comment reloads look up -1 instead of jumping back to the same comment.
     */
    private void scrollToComment() {
        if (commentsFetched && fetchedMetadata) {
            final long commentId = getArguments().getLong("bundle_comment_id", -1);
            if (commentId != -1) {
                getArguments().putLong("bundle_comment_id", -1);
            }

            int index = adapter.getCommentIndex(commentId);
            if (index != -1) {
                recyclerView.scrollToPosition(index);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending tasks are cancelled when the fragment stops so their callbacks do not touch a
        // stopped view. The cluster fetch, which fills the whole page and is not started again on
        // return, is left running until onDestroy.
        if (itemExtrasTask != null && itemExtrasTask.getStatus() != AsyncTask.Status.FINISHED) {
            itemExtrasTask.cancel(true);
        }

        if(commentsTask != null && commentsTask.getStatus() != AsyncTask.Status.FINISHED) {
            commentsTask.cancel(true);
        }

        // Clearing the handler stops the refetch loop; nothing in onStart posts it again, so it
        // restarts only when handleComments runs.
        commentsMgr.removeListener(commentsListener);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called by the pager, possibly before the view exists; the consumers are only updated once
     * all three are built. Becoming visible makes this page's consumers the active ones and fills
     * ads immediately.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible = isVisibleToUser;
        if (commentsAdConsumer != null && detailedAdConsumer != null && fullContentAdConsumer != null) {
            commentsAdConsumer.setVisible(isVisible);
            fullContentAdConsumer.setVisible(isVisible);
            detailedAdConsumer.setVisible(isVisible);
            if (isVisible) {
                getCommentsAdManager().setActiveConsumer(commentsAdConsumer);
                getCrossPromoAdManager().setActiveConsumer(detailedAdConsumer);
                getFullContentAdManager().setActiveConsumer(fullContentAdConsumer);
                fillAds();
            }
        }
    }

    public RelatedItems getItem() {
        return relatedItem;
    }

    public long getRelatedId() {
        return relatedId;
    }

    /**
     * Posted fills may run after the fragment is detached, so a null activity ends the call. Each
     * consumer is filled only while it reports missing ads; comment ads also need the page
     * visible, and full-content ads need a proprietary item.
     */
    private void fillAds() {
        if (getActivity() == null) {
            return;
        }

        // load comments ads
        if (getCommentsAdManager() != null && isVisible) {
            if (commentsAdConsumer.missingAdsCount() > 0) {
                getCommentsAdManager().fillConsumer(commentsAdConsumer);
            }
        }
        // load crosspromo ads
        if (getCrossPromoAdManager() != null) {
            if (detailedAdConsumer.missingAdsCount() > 0) {
                getCrossPromoAdManager().fillConsumer(detailedAdConsumer);
            }
        }
        // load proprietary ads
        if (getFullContentAdManager() != null) {
            if (relatedItem != null && relatedItem.proprietaryContent) {
                if (fullContentAdConsumer.missingAdsCount() > 0) {
                    getFullContentAdManager().fillConsumer(fullContentAdConsumer);
                }
            }
        }
    }

    /**
     * The comments, cross-promo and full-content managers are the activity's managers at indexes
     * 0, 1 and 2; the cast fails when the activity does not implement INativeAdActivity.
     */
    public NativeAdsManager getCommentsAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(0);
    }

    public NativeAdsManager getCrossPromoAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(1);
    }

    public NativeAdsManager getFullContentAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(2);
    }

    private void showSnackbar(int resId) {
        Snackbar.make(recyclerView, resId, Snackbar.LENGTH_LONG).show();
    }

    /**
     * True only when the activity intent carries "from_notification" set to true; both fetch tasks
     * receive it.
     */
    public boolean isFromNotification() {
        return getActivity().getIntent() != null && getActivity().getIntent().getBooleanExtra("from_notification", false);
    }

    /**
     * Shows a wait message when the report is accepted; the rows are removed later by the
     * listener's onReported.
     */
    @Override
    public void onReportPressed(Comment comment) {
        if (commentsMgr.report(comment, 0, CommentPostData.createForArticle(relatedItem.clusters.clusterID, relatedItem.itemID))) {
            showSnackbar(R.string.please_wait);
        }
    }

    @Override
    public void onBlockPressed(Comment comment) {
        // On a successful block every row by that author is removed and the count row refreshed.
        if (commentsMgr.blockUser(comment.getAuthorNetworkID(), relatedId, 0, comment.getDisplayName())) {
            adapter.onUserBlocked(comment.getAuthorNetworkID());
            adapter.notifyCommentCountChanged();
        }
    }

    /**
     * A reply posted from the dialog comes back through the listener's onReplied and is inserted
     * by addComment.
     */
    @Override
    public void onReplyPressed(Comment comment) {
        CommentReplyDialog.newInstance(CommentPostData.createForArticle(relatedItem.clusters.clusterID, relatedId), comment)
                .show(getActivity().getSupportFragmentManager(), "CommentReplyDialog");
    }

    @Override
    public void onDeletePressed(Comment comment) {
        // The tree is flattened before the delete call so the comment and its replies can all be
        // matched and removed afterward.
        final List<Comment> deletedTree = comment.flatten();
        if (commentsMgr.delete(comment, CommentPostData.createForArticle(relatedItem.clusters.clusterID, relatedItem.itemID))) {
            adapter.removeEntries(new ItemViewAdapter.CommentFilter() {
                @Override
                public boolean shouldDelete(CommentModel commentModel) {
                    for (Comment comment : deletedTree) {
                        if (comment.getId() == commentModel.getItemId()) {
                            return true;
                        }
                    }

                    return false;
                }
            });

            adapter.notifyCommentCountChanged();
        }
    }

    /**
     * The row is redrawn at once; the listener's onVoted redraws it again when the manager reports
     * the vote.
     */
    @Override
    public void onVotePressed(Comment comment, int commentType, boolean upvote) {
        commentsMgr.vote(comment, commentType, upvote, relatedItem.itemID);
        int index = adapter.getCommentIndex(comment.getId());
        if(index != -1) {
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onAvatarPressed(Comment comment) {
        // Does nothing when user profiles are not supported.
        if (!UserProfileManager.isSupported()) {
            return;
        }
        startActivity(CommonUtilities.generateUserProfileIntent(getActivity(), comment.authorNetworkID, comment.authorNetwork,
                comment.displayName));
    }

    @Override
    public void onExpandPressed(Comment comment) {
        // Shown in the child fragment manager so the sheet is tied to this fragment's lifecycle.
        CommentBottomSheetFragment.newInstance(comment).show(getChildFragmentManager(), SoapboxBottomSheetFragment.class.getCanonicalName());
    }

    /**
     * Returns this fragment so comment rows route their actions to the handlers above.
     */
    @Override
    public CommentViewActionListener provideCommentsListener() {
        return this;
    }
}
