/*
 * Persists SoapboxMetadata records through a shared OrmDatabaseHelper and exposes them through the
 * SoapboxStore reactive interface. The interface methods wrap synchronous helpers in
 * Observable.fromCallable or Completable.fromAction, so no database work happens until
 * subscription. Each write goes through updateOrInsert, which reads the record by id and then
 * inserts or updates it.
 */
package com.elnovik.database;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.elnovik.model.SoapboxMetadata;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SoapboxDBAdapter implements SoapboxStore{

    /**
     * Static and replaced by each constructor call, while getInstance creates instance only once.
     */
    private static OrmDatabaseHelper helper = null;
    private static SoapboxDBAdapter instance = null;

    public static SoapboxDBAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new SoapboxDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    public SoapboxDBAdapter(Context context) {
        helper = new OrmDatabaseHelper(context.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Unlike update, a failed insert is rethrown unchecked, so a Completable built on it
     * terminates with an error.
     */
    public void insert(SoapboxMetadata metadata) {
        try {
            getHelper().getSoapboxMetadataDao().create(metadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void update(SoapboxMetadata metadata) {
        try {
            getHelper().getSoapboxMetadataDao().update(metadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no row matches and when the query fails, so updateOrInsert treats a
     * failed lookup as a new record and inserts it.
     */
    public SoapboxMetadata get(int id) {
        try {
            return getHelper().getSoapboxMetadataDao().queryForId(id);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns an empty list on failure, so getMetadatas emits an empty list rather than an error.
     */
    public List<SoapboxMetadata> getAll() {
        Dao<SoapboxMetadata, Integer> soapboxMetadataDao = getHelper().getSoapboxMetadataDao();
        try {
            return soapboxMetadataDao.queryForAll();
        } catch (SQLException e){
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public void updateOrInsert(SoapboxMetadata metadata) {
        SoapboxMetadata currentMetadata = get(metadata.id);

        if (currentMetadata == null) {
            insert(metadata);
        } else {
            update(metadata);
        }
    }

     /**
      * Does one lookup and one write per element, in list order. An insert failure throws and
      * stops the remaining elements, while an update failure is only logged.
      */
     public void updateOrInsertAll(List<SoapboxMetadata> metadatas) {
        for (int i = 0; i < metadatas.size(); i++) {
            SoapboxMetadata metadata = metadatas.get(i);
            SoapboxMetadata currentMetadata = get(metadata.id);

            if (currentMetadata == null) {
                insert(metadata);
            } else {
                update(metadata);
            }
        }
     }

    @Override
    public Observable<List<SoapboxMetadata>> getMetadatas() {
        return Observable.fromCallable(() -> this.getAll());
    }

    @Override
    public Completable setStatus(long id, int status, int votedFor) {
        // The SoapboxMetadata constructor receives votedFor before status, the reverse of this
        // method's parameter order.
        return Completable.fromAction(() -> this.updateOrInsert(new SoapboxMetadata(id, votedFor, status)));
    }

    @Override
    public Completable setVotedOption(SoapboxMetadata metadata) {
        return Completable.fromAction(() -> this.updateOrInsert(metadata));
    }

    @Override
    public Completable setReadToken(SoapboxMetadata metadata) {
        return Completable.fromAction(() -> this.updateOrInsert(metadata));
    }
}
