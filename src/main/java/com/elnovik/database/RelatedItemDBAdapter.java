/*
 * Stores and queries RelatedItems rows and their Images through one shared OrmDatabaseHelper.
 * storeRelatedItems is the main write path. It links each item to its cluster, sets a read flag
 * from the ItemMetaDataDbAdapter read map and inserts the item, and only then writes one Images
 * row per extra image name. Lookups go by local primary key, by the itemID column, or by cluster
 * with a positive duration. Each SQLException is caught and printed and most are also sent to
 * Crashlytics, so callers get null, an empty collection or nothing rather than an exception.
 */
package com.elnovik.database;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Clusters;
import com.elnovik.model.Images;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelatedItemDBAdapter {

    /**
     * helper is static and shared; each constructor call, including a direct one outside
     * getInstance, replaces it with a new OrmDatabaseHelper.
     */
    private static OrmDatabaseHelper helper = null;
    private static RelatedItemDBAdapter instance = null;
    private static Context context = null;

    /**
     * Creates the instance and records the application context on the first call only; later calls
     * ignore their argument and return the same instance.
     */
    public static RelatedItemDBAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new RelatedItemDBAdapter(context.getApplicationContext());
            RelatedItemDBAdapter.context = context.getApplicationContext();
        }
        return instance;
    }

    public RelatedItemDBAdapter(Context context) {
        helper = new OrmDatabaseHelper(context);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * A failure is reported and swallowed, so the caller cannot tell whether the row was written.
     */
    public void addRelatedItem(RelatedItems related_item) {
        try {
            getHelper().getRelatedItemsDao().create(related_item);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void updateRelatedItem(RelatedItems related_item) {
        try {
            getHelper().getRelatedItemsDao().update(related_item);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Performs the same update as updateRelatedItem, matching the row by its id.
     */
    public void updateWishItem(RelatedItems related_item) {
        try {
            getHelper().getRelatedItemsDao().update(related_item);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes each row whose itemID is in ids with a single DELETE using IN, then logs the count
     * removed. Values are matched against itemID, not the local id column.
     */
    public void deleteRelatedItemWhere(List<Long> ids) {
        try {
            Dao<RelatedItems, Integer> dao = getHelper().getRelatedItemsDao();
            DeleteBuilder<RelatedItems, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().in("itemID", ids);
            PreparedDelete<RelatedItems> preparedDelete = deleteBuilder.prepare();
            int itemsdeleted = dao.delete(preparedDelete);
            LogUtils.LOGI("Total items deleted", " " + itemsdeleted);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /* Get related item that are stored in database (form database) */

    public RelatedItems getRelatedItemsWithId(int id) {
        // Looks up by local primary key; returns null when no row has that id or when the query
        // fails.
        RelatedItems ri = null;
        try {
            ri = getHelper().getRelatedItemsDao().queryForId(id);
            return ri;
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return ri;
        }
    }

    /**
     * Matches on itemID rather than the local id. If several rows share the itemID, the first one
     * returned is used; no match or a failure gives null.
     */
    public RelatedItems getRelatedItemsWithServerId(int id) {
        Dao<RelatedItems, Integer> related_Item_dao = getHelper().getRelatedItemsDao();
        QueryBuilder<RelatedItems, Integer> queryBuilder = related_Item_dao.queryBuilder();
        Where<RelatedItems, Integer> where = queryBuilder.where();
        List<RelatedItems> ri = null;
        try {
            where.eq("itemID", id);
            ri = related_Item_dao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (ri != null && ri.size() > 0) {
            return ri.get(0);
        } else
            return null;
    }

    /**
     * Returns the rows of one cluster whose durationSeconds is above zero, with both conditions
     * joined by AND. When the query fails the result is null, not an empty list.
     */
    public List<RelatedItems> getVideosItems(String clusterId) {
        Dao<RelatedItems, Integer> related_Item_dao = getHelper().getRelatedItemsDao();
        QueryBuilder<RelatedItems, Integer> queryBuilder = related_Item_dao.queryBuilder();
        Where<RelatedItems, Integer> where = queryBuilder.where();
        List<RelatedItems> ri = null;
        try {
            where.eq("clusters_id", clusterId);
            where.and();
            where.gt("durationSeconds", "0");
            ri = related_Item_dao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return ri;
    }

    /**
     * Selects only the itemID column, so the loaded objects carry nothing else. The itemIDs come
     * back in query order with duplicates kept, or as an empty list on failure.
     */
    public List<Long> getExistingRelatedItemsIds() {
        List<Long> ids = new ArrayList<>();
        List<RelatedItems> ri = new ArrayList<>();
        Dao<RelatedItems, Integer> related_Item_dao = getHelper().getRelatedItemsDao();
        QueryBuilder<RelatedItems, Integer> queryBuilder = related_Item_dao.queryBuilder();
        queryBuilder.selectColumns("itemID");
        try {
            ri = related_Item_dao.query(queryBuilder.prepare());
            for (RelatedItems item : ri) {
                ids.add(item.getItemID());
            }

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return ids;
    }

    public void addImages(Images images) {
        try {
            getHelper().getImagesDao().create(images);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * relatedItemsList must be non-null. The cluster is set on each item before its insert, so the
     * stored row references that cluster.
     */
    public void storeRelatedItems(List<RelatedItems> relatedItemsList, Clusters cluster) {
        int s = relatedItemsList.size();
        // Get all related items that are read or set as read later but not deleted yet.
        HashMap<Long, boolean[]> itemIdLocalMap = ItemMetaDataDbAdapter.
                getInstance(ElnoVikApplication.getinstance().getActivityContext()).getReadItemMap();
        for (int i = 0; i < s; i++) {
            RelatedItems relatedItems = relatedItemsList.get(i);
            relatedItems.setClusters(cluster);
            // An item found in the read map takes sourceRead from the first flag of its entry; for
            // example, entry 42 → [true, false] marks item 42 read. An item missing from the map
            // is set unread.
            if (itemIdLocalMap.containsKey(relatedItems.getItemID())) {
                boolean[] values = itemIdLocalMap.get(relatedItems.getItemID());
                relatedItems.setSourceRead(values[0]);
            } else {
                relatedItems.setSourceRead(false);
            }
            try {
                getHelper().getRelatedItemsDao().create(relatedItems);
            } catch (SQLException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                // Skips storeImages for an item whose insert failed, so no Images rows point at a
                // row that was never written.
                continue;
            }
            storeImages(relatedItems.getMoreImageNames(), relatedItems);
        }
    }

    /**
     * A null or empty list stores nothing. Each name becomes its own Images row referencing
     * relatedItems, which must already be saved. addImages handles failures per image, so one bad
     * insert does not stop the rest.
     */
    public void storeImages(List<String> imagesList, RelatedItems relatedItems) {
        if (imagesList != null && !imagesList.isEmpty()) {
            int s = imagesList.size();

            for (int i = 0; i < s; i++) {
                String imgName = imagesList.get(i);
                Images image = new Images();
                image.setImage(imgName);
                image.setRelatedItem(relatedItems);
                addImages(image);
            }
        }
    }

    //returns a Map of existing item IDs to their local row ids. Only the needed columns are queried,
    //and a Map is used instead of a list for faster lookups.
    public Map<Long, Integer> getExistingIds(){
        Dao<RelatedItems, Integer> relatedItemsDao = getHelper().getRelatedItemsDao();
        List<RelatedItems> items = new ArrayList<>();
        try {
            items = relatedItemsDao.queryBuilder().selectColumns("id", "itemID").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // If two rows share an itemID, the row read later overwrites the earlier entry. A failed
        // query leaves items empty, so an empty map is returned; that failure is printed but not
        // sent to Crashlytics.
        Map<Long, Integer> itemIds = new HashMap<Long, Integer>();
        for(RelatedItems item : items) {
            itemIds.put(item.getItemID(), item.getId());
        }

        return itemIds;
    }
}
