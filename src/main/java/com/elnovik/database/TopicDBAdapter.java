/*
 * Stores Topic rows through an ORMLite helper and limits most reads and deletes to the current
 * language, which getCurrentLocale takes from LocaleManager. Writes go through updateOrCreate: it
 * looks a topic up by name, then either updates that row or inserts a new one, and sets the
 * current language in both cases. initTopicsLocale rewrites the language of every stored topic,
 * and sameTopicLists compares two topic lists without regard to order. Caught SQLExceptions are
 * printed, in some methods also recorded to Crashlytics, and the method then returns its default:
 * null, an empty list or no change.
 */
package com.elnovik.database;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Topic;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TopicDBAdapter {

    /**
     * Static and shared by all instances; each constructor call replaces it with a new helper.
     */
    private static OrmDatabaseHelper helper;
    private static TopicDBAdapter instance = null;

    /**
     * Lazy creation on the first call, using the application context; later calls ignore their
     * argument.
     */
    public static TopicDBAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new TopicDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    public TopicDBAdapter(Context context) {
        helper = new OrmDatabaseHelper(context.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void addTopic(Topic topic) {
        try {
            Dao<Topic, Integer> topicDao = getHelper().getTopicDao();
            topicDao.create(topic);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The lookup by name is not filtered by language. A topic stored under one language and then
     * updated while another language is current is therefore moved to the current language, and no
     * second row is added.
     */
    public void updateOrCreate(String topicName, boolean followed, int topicType) {
        Topic existTopic = getTopicsByName(topicName);
        if (existTopic != null) {
            existTopic.setLocale(getCurrentLocale());
            existTopic.setFollowed(followed);
            existTopic.setTopicType(topicType);
            updateTopic(existTopic);
        } else {
            Topic topic = new Topic();
            topic.setTopicName(topicName);
            topic.setFollowed(followed);
            topic.setTopicType(topicType);
            topic.setLocale(getCurrentLocale());

            addTopic(topic);
        }
    }

    public void updateTopic(Topic topic) {
        try {
            getHelper().getTopicDao().update(topic);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Only the row under the current language is removed, and a topic with the same name under
     * another language is kept. Both values are bound as SelectArg parameters.
     */
    public void deleteByTopicName(String topicName) {
        try {
            Dao<Topic, Integer> topicDao = getHelper().getTopicDao();
            DeleteBuilder<Topic, Integer> topicBuilder = topicDao.deleteBuilder();
            SelectArg se = new SelectArg();
            se.setValue(topicName);
            SelectArg sa = new SelectArg();
            sa.setValue(getCurrentLocale());
            topicBuilder.where().eq("topicName", se).and().eq("locale", sa);

            getHelper().getTopicDao().delete(topicBuilder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Matches on name alone, across all languages, and returns the first row, or null when nothing
     * matches or the query fails.
     */
    public Topic getTopicsByName(String topicName) {
        Topic topic = null;
        Dao<Topic, Integer> topicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> topicBuilder = topicDao.queryBuilder();
        try {
            SelectArg se = new SelectArg();
            se.setValue(topicName);
            topicBuilder.where().eq("topicName", se);

            List<Topic> topicList = topicDao.query(topicBuilder.prepare());
            if (topicList != null && !topicList.isEmpty()) {
                topic = topicList.get(0);
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return topic;
    }

    /**
     * Returns null, not an empty list, when the query throws, so callers must check for null.
     */
    public List<Topic> getAllTopics() {
        List<Topic> topicList = null;
        try {
            Dao<Topic, Integer> topicDao = getHelper().getTopicDao();
            QueryBuilder<Topic, Integer> topicBuilder = topicDao.queryBuilder();
            SelectArg s = new SelectArg();
            s.setValue(getCurrentLocale());
            topicBuilder.where().eq("locale", s);

            topicList = getHelper().getTopicDao().query(topicBuilder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return topicList;
    }

    /**
     * Also returns null on failure. The type and the language are passed straight to eq, not
     * through SelectArg.
     */
    public List<Topic> getTopicsByType(int type) {
        Dao<Topic, Integer> topicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> topicBuilder = topicDao.queryBuilder();
        Where<Topic, Integer> topicWhere = topicBuilder.where();
        List<Topic> topicList = null;
        try {
            topicWhere.eq("topicType", type).and().eq("locale", getCurrentLocale());
            topicList = topicDao.query(topicBuilder.prepare());
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return topicList;
    }

    /**
     * Returns topics whose type is any of the given values under the current language. On failure
     * it returns an empty list, and the error is only printed, not sent to Crashlytics.
     */
    public List<Topic> getTopicsByTypeIn(List<Integer> types) {
        List<Topic> topicList = new ArrayList<>();
        Dao<Topic, Integer> topicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> topicBuilder = topicDao.queryBuilder();
        Where<Topic, Integer> topicWhere = topicBuilder.where();
        try {
            topicWhere.in("topicType", types).and().eq("locale", getCurrentLocale());
            topicList = topicDao.query(topicBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return topicList;
    }

    /**
     * Only followed topics under the current language; an empty list on failure.
     */
    public List<Topic> getFollowedTopics() {
        List<Topic> topicList = new ArrayList<>();
        Dao<Topic, Integer> topicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> topicBuilder = topicDao.queryBuilder();
        Where<Topic, Integer> topicWhere = topicBuilder.where();
        try {
            topicWhere.eq("followed", true).and().eq("locale", getCurrentLocale());
            topicList = topicDao.query(topicBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return topicList;
    }

    /**
     * Raw SQL reads only the topicName column for types 1 and 4, with the current language bound
     * to the ? placeholder. The first element of each result row is the name.
     */
    public List<String> getBlockedTopicName() {
        List<String> topicList = new ArrayList<String>();
        Dao<Topic, Integer> topicDao = getHelper().getTopicDao();
        try {
            GenericRawResults<String[]> rawResults =
                    topicDao.queryRaw(
                            "select topicName from Topic where topicType in(1, 4) and locale = ?",
                            getCurrentLocale());
            List<String[]> topicResults = rawResults.getResults();
            for (String[] s : topicResults) {
                topicList.add(s[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return topicList;
    }

    /**
     * Turns a null or empty language code into the empty string, so the locale comparisons above
     * never receive null from here.
     */
    private String getCurrentLocale(){
        String locale = LocaleManager.getInstance().getCurrentLocale().getLang();
        return TextUtils.isEmpty(locale) ? "" : locale;
    }

    /**
     * The update has no where clause, so every topic row, of any language or type, gets the given
     * locale.
     */
    public void initTopicsLocale(String locale) {
        try {
            Dao<Topic, Integer> topicDao = getHelper().getTopicDao();
            UpdateBuilder<Topic, Integer> topicBuilder = topicDao.updateBuilder();
            topicBuilder.updateColumnValue("locale", locale);
            topicBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when either list is null. Otherwise it returns true when both lists have the
     * same size and each element of the first is found in the second by Topic.equals, in any
     * order. Duplicates are not counted: [a, a, b] and [a, b, b] both have size 3, and every
     * element of the first is in the second, so the result is true.
     */
    public static boolean sameTopicLists(List<Topic> topic1, List<Topic> topic2) {
        if (topic1 != null && topic2 != null) {
            if (topic1.size() != topic2.size())
                return false;
            else {
                for (Topic topic : topic1) {
                    if (!topic2.contains(topic)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
