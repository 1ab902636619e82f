/*
 * Reads and writes cluster rows through the ORMLite DAOs of a shared OrmDatabaseHelper, together
 * with their related items and images. The single lazily created instance keeps the application
 * context, which is handed to TopicDBAdapter, RelatedItemDBAdapter and ItemMetaDataDbAdapter for
 * blocked topics, existing item ids and read state. Timeline reads filter clusters in SQL by
 * selected topic and then again in memory by the topics each cluster is filed under. Storing
 * upserts by clusterID, reusing local row ids from getExistingIds, then writes related items and,
 * for newly created items only, their images. Failures are caught and printed, some also sent to
 * Crashlytics, so callers get null, false, empty or partial results instead of exceptions.
 */
package com.elnovik.database;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Clusters;
import com.elnovik.model.Images;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/**
 * Class to perform Database operations related to clusters.
 */
public class ClusterDBAdapter {

    /**
     * Created on the first getInstance call; later calls return it whatever context they pass.
     */
    private static ClusterDBAdapter instance;
    /**
     * Static, so each run of the constructor replaces it; every instance method reads it through
     * getHelper.
     */
    private static OrmDatabaseHelper helper;
    /**
     * Set only by getInstance and used to reach the other adapters.
     */
    private static Context context;

    public static ClusterDBAdapter getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so a short-lived activity
            // passed in is not held by the static field.
            ClusterDBAdapter.context = context.getApplicationContext();
            instance = new ClusterDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    public ClusterDBAdapter(Context context) {
        helper = new OrmDatabaseHelper(context);
    }

    /**
     * Retrieves the instance of {@link OrmDatabaseHelper}
     */
    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * inserts single cluster in database
     */
    public void addCluster(Clusters cluster) {
        try {
            // create inserts a new row; a failure is only printed, not reported or rethrown.
            getHelper().getClustersDao().create(cluster);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * updates single cluster in database
     */
    public void updateCluster(Clusters cluster) {
        try {
            // update matches the row by the entity's local id, so the cluster must already carry
            // that id, as storeClusters sets it.
            getHelper().getClustersDao().update(cluster);
            LogUtils.LOGI("DB total items", cluster.getId() + "has updated");
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }


    /**
     * updates single cluster in database based on clusterID
     */
    public void updateCluster(long clusterID) {

        try {
            // Builds UPDATE SET isClusterRead = true WHERE clusterID = ?, which marks every row
            // with that server clusterID rather than a single local row.
            UpdateBuilder<Clusters, Integer> updateBuilder = getHelper().getClustersDao().updateBuilder();
            updateBuilder.updateColumnValue("isClusterRead", true);
            updateBuilder.where().eq("clusterID", clusterID);
            getHelper().getClustersDao().update(updateBuilder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    /**
     * deletes single cluster in database
     */
    public void deleteCluster(Clusters cluster) {
        try {
            // The row is matched by the cluster's local id.
            getHelper().getClustersDao().delete(cluster);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }


    /**
     * delete Clusters for single topic
     */
    public void deleteClustersByTopic(long clusterID, String topicName, int num) {

        try {
            // The topic name is bound as a parameter; its value is set after the where clause is
            // built and before the statement runs, and only rows matching both topic and clusterID
            // are removed.
            SelectArg topicNameArg = new SelectArg();
            DeleteBuilder<Clusters, Integer> deleteBuilder = getHelper().getClustersDao().deleteBuilder();
            deleteBuilder.where().eq("selectedTopicName", topicNameArg).and().eq("clusterID", clusterID);
            topicNameArg.setValue(topicName);
            getHelper().getClustersDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * refreshing cluster
     */
    public void refreshCluster(Clusters cluster) {
        try {
            Dao LOClusters = getHelper().getClustersDao();
            // refresh reloads the object's fields from the row with the same local id.
            LOClusters.refresh(cluster);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * getting cluster for id
     */
    public Clusters getClustersWithId(int id) {
        Clusters clusters = null;
        try {
            // Looks up the local integer row id, not the server clusterID; the result stays null
            // when no row matches or the query fails.
            clusters = getHelper().getClustersDao().queryForId(id);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return clusters;
    }

    /**
     * getting all clusters that needs to be shown on timeline
     */
    public List<Clusters> getAllClustersByTopic(String selectedTopic, boolean isTopicSelected) {
        // Returns the selected topic's clusters, excluding blocked topics in timeline mode;
        // returns null if the query fails.
        Dao<Clusters, Integer> LOClusters = getHelper().getClustersDao();
        QueryBuilder<Clusters, Integer> queryBuilder = LOClusters.queryBuilder();

        SelectArg selectArg = new SelectArg();
        List<Clusters> clustersList = null;
        List<String> blockTopicList;
        // The selected topic is bound as a parameter in both branches.
        selectArg.setValue(selectedTopic);
        Where<Clusters, Integer> whereSearch = queryBuilder.where();

        try {
            // case1: if a topic is selected
            if (isTopicSelected) {
                whereSearch.eq("selectedTopicName", selectArg);
                // A null block list makes removeBlockedClusters return the query result unchanged.
                blockTopicList = null;
            } else {    // case2: if we are in timeline view
                // Blocked names are excluded twice: in SQL against the cluster's own topicName
                // column, and afterwards in memory against each of its filedUnder entries.
                blockTopicList = TopicDBAdapter.getInstance(context).getBlockedTopicName();
                List<SelectArg> blockArgs = new ArrayList<>();
                for (String blockTopic : blockTopicList) {
                    blockArgs.add(new SelectArg(blockTopic));
                }
                // With blocked topics A and B this yields selectedTopicName = ? AND topicName NOT
                // IN (?, ?).
                whereSearch.eq("selectedTopicName", selectArg).and().notIn("topicName", blockArgs);
            }

            clustersList = LOClusters.query(queryBuilder.prepare());
            clustersList = removeBlockedClusters(clustersList, blockTopicList);

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return clustersList;
    }

    /**
     * Matches server clusterIDs, not local ids, and keeps any repeated rows; returns an empty list
     * on failure.
     */
    public List<Clusters> getClustersByIds(List<Long> clustersIds) {
        Dao<Clusters, Integer> LOClusters = getHelper().getClustersDao();
        List<Clusters> result = new ArrayList<>();
        QueryBuilder<Clusters, Integer> queryBuilder = LOClusters.queryBuilder();
        Where<Clusters, Integer> whereSearch = queryBuilder.where();
        try {
            whereSearch.in("clusterID", clustersIds);
            result = whereSearch.query();

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return result;
    }

    /**
     * Filters the given list in place and returns that same list; null or empty input, or no
     * blocked topics, returns it untouched. Example: clusters filed under [X] and [Y, B] with
     * blocked [B] leave only the first.
     */
    private static List<Clusters> removeBlockedClusters(List<Clusters> clustersList, List<String> blockTopicList) {
        if (clustersList == null || clustersList.isEmpty() ||
                blockTopicList == null || blockTopicList.isEmpty()) {
            return clustersList;
        }

        // A set gives a constant-time lookup for each filedUnder entry checked.
        Set<String> blockedSet = new HashSet<>(blockTopicList);
        ListIterator<Clusters> iterator = clustersList.listIterator();

        while (iterator.hasNext()) {
            Clusters cluster = iterator.next();
            if (isClusterBlocked(cluster, blockedSet)) {
                // Removing through the iterator avoids a ConcurrentModificationException; the list
                // must support removal.
                iterator.remove();
            }
        }
        return clustersList;
    }

    /**
     * A cluster counts as blocked when any filedUnder entry's get_1 value is in the set; no set or
     * no filedUnder entries means not blocked.
     */
    public static boolean isClusterBlocked(Clusters cluster, Set<String> blockedSet) {
        if (blockedSet == null || blockedSet.isEmpty()) {
            return false;
        }

        List<Clusters.FileUnder> filedUnder = cluster.getFiledUnder();

        if (filedUnder == null || filedUnder.isEmpty()) {
            return false;
        }

        for (Clusters.FileUnder fileUnder : filedUnder) {
            if (blockedSet.contains(fileUnder.get_1())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Loads clusters by server clusterID without any topic filtering and keeps only the first row
     * returned for each clusterID.
     */
    public List<Clusters> getClustersByIdsWithBlockedTopics(List<String> clustersIds) {
        Dao<Clusters, Integer> loClusters = getHelper().getClustersDao();
        List<Clusters> result = new ArrayList<>();
        QueryBuilder<Clusters, Integer> queryBuilder = loClusters.queryBuilder();
        Where<Clusters, Integer> whereSearch = queryBuilder.where();
        try {
            whereSearch.in("clusterID", clustersIds);
            result = loClusters.query(queryBuilder.prepare());

            if (result.size() > 0) {
                // drop duplicate clusters with the same clusterID
                Set<Long> seenIds = new TreeSet<>();
                for (ListIterator<Clusters> it = result.listIterator(); it.hasNext(); ) {
                    // Set.add returns false for a repeated id, so rows with ids 5, 7, 5 keep the
                    // first 5 and the 7.
                    if (!seenIds.add(it.next().clusterID)) {
                        it.remove();
                    }
                }
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return result;
    }



    /**
     * @param topic name to check cluster available in DB
     */
    public boolean isClustersAvailable(String topic) {
        // Counts matching rows in the database instead of loading them; a failed count leaves
        // zero, giving false.
        long totalClusters = 0;
        try {
            Dao<Clusters, Integer> LOClusters = getHelper().getClustersDao();
            QueryBuilder<Clusters, Integer> queryBuilder = LOClusters.queryBuilder();
            queryBuilder.where().eq("selectedTopicName", topic);
            // setCountOf makes the prepared statement select COUNT(*), which countOf requires.
            queryBuilder.setCountOf(true);
            totalClusters = LOClusters.countOf(queryBuilder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        return totalClusters > 0;
    }


    /**
     * inserts multiple clusters in database
     */
    public void storeClusters(List<Clusters> clusters, String currentTopicName) {

        LogUtils.LOGI("TASK", " DB STORE");

        final List<RelatedItems> allRelatedItems = new ArrayList<>();

        // Both maps go from server id to local row id and are loaded once before any write, so
        // they reflect the database as it was when the call began.
        final Map<Long, Integer> existingClusters = getExistingIds();
        final Map<Long, Integer> existingRelatedItems = RelatedItemDBAdapter.getInstance(context)
                .getExistingIds();
        try {
            // Read flags keyed by itemID; only index 0 of each array is used, as the item's
            // sourceRead.
            final HashMap<Long, boolean[]> readItem = ItemMetaDataDbAdapter.getInstance(
                    ElnoVikApplication.getinstance()
                            .getActivityContext()).getReadItemMap();

            LogUtils.LOGI("TASK", " COUNT " + getHelper().getClustersDao().countOf());
            // callBatchTasks runs the whole loop as one batch, so the many creates and updates are
            // not committed one at a time.
            getHelper().getClustersDao().callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (Clusters cluster : clusters) {
                        if (existingClusters.containsKey(cluster.getClusterID())) {
                            // Copying the existing local id makes update overwrite that row
                            // instead of inserting a second one.
                            cluster.setId(existingClusters.get(cluster.getClusterID()));
                            getHelper().getClustersDao().update(cluster);
                        } else {
                            // The cluster is written before its items so that each item's foreign
                            // reference points at a stored row.
                            getHelper().getClustersDao().create(cluster);
                        }
                        for (RelatedItems item : cluster.getRelatedItems()) {
                            // just to establish foreign object relation
                            item.setClusters(cluster);
                            if (readItem.containsKey(item.getItemID())) {
                                boolean[] value = readItem.get(item.getItemID());
                                // Items without an entry in the read map are reset to unread
                                // below.
                                item.setSourceRead((value[0]));
                            } else {
                                item.setSourceRead(false);
                            }
                            if (existingRelatedItems.containsKey(item.getItemID())) {
                                item.setId(existingRelatedItems.get(item.getItemID()));
                                getHelper().getRelatedItemsDao().update(item);
                            } else {
                                getHelper().getRelatedItemsDao().create(item);
                                // Only newly created items are queued for images, so images of
                                // items that already existed are not added again.
                                allRelatedItems.add(item);
                            }
                        }
                    }
                    return null;
                }
            });

            // Runs after the first batch, so each item already has its row when its images
            // reference it.
            getHelper().getClustersDao().callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (RelatedItems item : allRelatedItems) {
                        List<String> moreImages = item.getMoreImageNames();
                        if (moreImages != null) {
                            for (String moreImage : moreImages) {
                                Images image = new Images();
                                image.setImage(moreImage);
                                image.setRelatedItem(item);
                                getHelper().getImagesDao().create(image);
                            }
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // Any exception, including one thrown inside either callable, is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the database entries
     */
    public void refreshClusters(List<Clusters> clusters, String currentTopic) {
        // Delegates unchanged to storeClusters.
        storeClusters(clusters, currentTopic);
    }


    /**
     * Deletes clusters not marked read-later, then related items outside read clusters and
     * read-later items, then images outside those; all keep lists are gathered before the first
     * delete.
     */
    public void clearDatabase() {
        long startTime = System.currentTimeMillis();
        List<RelatedItems> readLaterItems = ItemMetaDataDbAdapter.getInstance(context)
                .getAllReadLaterItems();
        List<RelatedItems> relatedItemsList = new ArrayList<>();
        List<Long> readLaterItemIds = new ArrayList<>();
        // Keeps each read-later item's id and, through its cluster, all its sibling items so their
        // images are kept too.
        for (RelatedItems relatedItems : readLaterItems) {
            readLaterItemIds.add(relatedItems.getItemID());
            Clusters clusters = relatedItems.clusters;
            if (clusters != null) {
                List<RelatedItems> clustersList = clusters.getRelatedItems();
                if (clustersList != null) {
                    relatedItemsList.addAll(clustersList);
                }
            }
        }

        List<Long> readClustersList = ItemMetaDataDbAdapter.getInstance(context)
                .getAllReadClustersIds();
        // Read clusters are loaded before anything is deleted so their related items can be spared
        // below.
        List<Clusters> readClusters = getClustersByIds(readClustersList);

        try {
            DeleteBuilder<Clusters, Integer> deleteBuilder = getHelper().getClustersDao().deleteBuilder();
            // Read-later clusters are the only ones kept.
            deleteBuilder.where().eq("isReadLater", false);
            int deletedClusters = getHelper().getClustersDao().delete(deleteBuilder.prepare());
            LogUtils.LOGI("TASK DB", "Total clusters deleted " + deletedClusters);
            LogUtils.LOGI("TASK DB", "Total clusters left " + getHelper().getClustersDao().countOf());

            DeleteBuilder<RelatedItems, Integer> deleteBuilder1 = getHelper()
                    .getRelatedItemsDao().deleteBuilder();
            // A related item survives if its cluster is among the read clusters or its itemID
            // belongs to a read-later item.
            deleteBuilder1.where().notIn("clusters_id", readClusters).and().notIn("itemID", readLaterItemIds);
            int deletedItems = getHelper().getRelatedItemsDao().delete(deleteBuilder1.prepare());
            LogUtils.LOGI("TASK DB", "Total items deleted " + deletedItems);
            LogUtils.LOGI("TASK DB", "Total items left " + getHelper().getRelatedItemsDao().countOf());

            DeleteBuilder<Images, Integer> deleteBuilder2 = getHelper().getImagesDao().deleteBuilder();
            // An image survives if its item is a sibling of a read-later item or is itself
            // read-later.
            deleteBuilder2.where().notIn("relatedItems_id", relatedItemsList).and().notIn("relatedItems_id", readLaterItems);
            int deletedImages = getHelper().getImagesDao().delete(deleteBuilder2.prepare());
            LogUtils.LOGI("TASK DB", "Total images deleted " + deletedImages);
            LogUtils.LOGI("TASK DB", "Total images left " + getHelper().getImagesDao().countOf());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Logs the elapsed time of the whole clear in milliseconds.
        LogUtils.LOGI("TASK DB", "Total delete time " + (System.currentTimeMillis() - startTime));
    }

    public void updateRelatedItems(List<RelatedItems> items, Clusters cluster) {
        // Delegates storage of the items to RelatedItemDBAdapter.
        RelatedItemDBAdapter.getInstance(context).storeRelatedItems(items, cluster);
    }

    public Map<Long, Integer> getExistingIds() {
        Dao<Clusters, Integer> LOClusters = getHelper().getClustersDao();
        List<Clusters> clusters = new ArrayList<>();

        try {
            // Only clusterID and id are selected, so the returned objects are partial and serve
            // only to build the map.
            clusters = LOClusters.queryBuilder().selectColumns("clusterID", "id").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Map<Long, Integer> ids = new HashMap<>();
        for (Clusters cluster : clusters) {
            // If a clusterID repeats, the local id of the last row returned wins.
            ids.put(cluster.getClusterID(), cluster.getId());
        }

        return ids;
    }
}
