/*
 * ORMLite entity for the "clusters" table: a cluster of related items with its ID, prominence,
 * topic names, read flags and a foreign collection of RelatedItems. getRelatedItems copies that
 * collection once into a cached list, and lookups, the read-later count and the shown-item logic
 * all go through that cache. filterBlockedSources builds a second list without items from blocked
 * sources and moves the item to show to the first survivor. getShowedItem resolves the selected ID
 * lazily and falls back to the first item, and the cached lists, topics, blocked counters and
 * selection are not persisted.
 */
package com.elnovik.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = "clusters")
public class Clusters {
    /**
     * Assigned by the database on insert.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    public long clusterID;

    @DatabaseField
    public double prominence;

    @DatabaseField
    public int maxItemsCount;

    @DatabaseField
    public String topicName;

    @DatabaseField
    public String selectedTopicName;

    @DatabaseField
    public boolean isReadLater;

    /**
     * Filled by ORMLite when the row is loaded; it is read through getRelatedItems.
     */
    @ForeignCollectionField
    public ForeignCollection<RelatedItems> relatedItem;

    /**
     * Once set, this cache is returned as it is, so later additions to the foreign collection
     * appear only after it is reset to null.
     */
    public List<RelatedItems> relatedItems;
    public List<RelatedItems> relatedItemsFiltered;

    @DatabaseField
    public boolean isClusterRead;

    /**
     * Only the first entry's first string is read here, as the primary topic.
     */
    public List<FileUnder> filedUnder;
    private int blockedSourcesCount;
    private boolean hasBlockedSources;

    public class FileUnder {
        String _1;
        String _2;

        public String get_1() {
            return _1;
        }

        public String get_2() {
            return _2;
        }
    }

    public boolean isReadLater() {
        return isReadLater;
    }

    public void setReadLater(boolean isReadLater) {
        this.isReadLater = isReadLater;
    }

    public String getSelectedTopicName() {
        return selectedTopicName;
    }

    public void setSelectedTopicName(String selectedTopicName) {
        this.selectedTopicName = selectedTopicName;
    }

    public List<FileUnder> getFiledUnder() {
        return filedUnder;
    }

    public ForeignCollection<RelatedItems> getRelatedItem() {
        return relatedItem;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getId() {
        return id;
    }

    public long getClusterID() {
        return clusterID;
    }

    public double getProminence() {
        return prominence;
    }

    public int getMaxItemsCount() {
        return maxItemsCount;
    }

    /**
     * Builds the cache on the first call, as an empty list when the foreign collection is null,
     * and returns that cache on every later call.
     */
    public List<RelatedItems> getRelatedItems() {
        if (relatedItems != null) {
            return relatedItems;
        }
        List<RelatedItems> list = new ArrayList<>();
        if (relatedItem != null) {
            for (RelatedItems item : relatedItem) {
                list.add(item);
            }
        }
        setRelatedItems(list);
        return list;
    }

    public RelatedItems getRelatedItem(long itemID) {
        for (RelatedItems item : getRelatedItems()) {
            if (item.itemID == itemID) {
                return item;
            }
        }
        return null;
    }

    /**
     * Built once from items whose isBlocked flag is false; after that it changes only through
     * filterBlockedSources.
     */
    public List<RelatedItems> getRelatedItemsFiltered() {
        if (relatedItemsFiltered == null) {
            relatedItemsFiltered = new ArrayList<>();
            for (RelatedItems item : getRelatedItems()) {
                if (!item.isBlocked) {
                    relatedItemsFiltered.add(item);
                }
            }
        }
        return relatedItemsFiltered;
    }

    /**
     * Gives the position in the cached list, or -1 when the item is absent.
     */
    public int indexOfRelatedItem(long id) {
        int index = 0;
        for (RelatedItems item : getRelatedItems()) {
            if (item.getItemID() == id) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public boolean containsItemWithID(long id) {
        return getRelatedItem(id) != null ? true : false;
    }

    public boolean isClusterRead() {
        return isClusterRead;
    }

    public void setClusterRead(boolean isClusterRead) {
        this.isClusterRead = isClusterRead;
    }

    public void setRelatedItems(List<RelatedItems> relatedItems) {
        this.relatedItems = relatedItems;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setClusterId(long clusterID) {
        this.clusterID = clusterID;
    }

    public int getBlockedSourcesCount() {
        return blockedSourcesCount;
    }

    /**
     * An empty set returns false and changes nothing. Items are matched on associatedSource, and
     * the count accumulates over calls. For example, sources a, b, a with a blocked remove two
     * items, add 2 to the count, leave only the b item, make it the item to show and return true.
     * If every item is removed, the item to show stays as it was.
     */
    public boolean filterBlockedSources(Set<String> blockedSiteNames) {
        if (blockedSiteNames.isEmpty()) {
            return false;
        }
        boolean isFiltered = false;
        ArrayList<RelatedItems> newList = new ArrayList<>(getRelatedItems());
        Iterator<RelatedItems> iterator = newList.iterator();
        while (iterator.hasNext()) {
            RelatedItems item = iterator.next();
            if (blockedSiteNames.contains(item.associatedSource)) {
                iterator.remove();
                blockedSourcesCount++;
                if (!hasBlockedSources) {
                    hasBlockedSources = true;
                }
                isFiltered = true;
            }
        }
        if (newList.size() > 0) {
            setItemToShow(newList.get(0).getItemID());
        }
        if (relatedItemsFiltered == null) {
            relatedItemsFiltered = new ArrayList<>();
        }
        relatedItemsFiltered.clear();
        relatedItemsFiltered.addAll(newList);
        return isFiltered;
    }

    /**
     * Returns the same value as getFirstTopic: the first entry's first string, or "" when there
     * are no entries.
     */
    public String getPrimaryTopic() {
        return filedUnder != null && !filedUnder.isEmpty() ? filedUnder.get(0)._1 : "";
    }

    public boolean hasBlockedSources() {
        return hasBlockedSources;
    }

    public String getFirstTopic() {
        return filedUnder == null || filedUnder.isEmpty() ? "" : filedUnder.get(0).get_1();
    }

    /**
     * Adds to the foreign collection only; a cache already built by getRelatedItems does not see
     * these items.
     */
    public void addRelatedItems(List<RelatedItems> items) {
        relatedItem.addAll(items);
    }

    public long getItemIdToShow() {
        return itemIdToShow;
    }

    /**
     * Clears the resolved item so the next getShowedItem looks the new ID up.
     */
    public void setItemToShow(long itemToShow) {
        this.itemIdToShow = itemToShow;
        showedItem = null;
        isSetItemToShow = true;
    }
    private long itemIdToShow;

    private boolean isSetItemToShow;
    private RelatedItems showedItem;
    /**
     * Returns the cached result if there is one. When an ID was selected but is missing from the
     * cached list, the cache is dropped and rebuilt from the foreign collection before a second
     * lookup. If that still fails, or nothing was selected, the first item is used and cached;
     * null comes back only when there are no items.
     */
    public RelatedItems getShowedItem() {
        if(showedItem != null) return showedItem;
        if(isSetItemToShow && (showedItem = getRelatedItem(getItemIdToShow())) == null){
            relatedItems = null;
            showedItem = getRelatedItem(getItemIdToShow());
        }
        if (showedItem == null && getRelatedItems().size() > 0)
            return showedItem = getRelatedItems().get(0);
        return showedItem;
    }


    /**
     * Counts the cached items marked read later, returning 0 for an empty list.
     */
    public int readLaterCount() {
        List<RelatedItems> list = getRelatedItems();
        if (list == null || list.size() == 0) {
            return 0;
        } else {
            int count = 0;
            for (RelatedItems item : list) {
                if (item.isReadLater()) {
                    count++;
                }
            }
            return count;
        }
    }
}
