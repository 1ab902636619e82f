/*
 * Groups a cluster's comments by item and merges them into one display list. flatten tags each
 * item's top-level comments with that item's ID and sorts them all by Comment's natural order. It
 * then expands each into its thread, copies the item ID down to every reply and stamps every entry
 * with the cluster ID. User additions go through the base model, then into the matching item and
 * the maxCommentsInCluster counter, and removals lower that counter by the size of the removed
 * thread.
 */
package com.elnovik.model;

import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClusterComments extends BaseCommentsModel{
    long clusterID;
    List<ItemComments> items;

    /**
     * Holds the top-level comments of one item; comments must be non-null for flatten, addReply
     * and addComment.
     */
    public static class ItemComments implements Comparable<ItemComments>{
        long itemID;
        List<Comment> comments;

        public long getItemID() {
            return itemID;
        }

        /**
         * Sums count() over the top-level comments, giving 0 when the list is null.
         */
        public int count() {
            if(comments == null){
                return 0;
            }
            int size = 0;
            for(Comment comment : comments){
                size += comment.count();
            }
            return size;
        }

        /**
         * Returns every comment in thread order, each tagged with this item's ID.
         */
        public List<Comment> flatten() {
            List<Comment> flat = new ArrayList<>();
            for(Comment comment : comments){
                flat.addAll(comment.flatten());
            }
            for(int i = 0; i < flat.size(); i++){
                flat.get(i).setArticleId(itemID);
            }
            return flat;
        }

        public void addReply(Comment comment, Comment replied) {
            int indexOf = comments.indexOf(replied);
            // The base model already added the reply to 'replied'; it is added here only when the
            // item holds a different copy of that top-level comment (e.g. one restored from a
            // parcel). Replies must already be non-null.
            if(indexOf >= 0 && comments.get(indexOf) != replied) comments.get(indexOf).replies.add(comment);
        }

        public void addComment(Comment comment) {
            comments.add(comment);
        }

        /**
         * Items with no comments sort last. Otherwise the other item's first comment is compared
         * against this one's, with the arguments swapped, so items order by their first comments
         * in reverse of Comment's natural order.
         */
        @Override
        public int compareTo(ItemComments o) {
            return o.comments.isEmpty() && comments.isEmpty() ? 0 : comments.isEmpty() ? 1 : o.comments.isEmpty() ? -1 : o.comments.get(0).compareTo(comments.get(0));
        }
    }
    /**
     * Rebuilds the flatted field itself and returns that same list; items must be non-null.
     */
    @Override
    protected List<Comment> flatten() {
        flatted = new ArrayList<>();
        ArrayList<Comment> comments = new ArrayList<>();
        LogUtils.LOGD("Comment", " flatting " + clusterID);
        for(ItemComments ic : items){
            for(Comment c :ic.comments)
                c.setArticleId(ic.itemID);
            comments.addAll(ic.comments);
        }
        Collections.sort(comments);
        for(Comment comment : comments){
            List<Comment> flat = comment.flatten();
            for(Comment f : flat) f.setArticleId(comment.getArticleId());
            flatted.addAll(flat);
            LogUtils.LOGD("Comment", " added  " + flat.size()+ " current size = " + flatted.size());
        }
        LogUtils.LOGD("Comment", " finished  " + clusterID+ " " + flatted.size() );
        for (int i = 0; i < flatted.size(); i++) {
            flatted.get(i).setClusterId(clusterID);

        }
        return flatted;
    }

    /**
     * Scans items in order and returns the first one with the ID, or null; findItemComments does
     * the same.
     */
    public ItemComments getItemComments(long itemID) {
        for(int i = 0; i<  items.size(); i++){
            if(items.get(i).getItemID() == itemID)
                return items.get(i);

        }
        return null;
    }
    /**
     * The base model puts the comment first in the flat list, while the item appends it to the end
     * of its own list. The counter grows even when no item has the given ID.
     */
    public int addUserComment(Comment comment, long itemID) {
        int position = super.addUserComment(comment);
        ItemComments itemComments = findItemComments(itemID);
        if(itemComments != null)itemComments.addComment(comment);
        comment.setClusterId(clusterID);
        comment.setArticleId(itemID);
        maxCommentsInCluster++;
        return position;
    }

    /**
     * Does the same bookkeeping as addUserComment, with the item's copy of the parent updated
     * through ItemComments.addReply.
     */
    public int addUserReply(Comment comment, Comment replied, long itemID) {
        int position = super.addUserReply(comment, replied);
        ItemComments itemComments = findItemComments(itemID);
        if (itemComments != null) itemComments.addReply(comment, replied);
        comment.setClusterId(clusterID);
        comment.setArticleId(itemID);
        maxCommentsInCluster++;
        return position;
    }

    private  ItemComments findItemComments(long itemID) {
        for(int i = 0; i<  items.size(); i++){
            if(items.get(i).getItemID() == itemID)
                return items.get(i);

        }
        return null;
    }

    /**
     * Holds the running comment total for the cluster, changed here only by user additions and
     * removals.
     */
    int maxCommentsInCluster;

    /**
     * Removes a comment only when its article ID belongs to one of the items; otherwise nothing
     * changes and 0 is returned. The counter drops by the returned count.
     */
    @Override
    public int remove(Comment comment) {
        int count = 0;
        ItemComments itemComments = findItemComments(comment.getArticleId());
        if(itemComments != null) {
            count = super.remove(comment);
            maxCommentsInCluster -= count;
        }

        return count;
    }


    public long getClusterID() {
        return clusterID;
    }

    public List<ItemComments> getItems() {
        return items;
    }

    public int getMaxCommentsInCluster() {
        return maxCommentsInCluster;
    }
}
