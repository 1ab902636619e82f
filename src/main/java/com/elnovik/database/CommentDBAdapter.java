/*
 * Stores comment metadata rows through the helper's CommentMetadata DAO and reads them back
 * grouped by type and comment id. Upserts call get by local id first and then insert or update,
 * and getAll runs one query per type to build a nested map from type to commentId to row. Failures
 * are printed; single-row calls also report them to Crashlytics, with get returning null.
 */
package com.elnovik.database;

import android.content.Context;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.elnovik.model.CommentMetadata;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class CommentDBAdapter {
    /**
     * Created on the first getInstance call; later contexts are ignored.
     */
    private static CommentDBAdapter instance;
    /**
     * Static, so each run of the constructor replaces it.
     */
    private static OrmDatabaseHelper helper;

    public static CommentDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new CommentDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    public CommentDBAdapter(Context context) {
        helper = new OrmDatabaseHelper(context.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void insert(CommentMetadata commentMetadata) {
        try {
            getHelper().getCommentMetadataDao().create(commentMetadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void update(CommentMetadata commentMetadata) {
        try {
           getHelper().getCommentMetadataDao().update(commentMetadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Looks up by local id; returns null when no row matches or the query fails.
     */
    public CommentMetadata get(int id) {
        try {
            return getHelper().getCommentMetadataDao().queryForId(id);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return null;
        }
    }

    public SparseArray<LongSparseArray<CommentMetadata>> getAll() {
        SparseArray<LongSparseArray<CommentMetadata>> allCommentsData= new SparseArray<>();
        // comment metadata types
        List<Integer> typeList = Arrays.asList(0, 2, 1, 3, 4);
        // The types are queried in the listed order, each becoming a key of the outer array.
        Dao<CommentMetadata,Integer> commentMetadataDao = getHelper().getCommentMetadataDao();
        for(int typeItem:typeList){
            try {
                // A failed query for one type is only printed, and that type then has no entry in
                // the result.
                List<CommentMetadata> data = commentMetadataDao.queryForEq("type",typeItem);
                LongSparseArray<CommentMetadata> map = new LongSparseArray<>(data.size());
                if(data!=null){
                    for(int i=0; i<data.size(); i++){
                        // Keyed by commentId, so a later row with the same commentId replaces an
                        // earlier one.
                        map.put(data.get(i).getCommentId(), data.get(i));
                    }
                }
                allCommentsData.put(typeItem,map);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return allCommentsData;
    }

    public void updateOrInsert(CommentMetadata commentMetadata) {
        // A failed lookup also returns null, which leads to an insert.
        CommentMetadata existing = get(commentMetadata.getId());
        if(existing==null){
            insert(commentMetadata);
        }else{
            update(commentMetadata);
        }
    }

    public void updateOrInsertAll(List<CommentMetadata> Data){
        // Each entry does its own lookup and its own write, with no batching.
        for(int i=0; i<Data.size(); i++){
            CommentMetadata entry = Data.get(i);
            CommentMetadata existing = get(entry.getId());
            if(existing==null){
                insert(entry);
            }else{
                update(entry);
            }
        }
    }
}
