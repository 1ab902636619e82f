/*
 * Process-wide in-memory store, reached through getInstance, that holds cluster lists,
 * notification data, soapbox feed lists and soapbox view models indexed by type, mailbox and item
 * id. Every public method is synchronized on the single instance, so access from different threads
 * is serialized. Feed lists are wrapped in CachedDataWrapper and dropped on read once expired,
 * while the other maps keep their entries until clearClusters or clear. getClusters and
 * getSoapboxFeedEntries hand out the stored objects themselves, so later stores change what
 * earlier callers hold.
 */
package com.elnovik.data;

import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.elnovik.data.cache.CachedDataWrapper;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Clusters;
import com.elnovik.tasks.GetNotificationDataTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();

    // single shared instance
    public static DataManager mInstance;

    /**
     * Shared immutable list that getClusters returns on a miss; adding to it throws
     * UnsupportedOperationException.
     */
    private List<Clusters> emptyList = Collections.emptyList();
    private HashMap<String, List<Clusters>> clustersData;
    private GetNotificationDataTask.NotificationsResponse notificationData;
    /**
     * Whole feed lists under the caller's key, each with its own expiry timer.
     */
    private HashMap<String, CachedDataWrapper<List<SoapboxViewModel>>> soapboxFeedEntries;

    /**
     * For each mailbox, view models by item id, with one map per entry type (question 2, poll 0,
     * post 1, answer 4).
     */
    private HashMap<String, LongSparseArray<QuestionViewModel>> soapboxQuestionViewModels;
    private HashMap<String, LongSparseArray<SoapboxViewModel<SoapboxPoll>>> soapboxPollViewModels;
    private HashMap<String, LongSparseArray<SoapboxViewModel<SoapboxPost>>> soapboxPostViewModels;
    private HashMap<String, LongSparseArray<SoapboxViewModel<SoapboxAnswer>>> soapboxAnswersModels;

    /**
     * Extra item ids per cluster id, added by addItemId and merged into the result of
     * getAllItemIds.
     */
    private LongSparseArray<HashSet<Long>> itemsIdsMap;

    // private constructor restricted to this class itself
    private DataManager() {
        clustersData = new HashMap<>();
        soapboxFeedEntries = new HashMap<>();
        soapboxQuestionViewModels = new HashMap<>();
        soapboxPollViewModels = new HashMap<>();
        soapboxPostViewModels = new HashMap<>();
        soapboxAnswersModels = new HashMap<>();
        itemsIdsMap = new LongSparseArray<>(100);
    }

    // static method to create instance of Singleton class
    public static synchronized DataManager getInstance() {
        // This lazy creation is race-free only because the method is synchronized.
        if (mInstance == null) {
            mInstance = new DataManager();
        }

        return mInstance;
    }

    /**
     * Refills the stored list for the key in place, keeping the same list object so that earlier
     * getClusters callers see the new contents.
     */
    public synchronized void storeClusters(List<Clusters> clusters, String source, String type, int gid) {
        String key = getKey(source, type, gid);
        Log.i(TAG, "Adding " + clusters.size() + " to " + key);
        List<Clusters> entries = clustersData.get(key);
        if(entries != null) {
            // The input is copied first because clusters may be the stored list itself, and
            // clearing it would otherwise empty the input before addAll.
            List<Clusters> copy = new ArrayList<>(clusters);
            entries.clear();
            entries.addAll(copy);
        } else {
            entries = new ArrayList<>();
            entries.addAll(clusters);
            clustersData.put(key, entries);
        }
    }

    /**
     * Builds "source_type_gid", with a null or empty type becoming empty, so source "feed", type
     * null and gid 3 give "feed__3". source must be non-null, because String.concat throws on
     * null.
     */
    private String getKey(String source, String type, int gid) {
        String key = "";
        if(TextUtils.isEmpty(type))
            type = "";

        key = key.concat(source).concat("_").concat(type).concat("_").concat(String.valueOf(gid));
        return key;
    }

    public synchronized List<Clusters> getClusters(String source, String type, int gid) {
        List<Clusters> data = clustersData.get(getKey(source, type, gid));
        return data != null? data : emptyList;
    }

    public synchronized void clearClusters() {
        if(clustersData != null)
            clustersData.clear();
    }

    // entry types: 0 = poll, 1 = post, 2 = question, 4 = answer
    public synchronized void storeSoapboxViewModel(SoapboxViewModel soapboxViewModel) {
        // A null mailbox is stored under "". A type other than 0, 1, 2 or 4 is ignored, and an
        // item id already present in that mailbox is overwritten.
        if(soapboxViewModel == null)
            return;

        String mailbox = soapboxViewModel.entry.mailbox;
        if(mailbox == null)
            mailbox = "";

        int soType = soapboxViewModel.entry.getType();

        if(soType == 0) {
            LongSparseArray<SoapboxViewModel<SoapboxPoll>> arr = soapboxPollViewModels.get(mailbox);
            if(arr == null) {
                arr = new LongSparseArray<>();
                soapboxPollViewModels.put(mailbox, arr);
            }

            arr.put(soapboxViewModel.getItemId(), soapboxViewModel);
        } else if(soType == 1) {
            LongSparseArray<SoapboxViewModel<SoapboxPost>> arr = soapboxPostViewModels.get(mailbox);
            if(arr == null) {
                arr = new LongSparseArray<>();
                soapboxPostViewModels.put(mailbox, arr);
            }

            arr.put(soapboxViewModel.getItemId(), soapboxViewModel);
        } else if(soType == 2) {
            LongSparseArray<QuestionViewModel> arr = soapboxQuestionViewModels.get(mailbox);
            if(arr == null) {
                arr = new LongSparseArray<>();
                soapboxQuestionViewModels.put(mailbox, arr);
            }

            // A type-2 model must be a QuestionViewModel, or this cast throws ClassCastException.
            arr.put(soapboxViewModel.getItemId(), (QuestionViewModel) soapboxViewModel);
        } else if(soType == 4) {
            LongSparseArray<SoapboxViewModel<SoapboxAnswer>> arr = soapboxAnswersModels.get(mailbox);
            if(arr == null) {
                arr = new LongSparseArray<>();
                soapboxAnswersModels.put(mailbox, arr);
            }

            arr.put(soapboxViewModel.getItemId(), soapboxViewModel);
        }
    }

    public synchronized List<Long> getAllItemIds(Clusters cluster) {
        // A null cluster or id 0 gives an empty immutable list.
        if(cluster == null || cluster.clusterID == 0) {
            LogUtils.LOGW(TAG, "Can't get list of item ids");
            return Collections.emptyList();
        }

        List<Long> itemIds = CommonUtilities.generateItemsIds(cluster);
        HashSet<Long> itemsIdSet = itemsIdsMap.get(cluster.clusterID);

        // With no stored extra ids, the generated list is returned as is. Otherwise both are
        // merged through the stored set, which drops duplicates, loses order and keeps the
        // generated ids afterwards. For example, generated [1, 2] with stored {2, 5} returns 1, 2
        // and 5 in hash order.
        if(itemsIdSet != null && itemsIdSet.size() > 0) {
            itemsIdSet.addAll(itemIds);
            itemIds = new ArrayList<>(itemsIdSet);
        }

        return itemIds;
    }

    public synchronized void addItemId(long clusterId, long itemId) {
        // The cluster's set is created on first use, and adding an id that is already present
        // changes nothing.
        HashSet<Long> itemIds = itemsIdsMap.get(clusterId);

        if(itemIds == null) {
            itemIds = new HashSet<>();
            itemIds.add(itemId);
            itemsIdsMap.put(clusterId, itemIds);
        } else {
            itemIds.add(itemId);
        }
    }

    public synchronized GetNotificationDataTask.NotificationsResponse getNotificationData() {
        return notificationData;
    }

    public synchronized void storeNotificationData(GetNotificationDataTask.NotificationsResponse notificationData) {
        this.notificationData = notificationData;
    }

    /**
     * Indexes each model by type, mailbox and id before saving the whole list under key; a null
     * list stores nothing.
     */
    public synchronized void storeSoapboxEntries(String key, List<SoapboxViewModel> viewModels) {
        if(viewModels == null)
            return;

        for(SoapboxViewModel soapboxViewModel : viewModels) {
            storeSoapboxViewModel(soapboxViewModel);
        }

        CachedDataWrapper<List<SoapboxViewModel>> data = soapboxFeedEntries.get(key);

        // An existing wrapper is reused. Its old list is cleared unless it is the same object as
        // viewModels, since clearing that would wipe the new data, and setData restarts the expiry
        // timer. This path keeps the caller's list, while the first store below keeps a copy.
        if(data != null) {
            if(data.getData() != viewModels)
                data.getData().clear();
            data.setData(viewModels);
        } else {
            List<SoapboxViewModel> entries = new ArrayList<>();
            entries.addAll(viewModels);
            soapboxFeedEntries.put(key, new CachedDataWrapper<>(entries));
        }
    }

    /**
     * Returns the wrapper only while it is fresh, which by default is ten minutes from the last
     * store. An expired one is removed, so calls return null until the key is stored again.
     */
    public synchronized CachedDataWrapper<List<SoapboxViewModel>> getSoapboxFeedEntries(String key) {
        CachedDataWrapper<List<SoapboxViewModel>> entries = soapboxFeedEntries.get(key);
        if(entries != null) {
            if(!entries.isExpired()) {
                return entries;
            } else {
                soapboxFeedEntries.remove(key);
            }
        }
        return null;
    }


    /**
     * Source is looked up as given, so pass "" for items that had no mailbox.
     */
    public synchronized SoapboxViewModel getSoapboxViewModel(int type, String source, long id) {
        // Type codes match storeSoapboxViewModel; an unknown type, mailbox or id gives null.
        if(type == 0) {
            LongSparseArray<SoapboxViewModel<SoapboxPoll>> arr = soapboxPollViewModels.get(source);
            return arr == null? null : arr.get(id);
        } else if(type == 1) {
            LongSparseArray<SoapboxViewModel<SoapboxPost>> arr = soapboxPostViewModels.get(source);
            return arr == null? null : arr.get(id);
        } else if(type == 2) {
            LongSparseArray<QuestionViewModel> arr = soapboxQuestionViewModels.get(source);
            return arr == null? null : arr.get(id);
        } else if(type == 4) {
            LongSparseArray<SoapboxViewModel<SoapboxAnswer>> arr = soapboxAnswersModels.get(source);
            return arr == null? null : arr.get(id);
        } else {
            return null;
        }
    }

    /**
     * Notification data is kept.
     */
    public synchronized void clear() {
        soapboxAnswersModels.clear();
        soapboxPostViewModels.clear();
        soapboxPollViewModels.clear();
        soapboxQuestionViewModels.clear();
        soapboxFeedEntries.clear();
        clustersData.clear();
        itemsIdsMap.clear();
    }
}
