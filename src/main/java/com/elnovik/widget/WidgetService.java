/*
 * Fills the home-screen widget's list from a RemoteViewsFactory made on each request.
 * onDataSetChanged does the blocking work: it picks the All News or My Topics URL from the stored
 * widget mode, downloads and parses the newest clusters, filters and stores them, and keeps each
 * cluster's showed item in items, with the item ids copied into ids at the same positions.
 * getViewAt turns items into rows and gives each row a fill-in intent that carries the item's
 * details and the whole ids array, so a tap can open the item among its neighbours.
 */
package com.elnovik.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the widget's list with the newest headlines of All News or, in My Topics mode, of the
 * followed topics. The list is fetched again each time WidgetProvider marks the data as changed;
 * a failed fetch keeps the last list. A tap fills READ_ACTION into the provider's template.
 */
public class WidgetService extends RemoteViewsService {

    /**
     * Number of headlines asked for in each fetch, passed to both URL builders.
     */
    private static final int AMOUNT = 20;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is used, so the factory does not hold the service itself.
        return new HeadlinesFactory(getApplicationContext());
    }

    static class HeadlinesFactory implements RemoteViewsFactory {

        private final Context context;
        /**
         * Rows on screen, in cluster order; only onDataSetChanged and onDestroy change them.
         */
        private final List<RelatedItems> items = new ArrayList<>();
        /**
         * Item ids of items at the same positions, sent with every row's tap; rebuilt only after a
         * fetch that returns data.
         */
        private long[] ids = new long[0];

        HeadlinesFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // All News clusters are handled and stored under this topic name; My Topics sets it to
            // null below, and that null is what getUpdatedClusterList and storeClusters then
            // receive.
            String topic = "All Topics";
            String url = LocaleManager.getInstance().getAllNewsURL(0, AMOUNT, Constants.PERSPECTIVE_NEWEST);
            // When the widget has never stored a mode, it counts as All News.
            if (SharedPreference.readInteger("widget_mode", WidgetProvider.MODE_ALL_NEWS) == WidgetProvider.MODE_MY_TOPICS) {
                List<Topic> topics = TopicDBAdapter.getInstance(context).getFollowedTopics();
                if (topics.isEmpty()) {
                    // Nothing followed: the empty view offers to choose topics.
                    items.clear();
                    return;
                }
                topic = null;
                url = LocaleManager.getInstance().getMyTopicsURL(0, AMOUNT, Constants.PERSPECTIVE_NEWEST, topics);
            }
            // An empty or null body returns early, so the previous rows and ids stay as they were.
            String data = new HTTPSConnection(context).getDataFromServer(url);
            if (TextUtils.isEmpty(data)) {
                return;
            }
            LatestNewsResultModel result = new Gson().fromJson(data, LatestNewsResultModel.class);
            // Clusters are updated for the topic and blocked sources are removed before storing,
            // so the stored list matches what the widget shows.
            List<Clusters> clusters = GetClustersTask.getUpdatedClusterList(result.getClusters(), context, topic);
            GetClustersTask.filterBlockedSources(clusters, context);
            // Stored like the feed's clusters, so the item screen finds the tapped item.
            if (!clusters.isEmpty()) {
                ClusterDBAdapter.getInstance(context).storeClusters(clusters, topic);
            }
            items.clear();
            for (Clusters cluster : clusters) {
                // Clusters without a showed item are skipped, so a row's position can differ from
                // its cluster's position; ids is built from items, not from clusters, to stay
                // aligned with the rows.
                if (cluster.getShowedItem() != null) {
                    items.add(cluster.getShowedItem());
                }
            }
            ids = new long[items.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = items.get(i).getItemID();
            }
        }

        @Override
        public void onDestroy() {
            items.clear();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RelatedItems item = items.get(position);
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
            row.setTextViewText(R.id.widget_item_title, item.getTitle());
            row.setTextViewText(R.id.widget_item_source, item.getAssociatedSource());
            Intent fillIn = new Intent(WidgetProvider.READ_ACTION);
            // The position is sent twice: as a string under position and as an int under
            // bundle_index.
            fillIn.putExtra("position", String.valueOf(position));
            fillIn.putExtra("associatedSource", item.getAssociatedSource());
            fillIn.putExtra("title", item.getTitle());
            fillIn.putExtra("uri", item.getUri());
            fillIn.putExtra("bundle_key_id", ids);
            fillIn.putExtra("bundle_index", position);
            fillIn.putExtra("bundle_rel_item_id", item.getItemID());
            fillIn.putExtra("bundle_showing_cluster", false);
            row.setOnClickFillInIntent(R.id.widget_item, fillIn);
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host use its default loading row.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getItemID();
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the item ids, so they stay stable only while each item id appears once in
            // the list.
            return true;
        }
    }
}
