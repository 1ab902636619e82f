package com.elnovik.database;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * DB adapter to handle insert/update/delete of {@link EngagementMetadata} entries
 */

public class EngagementsDBAdapter {
    private static EngagementsDBAdapter instance;
    private static OrmDatabaseHelper helper;

    /**
     * Lazy singleton with no locking. Constructing a new adapter replaces the static helper shared
     * by instances.
     */
    public static EngagementsDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new EngagementsDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    public EngagementsDBAdapter(Context context) {
        helper = new OrmDatabaseHelper(context.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void insert(EngagementMetadata commentMetadata) {
        try {
            getHelper().getEngagementMetadataDao().create(commentMetadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void update(EngagementMetadata commentMetadata) {
        try {
            getHelper().getEngagementMetadataDao().update(commentMetadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Lookup for a DB row
     *
     * @param createdAt the engagement id
     * @return the metadata or null if not found
     */
    public EngagementMetadata get(int createdAt) {
        try {
            return getHelper().getEngagementMetadataDao().queryForId(createdAt);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gets the metadata entries for all of the engagements
     *
     * @return the metadata entries for all the engagement or empty list
     */
    public List<EngagementMetadata> getAll() {
        Dao<EngagementMetadata, Integer> engagementMetadataDao = getHelper().getEngagementMetadataDao();
        try {
            return engagementMetadataDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            // On a query failure this returns an empty list instead of throwing, so callers cannot
            // tell an error from having no entries.
            return new ArrayList<>();
        }
    }

    /**
     * Upsert operation
     *
     * @param engagementMetadata the metadata to be checked and inserted/updated
     */
    public void updateOrInsert(EngagementMetadata engagementMetadata) {
        // Upsert keyed on row id. If the lookup fails it returns null, so this falls through to
        // insert, which may then fail on an existing key.
        EngagementMetadata existing = get(engagementMetadata.getId());
        if (existing == null) {
            insert(engagementMetadata);
        } else {
            update(engagementMetadata);
        }
    }

    /**
     * Batch upsert operation
     *
     * @param Data the entries to be upserted
     */
    public void updateOrInsertAll(List<EngagementMetadata> Data) {
        // Upserts one entry at a time with no transaction, so a failure part way keeps the entries
        // already written.
        for (int i = 0; i < Data.size(); i++) {
            EngagementMetadata entry = Data.get(i);
            EngagementMetadata existing = get(entry.getId());
            if (existing == null) {
                insert(entry);
            } else {
                update(entry);
            }
        }
    }

    /**
     * Deletes entries whose time is 14 days old or older
     */
    public void clearOldEntries() {
        Dao<EngagementMetadata, Integer> engagementMetadataDao = getHelper().getEngagementMetadataDao();
        try {
            DeleteBuilder<EngagementMetadata, Integer> deleteBuilder = engagementMetadataDao.deleteBuilder();
            // The cutoff is now minus 14 days in milliseconds (14 × 86,400,000 = 1,209,600,000
            // ms). le also deletes entries exactly at the cutoff, so "time" must be epoch
            // milliseconds for this to hold.
            long delTime  = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14);
            deleteBuilder.where().le("time", delTime);
            int deletedCount = deleteBuilder.delete();
            LogUtils.LOGI("Database", String.format("Deleted %d EngagementMetadata entries", deletedCount));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
