/*
 * Holds the latest comment for a cluster, along with the cluster id, the requested item id and a
 * running comment counter. inc and dec adjust that counter with no bounds, so it can go below
 * zero. voteTag and cancelVote have empty bodies and change no state.
 */
package com.elnovik.model;

public class LatestComment {

    long clusterID;
    long requestedItemID;
    Comment lastComment;
    int maxCommentsInCluster;

    public void setClusterID(long clusterID) {
        this.clusterID = clusterID;
    }

    public void setRequestedItemID(long requestedItemID) {
        this.requestedItemID = requestedItemID;
    }

    public void setLastComment(Comment lastComment) {
        this.lastComment = lastComment;
    }

    public void setMaxCommentsInCluster(int maxCommentsInCluster) {
        this.maxCommentsInCluster = maxCommentsInCluster;
    }

    public long getClusterID() {
        return clusterID;
    }

    public long getRequestedItemID() {
        return requestedItemID;
    }

    public Comment getLastComment() {
        return lastComment;
    }

    public int getMaxCommentsInCluster() {
        return maxCommentsInCluster;
    }

    public void inc() {
        maxCommentsInCluster++;
    }

    public void dec() {
        maxCommentsInCluster--;
    }

    /**
     * Subtracts delta in a single step; a negative delta raises the counter instead.
     */
    public void dec(int delta) {
        maxCommentsInCluster-=delta;
    }

    public void voteTag(Tag activeTag, Tag tag) {
    }

    public void cancelVote(Tag tag) {
    }
}
