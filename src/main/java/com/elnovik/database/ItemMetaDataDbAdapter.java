/*
 * Stores per-item metadata rows (read, read-later, active tag, locale, cluster ID) through an
 * ORMLite DAO and keeps two in-memory maps of read flags built from those rows. One shared
 * instance is created lazily from the application context, and the static helper supplies the DAO
 * to every query. addReadItem writes a row and then updates both maps; generateMap fills the maps
 * from all rows the first time they are needed. Several lookups filter by the current locale
 * string, while others, such as the cluster queries, the voted-tag scan and getAllReadLaterItems,
 * span all locales. SQL errors are caught and printed, and several methods also report them to
 * Crashlytics, so callers get null, a possibly partial list or no change instead of an exception.
 */
package com.elnovik.database;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItemMetaDataDbAdapter {

    /**
     * Maps item ID to active tag name; getVotedTags rebuilds it from scratch on every call.
     */
    private LongSparseArray<String> votedTags;

    private static ItemMetaDataDbAdapter instance;

    /**
     * Static but assigned in the constructor, so each new adapter replaces the helper that every
     * instance uses.
     */
    private static OrmDatabaseHelper helper;
    /**
     * Set only by getInstance and passed to RelatedItemDBAdapter when read-later items are
     * resolved.
     */
    private static Context context;
    /**
     * Keyed by cluster ID, value is {isRead, isReadLater}; null until generateMap runs.
     */
    private HashMap<Long, boolean[]> readClusterMap;
    /**
     * Keyed by item ID with the same two-flag layout; built and dropped together with
     * readClusterMap.
     */
    private HashMap<Long, boolean[]> readItemsMap;

    /**
     * The first call fixes the stored application context; later calls return the same instance
     * and ignore their argument.
     */
    public static ItemMetaDataDbAdapter getInstance(Context c) {

        if (instance == null) {
            context = c.getApplicationContext();
            instance = new ItemMetaDataDbAdapter(c.getApplicationContext());

        }
        return instance;
    }

    public ItemMetaDataDbAdapter(Context context) {
        this.helper = new OrmDatabaseHelper(context);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Matches an existing row by cluster, item and current locale; with no match the incoming item
     * is inserted as is, otherwise the first match is updated and becomes the source of the cached
     * flags.
     */
    public void addReadItem(ItemMetadata item, boolean readLater) {
        ItemMetadata stored = item;
        try {

            List<ItemMetadata> items = getReadItemByClusterAndItemId(item.getClusterID(), item.getItemId());
            if (items == null || items.isEmpty()) {

                getHelper().getItemMetadataDao().create(item);

            } else {
                // On an existing row only one flag is copied from the incoming item, so a
                // read-later toggle never clears the read state and the reverse; the cache below
                // stores both flags of the resulting row.
                if (readLater) {
                    items.get(0).setReadLater(item.isReadLater());

                } else {
                    items.get(0).setRead(item.isRead());

                }
                updateMetadata(items.get(0));
                stored = items.get(0);
            }

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // When the maps are built here they already contain the row just written, so the puts
        // below only repeat it.
        if (readItemsMap == null || readClusterMap == null) {
            generateMap();
        }

        // Cluster ID 0 means no cluster, so e.g. an item with clusterID 0 and itemId 42 updates
        // only readItemsMap.
        if(item.clusterID != 0)
            readClusterMap.put(item.getClusterID(), new boolean[]{stored.isRead(), stored.isReadLater()});

        readItemsMap.put(item.getItemId(), new boolean[]{stored.isRead(), stored.isReadLater()});
    }

    /**
     * Matches only by item ID and current locale, not by cluster; a null tag stores a null active
     * tag, which clears it. The read maps are not touched.
     */
    public void setTag(Tag tag, long itemId) {
        try {
            List<ItemMetadata> items = getReadItemByItemId(itemId);
            LogUtils.LOGI("TagsManager", "Setting - " + tag + " for itemId = " + itemId);
            if (items == null || items.isEmpty()) {
                ItemMetadata metadata = new ItemMetadata();
                metadata.itemId = itemId;
                metadata.activeTag = tag != null ? tag.getName() : null;
                // New rows get the current locale so later locale-filtered lookups find them.
                metadata.locale = getCurrentLocale();
                getHelper().getItemMetadataDao().create(metadata);
            } else {
                ItemMetadata metadata = items.get(0);
                metadata.setActiveTag(tag != null ? tag.getName() : null);
                updateMetadata(metadata);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private List<ItemMetadata> getReadItemByItemId(long itemId) {
        List<ItemMetadata> items = null;

        try {
            Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> builder = itemMetadataDao.queryBuilder();
            builder.where().eq("itemId", itemId)
                    .and()
                    .eq("locale", getCurrentLocale());

            items = itemMetadataDao.query(builder.prepare());

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Sets isReadLater on every row of the cluster in all locales with one UPDATE statement.
     */
    private void updateReadLaterWithClusterId(long clusterId, boolean readLater) {
        UpdateBuilder<ItemMetadata, Integer> builder = getHelper().getItemMetadataDao().updateBuilder();
        Where<ItemMetadata, Integer> where = builder.where();
        try {
            where.eq("clusterID", clusterId);
            builder.updateColumnValue("isReadLater", readLater);
            getHelper().getItemMetadataDao().update(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates by the row's ID, so the metadata must come from the DAO or have been created through
     * it.
     */
    public void updateMetadata(ItemMetadata metadata) {
        try {
            getHelper().getItemMetadataDao().update(metadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Returns null when the query throws and an empty list when nothing matches.
     */
    public List<ItemMetadata> getReadItemByClusterAndItemId(long clusterId, long itemId) {

        List<ItemMetadata> items = null;

        try {
            Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> builder = itemMetadataDao.queryBuilder();
            builder.where().eq("clusterID", clusterId).and().eq("itemId", itemId).and().eq("locale", getCurrentLocale());

            items = itemMetadataDao.query(builder.prepare());

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return items;
    }


    /**
     * No locale filter, so rows of every locale in the cluster are returned.
     */
    public List<ItemMetadata> getReadItemByCluster(long clusterId) {

        List<ItemMetadata> items = null;

        try {
            Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> builder = itemMetadataDao.queryBuilder();
            builder.where().eq("clusterID", clusterId);

            items = itemMetadataDao.query(builder.prepare());

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return items;
    }


    public void deleteReadItem(ItemMetadata metadata) {
        try {
            getHelper().getItemMetadataDao().delete(metadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Removes only rows of this cluster that are marked read-later; the in-memory maps keep their
     * entries until generateMap runs again.
     */
    public void deleteReadItemByClusterId(long clusterId) {
        try {
            DeleteBuilder<ItemMetadata, Integer> builder = getHelper().getItemMetadataDao().deleteBuilder();
            Where<ItemMetadata, Integer> where = builder.where();
            where.eq("clusterID", clusterId);
            where.and().eq("isReadLater", true);

            getHelper().getItemMetadataDao().delete(builder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Reloads the object's fields from its stored row by ID.
     */
    public void refreshReadItem(ItemMetadata metadata) {
        try {
            getHelper().getItemMetadataDao().refresh(metadata);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public List<ItemMetadata> getAllReadNews() {
        List<ItemMetadata> news = null;

        try {
            news = getHelper().getItemMetadataDao().queryForAll();

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return news;
    }

    /**
     * Replaces both maps with fresh ones built from every row in all locales; when two rows share
     * a key, the later row in query order wins.
     */
    public void generateMap() {
        readClusterMap = new HashMap<>();
        readItemsMap = new HashMap<>();

        List<ItemMetadata> metadata = getAllReadNews();

        if (metadata != null && !metadata.isEmpty()) {
            for (ItemMetadata item : metadata) {
                if (item.clusterID != 0)
                    readClusterMap.put(item.getClusterID(), new boolean[]{item.isRead(), item.isReadLater()});
                readItemsMap.put(item.getItemId(), new boolean[]{item.isRead(), item.isReadLater()});
            }
        }


    }

    public HashMap<Long, boolean[]> getReadClusterMap(){
        if(readClusterMap == null)
            generateMap();

        return readClusterMap;
    }

    public HashMap<Long, boolean[]> getReadItemMap(){
        if(readItemsMap == null)
            generateMap();

        return readItemsMap;
    }

    /**
     * Only the itemId column is selected, so other fields of the fetched metadata stay unset; each
     * ID is looked up in RelatedItemDBAdapter and IDs without a stored item are skipped.
     */
    public List<RelatedItems> getReadLaterItems() {
        List<RelatedItems> items = new ArrayList<>();
        Dao<ItemMetadata, Integer> dao = getHelper().getItemMetadataDao();
        try {
            QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();

            queryBuilder.selectColumns("itemId").where().eq("isReadLater", true).and().eq("locale", getCurrentLocale());

            List<ItemMetadata> metadata = dao.query(queryBuilder.prepare());



            for (ItemMetadata item : metadata) {

                // The long item ID is cast to int because the lookup takes an int server ID.
                RelatedItems relatedItem = RelatedItemDBAdapter.getInstance(context).getRelatedItemsWithServerId((int)item.itemId);
               if(relatedItem != null){
                   items.add(relatedItem);
               }
            }

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

        }
        return items;
    }

    /**
     * Same filter as getReadLaterItems but returns the raw IDs, including ones with no stored
     * related item.
     */
    public List<Long> getReadLaterItemsIds() {
        List<Long> items = new ArrayList<>();
        Dao<ItemMetadata, Integer> dao = getHelper().getItemMetadataDao();
        try {
            QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();

            queryBuilder.selectColumns("itemId").where().eq("isReadLater", true).and().eq("locale", getCurrentLocale());
            List<ItemMetadata> metadata = dao.query(queryBuilder.prepare());

            for (ItemMetadata item : metadata) {
                items.add(item.itemId);
            }

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

        }
        return items;
    }

    /**
     * Adds one entry per read row, so a cluster appears once for each of its read items, and rows
     * without a cluster contribute 0.
     */
    public List<Long> getAllReadClustersIds() {
        List<Long> items = new ArrayList<>();
        Dao<ItemMetadata, Integer> dao = getHelper().getItemMetadataDao();
        try {
            QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();

            queryBuilder.where().eq("locale", getCurrentLocale());
            List<ItemMetadata> metadata = dao.query(queryBuilder.prepare());

            for (ItemMetadata item : metadata) {
                if (item.isRead())
                    items.add(item.getClusterID());
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return items;
    }

    /**
     * TextUtils.isEmpty also catches null, so queries always compare the locale column with a
     * non-null string.
     */
    private String getCurrentLocale() {
        String lang = LocaleManager.getInstance().getCurrentLocale().getLang();
        if (TextUtils.isEmpty(lang))
            lang = "";
        return lang;
    }

    /**
     * The update has no WHERE clause, so every row in the table gets this locale.
     */
    public void initReadNewsLocale(String locale) {
        try {
            UpdateBuilder<ItemMetadata, Integer> builder = getHelper().getItemMetadataDao().updateBuilder();

            builder.updateColumnValue("locale", locale);
            builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<RelatedItems> getAllReadLaterItems() {
        List<RelatedItems> items = new ArrayList<>();
        Dao<ItemMetadata, Integer> dao = getHelper().getItemMetadataDao();
        try {
            QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();

            queryBuilder.selectColumns("itemId").where().eq("isReadLater", true);
            List<ItemMetadata> metadata = dao.query(queryBuilder.prepare());

            for (ItemMetadata item : metadata) {
                RelatedItems relatedItem = RelatedItemDBAdapter.getInstance(context).getRelatedItemsWithServerId((int)item.itemId);
                if(relatedItem != null){
                    items.add(relatedItem);
                }
            }

        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Scans rows of all locales whose activeTag is not null; a later row for the same item ID
     * overwrites an earlier one.
     */
    public LongSparseArray<String> getVotedTags() {
        votedTags = new LongSparseArray<>();
        try {
            Dao<ItemMetadata, Integer> dao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> queryBuilder = dao.queryBuilder();
            Where<ItemMetadata, Integer> where = queryBuilder.where();
            where.isNotNull("activeTag");
            List<ItemMetadata> metadata = dao.query(queryBuilder.prepare());

            for (ItemMetadata item : metadata) {
                votedTags.put(item.itemId, item.activeTag);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return votedTags;
    }

    /**
     * Clears activeTag on every row first, so items missing from the list end up untagged; a null
     * list only clears. If the clear throws, no tags are applied.
     */
    public void setVotedTags(List<Tag> tags) {
        try {
            UpdateBuilder<ItemMetadata, Integer> builder = getHelper().getItemMetadataDao().updateBuilder();
            // The null value is bound through a SelectArg for the column update.
            SelectArg arg = new SelectArg();
            arg.setValue(null);
            builder.updateColumnValue("activeTag", arg);
            builder.update();
            if(tags != null) {
                for (Tag tag : tags) {
                    // setTag creates a row in the current locale for any tagged item that has no
                    // row yet.
                    setTag(tag, tag.getItemId());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
