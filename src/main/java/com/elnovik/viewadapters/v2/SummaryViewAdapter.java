/*
 * Feeds a RecyclerView from one mixed list that holds Clusters, grow items, native ads and the
 * loading or loading-completed views the caller supplies. Each position's view type and binding go
 * to an AdapterDelegatesManager that holds a cluster delegate, an ad delegate and a grow-item
 * delegate. The exception is the last position, which becomes one of two sentinel types while a
 * loading state is showing. Clusters enter through addClusters or addRelatedItems; then the grow
 * delegate (regular mode only) and the ad consumer insert their own items into the same list.
 * Filtering and removal methods edit the list through iterators and send a notification per
 * position, then reFillAds strips the ads and inserts them again.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.viewadapters.v2.ads.AdAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.delegators.ClusterAdapterDelegate;
import com.elnovik.viewadapters.v2.delegators.GrowItemDelegate;
import com.elnovik.viewadapters.v2.delegators.NativeAdDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SummaryViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        ListLoadingState,
        ListPreloader.PreloadModelProvider<Photo>,
        AdAdapter {

    /**
     * Regular mode is the only mode in which grow items are added and isShowingCluster returns
     * true; the mode is also handed to the cluster delegate.
     */
    public static final int MODE_REGULAR = 0;
    public static final int MODE_MORE_SOURCES = 1;
    public static final int MODE_SEARCH = 2;

    private final Handler handler;

    /**
     * Sentinel view types returned by getItemViewType for the last row and resolved in
     * onCreateViewHolder before the delegates manager is asked.
     */
    private static final int VIEW_TYPE_LOADING_INDICATOR = 1000;
    private static final int VIEW_TYPE_LOADING_LOADING_COMPLETED = 1001;

    private static final String TAG = SummaryViewAdapter.class.getCanonicalName();

    /**
     * Wraps a view supplied through setLoadingIndicator or setLoadingCompletedView as it is;
     * nothing is bound into it.
     */
    public static class SingleViewHolder extends RecyclerView.ViewHolder {

        public SingleViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface SummaryClickListener {

        void onRelatedItemClicked(RelatedItems relatedItems,
                                  Clusters cluster);

        void onRelatedItemLongClickListener(RelatedItems relatedItems,
                                            Clusters cluster);

        void onLatestCommentClick(RelatedItems relatedItems,
                                  long articleID);

    }

    private final AdapterDelegatesManager<Object> adapterDelegatesManager;
    private final Context context;
    private final NativeAdDelegate adDelegate;
    private final GrowItemDelegate growItemDelegate;
    private final ClusterAdapterDelegate clustersDelegate;
    private final SummaryAdConsumer consumer;
    /**
     * Single backing list for every row: Clusters, GrowItem, NativeAdItem and, during loading, the
     * loading views themselves; an index in it is the adapter position.
     */
    private final List<Object> items;
    private View loadingIndicator;
    private View loadingCompletedView;
    private final ImageLoader imageLoader;
    private ArticleOptionsListener.OnReadLaterChangedListener onReadLaterChangedListener;
    /**
     * Set by onLoadingStateChanged: 0 removes the loading indicator, 1 appends it and 2 appends
     * the completed view; getItemViewType reads it for the last row.
     */
    private int loadingState;
    private final int mode;

    public SummaryViewAdapter(Context context,
                              SummaryAdConsumer consumer,
                              SummaryClickListener clickListener,
                              ViewPreloadSizeProvider<Photo> sizeProvider) {
        this(context, consumer, clickListener, sizeProvider, MODE_REGULAR);
    }

    /**
     * Delegates are registered in the order cluster, ad, grow. addStaticGrowItems runs last
     * because addGrowItem reads mode and growItemDelegate. The read-later listener field is still
     * unset at this point; setOnReadLaterChangedListener forwards a listener to the cluster
     * delegate later.
     */
    public SummaryViewAdapter(Context context,
                              SummaryAdConsumer consumer,
                              SummaryClickListener clickListener,
                              ViewPreloadSizeProvider<Photo> sizeProvider,
                              int mode) {
        this.context = context;
        this.items = new ArrayList<>(200);
        this.imageLoader = new ImageLoader(context);
        this.consumer = consumer;
        this.mode = mode;
        handler = new Handler(Looper.getMainLooper());

        adDelegate = new NativeAdDelegate(context);
        growItemDelegate = new GrowItemDelegate(context);

        adapterDelegatesManager = new AdapterDelegatesManager<>(context);
        clustersDelegate = new ClusterAdapterDelegate(context, clickListener, onReadLaterChangedListener, sizeProvider, mode);

        adapterDelegatesManager.addDelegate(clustersDelegate);
        adapterDelegatesManager.addDelegate(adDelegate);
        adapterDelegatesManager.addDelegate(growItemDelegate);

        addStaticGrowItems();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;

        // A sentinel type takes the stored view only when that view is non-null; otherwise the
        // type falls through to the delegates manager.
        if (viewType == VIEW_TYPE_LOADING_INDICATOR && loadingIndicator != null) {
            vh = new SingleViewHolder(loadingIndicator);
        }

        if (viewType == VIEW_TYPE_LOADING_LOADING_COMPLETED && loadingCompletedView != null) {
            vh = new SingleViewHolder(loadingCompletedView);
        }

        if (vh == null) {
            vh = adapterDelegatesManager.onCreateViewHolder(parent, viewType);
        }

        return vh;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        adapterDelegatesManager.onBindViewHolder(items.get(position), position, holder);
    }

    @Override
    public int getItemViewType(int position) {

        // Only the last row can become a sentinel, and only when loadingState and the matching
        // view agree. With three items, state 1 and an indicator set, position 2 gets
        // VIEW_TYPE_LOADING_INDICATOR while positions 0 and 1 go to the delegates.
        if (position == items.size() - 1) {

            if (loadingState == 2 && loadingCompletedView != null)
                return VIEW_TYPE_LOADING_LOADING_COMPLETED;

            if (loadingState == 1 && loadingIndicator != null)
                return VIEW_TYPE_LOADING_INDICATOR;

        }

        return adapterDelegatesManager.getItemViewType(items.get(position), position);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getMode() {
        return mode;
    }

    public boolean isShowingCluster() {
        return mode == MODE_REGULAR;
    }

    /**
     * removeDuplicates trims the passed list in place before it is appended, so the caller's list
     * loses any cluster already shown. Grow items and ads are then filled into the whole list, and
     * a full refresh is sent rather than a range insert.
     */
    public void addClusters(List<Clusters> clusters) {
        int previousCount = items.size();

        removeDuplicates(clusters);

        items.addAll(clusters);

        if (mode == MODE_REGULAR) {
            growItemDelegate.fillGrowItems(items);
        }

        if (consumer != null) {
            consumer.fillAds(items);
        }

        notifyDataSetChanged();
    }

    /**
     * Drops the clusters that are already in the list.
     */
    private void removeDuplicates(List<Clusters> clusters) {
        // Clusters match on clusterID only; with n existing rows and m incoming clusters this does
        // n times m comparisons, and incoming clusters are not compared with each other.
        Iterator<Clusters> iterator = clusters.iterator();

        while (iterator.hasNext()) {

            Clusters clusterToInsert = iterator.next();
            boolean needToRemove = false;

            for (Object previousItem : items) {
                if (previousItem instanceof Clusters
                        && ((Clusters) previousItem).clusterID == clusterToInsert.clusterID) {
                    needToRemove = true;
                }
            }

            if (needToRemove) {
                LogUtils.LOGI(TAG, "Removing duplicate cluster " + clusterToInsert.clusterID);
                iterator.remove();
            }
        }

    }

    /**
     * Does nothing outside regular mode; otherwise the delegate stores the item, refills grow
     * items into the list and every row is refreshed.
     */
    public void addGrowItem(GrowItem growItem) {
        if (mode == MODE_REGULAR) {
            growItemDelegate.addGrowItem(growItem);
            growItemDelegate.fillGrowItems(items);
            notifyDataSetChanged();
        }
    }

    /**
     * The old size is read before clearing so the removal range covers every former row;
     * loadingState is left unchanged.
     */
    public void clear() {
        int totalItemCount = items.size();
        items.clear();
        notifyItemRangeRemoved(0, totalItemCount);
    }

    public List<Clusters> getClusters() {
        List<Clusters> clusters = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Clusters) {
                clusters.add((Clusters) item);
            }
        }
        return clusters;
    }

    /**
     * loadingState is stored first because getItemViewType reads it during the notifications.
     * State 1 appends the indicator as a list item so that the last position exists for the
     * sentinel type. State 0 removes the indicator only if it is present, and state 2 appends the
     * completed view only when one was set.
     */
    @Override
    public void onLoadingStateChanged(int state) {
        loadingState = state;
        if (state == 1) {
            items.add(loadingIndicator);
            notifyItemInserted(items.size() - 1);
        } else if (state == 0) {
            int index = items.indexOf(loadingIndicator);
            if (index > -1) {
                items.remove(loadingIndicator);
                notifyItemRemoved(index);
            }
        } else if (state == 2) {
            if (loadingCompletedView != null) {
                items.add(loadingCompletedView);
                notifyItemInserted(items.size() - 1);
            }
        }
    }

    public void setLoadingIndicator(View loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    public void setLoadingCompletedView(View loadingCompletedView) {
        this.loadingCompletedView = loadingCompletedView;
    }

    /**
     * For each cluster whose ID is a key in articleReadIDS, the first flag of the array becomes
     * the cluster's read state and its row is notified. Separately, the shown item's read-later
     * flag becomes whether its item ID is in readLaterItems; clusters without a shown item skip
     * that step.
     */
    public void updateReadItems(final List<Long> readLaterItems, HashMap<Long, boolean[]> articleReadIDS) {
        if (items != null && !items.isEmpty()) {

            for (Object item : items) {

                Clusters clusters = null;
                if (item instanceof Clusters) {
                    clusters = (Clusters) item;
                }

                if (clusters == null) {
                    continue;
                }

                if (articleReadIDS.containsKey(clusters.getClusterID())) {
                    clusters.setClusterRead(articleReadIDS.get(clusters.getClusterID())[0]);
                    notifyItemChanged(items.indexOf(item));
                }

                if (clusters.getShowedItem() == null) {
                    continue;
                }

                if (readLaterItems.contains(clusters.getShowedItem().getItemID())) {
                    clusters.getShowedItem().setReadLater(true);
                } else {
                    clusters.getShowedItem().setReadLater(false);
                }
            }

        }

    }

    /**
     * Returns the live backing list, so changes made through it send no adapter notifications.
     */
    public List<Object> getItems() {
        return items;
    }

    /**
     * Gives Glide's preloader at most one photo per position: the shown item's photo when it has
     * an image, otherwise an empty list, which includes every non-cluster row.
     */
    @Override
    public List<Photo> getPreloadItems(int position) {
        Photo photo = getPhoto(position);
        if (photo != null && photo.hasImage()) {
            LogUtils.LOGI(TAG, "Pre loading " + photo.getUrl());
            return Collections.singletonList(photo);
        }
        return Collections.emptyList();
    }

    /**
     * Null for positions at or past the end, for non-cluster rows and for clusters without a shown
     * item.
     */
    protected Photo getPhoto(int position) {
        if (items != null && !items.isEmpty() && position < items.size()) {

            if (items.get(position) instanceof Clusters) {
                Clusters clusters = (Clusters) items.get(position);
                if (clusters.getShowedItem() == null) {
                    return null;
                }
                return clusters.getShowedItem().getPhoto();
            }

        }
        return null;
    }

    /**
     * Builds the request for a photo chosen by getPreloadItems through the adapter's ImageLoader.
     */
    @Override
    public GenericRequestBuilder getPreloadRequestBuilder(Photo item) {
        return imageLoader.loadImage(item);
    }

    public void setOnReadLaterChangedListener(ArticleOptionsListener.OnReadLaterChangedListener onReadLaterChangedListener) {
        this.onReadLaterChangedListener = onReadLaterChangedListener;
        clustersDelegate.setOnReadLaterChangedListener(onReadLaterChangedListener);
    }

    /**
     * Blocked topic names go into a HashSet so that each cluster check is a set lookup. The index
     * is read before iterator.remove so notifyItemRemoved gets the row's position from before
     * removal. reFillAds then strips the ads and inserts them again over the shortened list.
     */
    public void filterBlockedTopics() {

        List<String> blockedTopics = TopicDBAdapter.getInstance(context).getBlockedTopicName();

        HashSet<String> blockedTopicsSet = new HashSet<>(blockedTopics);

        Iterator<Object> iterator = items.iterator();

        while (iterator.hasNext()) {

            Object item = iterator.next();

            if (item instanceof Clusters && ClusterDBAdapter.isClusterBlocked((Clusters) item, blockedTopicsSet)) {
                int index = items.indexOf(item);
                iterator.remove();
                notifyItemRemoved(index);
            }

        }

        reFillAds();
    }

    /**
     * Removes every cluster whose shown item has this ID, and notifies each one at its position
     * from before removal.
     */
    public void removeRelatedItem(long itemID) {
        Iterator<Object> iterator;
        iterator = items.iterator();
        while (iterator.hasNext()) {

            Object item = iterator.next();

            if (item instanceof Clusters) {

                Clusters clusters = (Clusters) item;

                if (clusters.getShowedItem().getItemID() == itemID) {
                    int index = items.indexOf(item);
                    iterator.remove();
                    notifyItemRemoved(index);
                }

            }

        }
    }

    /**
     * Each cluster drops its items from the named sources itself; a true result means something
     * was dropped, and the row is rebound. A cluster left with no filtered related items is then
     * removed at the index taken earlier. For example, a cluster whose two items are both dropped
     * is first notified as changed, then removed.
     */
    public void filterBlockedSources() {
        List<String> blockedSources = SourceDBAdapter.getInstance(context).getAllSourcesNames();
        HashSet<String> blockedSourcesSet = new HashSet<>(blockedSources);

        Iterator<Object> iterator = items.iterator();

        while (iterator.hasNext()) {
            Object item = iterator.next();

            if (item instanceof Clusters) {

                Clusters clusters = (Clusters) item;
                boolean isRemoved = clusters.filterBlockedSources(blockedSourcesSet);

                int index = items.indexOf(item);

                if (isRemoved) {
                    notifyItemChanged(index);
                }

                if (clusters.getRelatedItemsFiltered().isEmpty()) {
                    iterator.remove();
                    notifyItemRemoved(index);
                }

            }

        }
        reFillAds();

    }

    public void onListModeChanged() {
        reFillAds();
        notifyDataSetChanged();
    }

    /**
     * Every NativeAdItem row is removed with its own notification. The consumer then inserts ads
     * into the current list, followed by a full refresh; without a consumer the list stays free of
     * ads.
     */
    public void reFillAds() {
        Iterator<Object> iterator = items.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof NativeAdItem) {
                int index = items.indexOf(item);
                iterator.remove();
                notifyItemRemoved(index);
            }
        }

        if (consumer != null) {
            consumer.fillAds(items);
            notifyDataSetChanged();
        }
    }

    public void updateFontSize() {
        clustersDelegate.updateFontSize();
        notifyDataSetChanged();
    }

    /**
     * Does nothing when the object is not in the list; the list's equality check decides the
     * match.
     */
    public void removeItem(Object itemToRemove) {
        int index = items.indexOf(itemToRemove);
        if (index > -1) {
            items.remove(itemToRemove);
            notifyItemRemoved(index);
        }
    }

    /**
     * Each GrowManager item goes through addGrowItem, so in regular mode every item causes a full
     * refresh, and outside it the items are ignored.
     */
    private void addStaticGrowItems() {
        for (GrowItem growItem : GrowManager.getGrowItems()) {
            addGrowItem(growItem);
        }
    }

    /**
     * The delegate returns the grow item of that type, if it has one; that item is then removed
     * from GrowManager by class and removed from the list.
     */
    public void removeGrowItem(int type) {
        GrowItem growItem = growItemDelegate.removeItemByType(type);
        if (growItem != null) {
            GrowManager.removeItem(growItem.getClass());
            removeItem(growItem);
        }
    }

    /**
     * Wraps each related item in its own cluster of one, so it passes through the duplicate check
     * and the grow-item and ad filling in addClusters.
     */
    public void addRelatedItems(List<RelatedItems> relatedItemsList) {
        List<Clusters> list = new ArrayList<>();
        for (RelatedItems item : relatedItemsList) {
            Clusters clusters = new Clusters();
            ArrayList<RelatedItems> wrapper = new ArrayList<>();
            wrapper.add(item);
            clusters.setRelatedItems(wrapper);
            list.add(clusters);
        }
        addClusters(list);
    }

    /**
     * Rebinds the row of an ad reported as consumed; an ad that is not in the list is ignored.
     */
    @Override
    public void onAdConsumed(NativeAdItem adItem) {
        int index = items.indexOf(adItem);
        if (index > -1) {
            notifyItemChanged(index);
        }
    }

    public void notifyOnArticleChanged(long itemID) {
        for (Object item : items) {
            if (item instanceof Clusters && ((Clusters) item).getShowedItem().itemID == itemID) {
                notifyItemChanged(items.indexOf(item));
            }
        }
    }

    /**
     * Index of the ad row that last reported an impression opportunity, so the same row is not
     * reported twice in a row. Example: the ad at 5 attaches and is reported, setting this to 5;
     * it reattaches and is skipped; the ad at 12 attaches and is reported; the ad at 5 then
     * attaches again and is reported.
     */
    private int lastAdPosition;

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // getAdapterPosition can be NO_POSITION (-1) while the holder is detached from data, so
        // such holders are skipped.
        int index = holder.getAdapterPosition();
        if (index == RecyclerView.NO_POSITION) {
            return;
        }
        Object object = items.get(index);
        if (object instanceof NativeAdItem && lastAdPosition != index) {
            NativeAdItem adItem = (NativeAdItem) object;
            adItem.reportImpressionOpportunityEvent();
            lastAdPosition = index;
        }
    }
}
