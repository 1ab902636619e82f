/*
 * Reads and writes Source rows through an ORMLite helper, with one shared instance per process
 * that getInstance creates from the application context. A blocked source is a row inserted with
 * the blocked status and deleted again by name. A lookup by name falls back to a new
 * default-status Source when no row matches. Each caught SQLException is recorded to Crashlytics
 * as a non-fatal and printed, and then the method returns normally, so the caller gets an empty
 * list, a default object or no change instead of an exception.
 */
package com.elnovik.database;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elnovik.model.Source;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SourceDBAdapter {

    /**
     * Static, so all instances share it, and each constructor call replaces it with a new helper.
     */
    private static OrmDatabaseHelper helper;
    private static SourceDBAdapter instance = null;
    private List<Source> blockedSources;

    /**
     * Creates the instance lazily on the first call and passes it the application context, so the
     * helper never keeps an activity alive; later calls ignore their context argument.
     */
    public static SourceDBAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new SourceDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    public SourceDBAdapter(Context context) {
        helper = new OrmDatabaseHelper(context);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void addSource(Source source) {
        try {
            Dao<Source, Integer> sourceDao = getHelper().getSourceDao();
            sourceDao.create(source);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void updateSource(Source source) {
        try {
            Dao<Source, Integer> sourceDao = getHelper().getSourceDao();
            sourceDao.update(source);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Always inserts through addSource; it does not look up or change an existing row with the
     * same name.
     */
    public void addBlockedSource(String name) {
        Source source = new Source(name);
        source.setStatus(Source.STATUS_BLOCKED);
        addSource(source);
    }

    /**
     * Deletes every row whose name matches, whatever its status. The name goes in through a
     * SelectArg, so it is bound as a query parameter and is not spliced into the SQL.
     */
    public void removeBlockedSource(String name) {
        try {
            Dao<Source, Integer> sourceDao = getHelper().getSourceDao();
            DeleteBuilder<Source, Integer> sourceBuilder = sourceDao.deleteBuilder();
            SelectArg se = new SelectArg();
            se.setValue(name);
            sourceBuilder.where().eq("name", se);

            getHelper().getSourceDao().delete(sourceBuilder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the first matching row, or an unsaved Source with the default status when nothing
     * matches or the query fails. For example, an unknown name yields new Source(name,
     * STATUS_DEFAULT), which has no database row until it is passed to addSource.
     */
    public Source getSourceByName(String sourceName) {
        List<Source> sourceList = new ArrayList<Source>();
        Dao<Source, Integer> sourceDao = getHelper().getSourceDao();
        QueryBuilder<Source, Integer> sourceBuilder = sourceDao.queryBuilder();
        SelectArg se = new SelectArg();
        se.setValue(sourceName);
        Where<Source, Integer> sourceWhere = sourceBuilder.where();
        try {
            sourceWhere.eq("name", se);
            PreparedQuery<Source> sourcePreparedQuery = sourceBuilder.prepare();
            sourceList = sourceDao.query(sourcePreparedQuery);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (sourceList == null || sourceList.size() == 0) {
            return new Source(sourceName, Source.STATUS_DEFAULT);
        } else {
            return sourceList.get(0);
        }
    }

    /**
     * If the query throws, the empty list created above is returned.
     */
    public List<Source> getAllSources() {
        List<Source> list = new ArrayList<Source>();
        try {
            Dao<Source, Integer> sourceDao = getHelper().getSourceDao();
            list = sourceDao.queryForAll();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return list;
    }

    /**
     * A raw query reads only the name column, and each result row is a String array whose first
     * element is the name; on failure the empty list is returned.
     */
    public List<String> getAllSourcesNames() {
        List<String> listSourceNames = new ArrayList<String>();
        Dao<Source, Integer> sourceDao = getHelper().getSourceDao();
        try {
            GenericRawResults<String[]> rawResults =
                    sourceDao.queryRaw(
                            "select name from Source");
            List<String[]> sourceResults = rawResults.getResults();
            for (String[] s : sourceResults) {
                listSourceNames.add(s[0]);
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return listSourceNames;
    }

}
