/*
 * Keeps one thread's comments in three lists: a display-ordered flat list built by the subclass's
 * flatten(), a filtered copy of it, and the comments the user added locally. assureFlatten or
 * addUserComment must run before getComment(long), addCachedUserComments, addUserReply and filter,
 * because those read the flat list without a null check. filter must run before remove(Predicate).
 * User additions go into both the flat list and userComments, while removals touch only
 * userComments and the filtered copy.
 */
package com.elnovik.model;

import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseCommentsModel {
    public boolean didFilter;
    List<Comment> filtered;
    List<Comment> flatted;
    List<Comment> userComments;

    public List<Comment> getAllComments() {
        if(flatted == null){

            flatted = new ArrayList<>();
        }
        return flatted;
    }

    public List<Comment> getAllCommentsFiltered() {
        return filtered;
    }

    /**
     * Returns null when the list is missing or empty; a position out of range still throws.
     */
    public Comment getComment(int position){

        return flatted!= null && !flatted.isEmpty() ? flatted.get(position) : null;
    }

    public Comment getCommentFiltered(int position){

        return filtered!= null && !filtered.isEmpty() ? filtered.get(position) : null;
    }
    public Comment getComment(long id) {
        Comment c;
        for (int i = 0; i < flatted.size(); i++) {
            c = flatted.get(i);
            if (c.getId() == id) {
                return c;
            }
        }
        return null;
    }

    /**
     * Creates any missing lists and then puts the new comment at the top of the flat list, so the
     * index returned is 0.
     */
    public int addUserComment(Comment comment) {
        if(userComments == null) userComments = new ArrayList<>();
        if(flatted == null) flatted = new ArrayList<>();
        flatted.add(0, comment);
        userComments.add(comment);
        return flatted.indexOf(comment);
    }
    public List<Comment> getUserComments() {
        return userComments;
    }
    /**
     * Appends each cached comment that is not already shown and deletes the ones that are from the
     * caller's list. With B already shown, [A, B, C] appends A and C and leaves the caller holding
     * [A, C].
     */
    public void addCachedUserComments(List<Comment> comments){
        if (comments != null && !comments.isEmpty()) {
            for (int i=0;i<comments.size();i++){
                if (!flatted.contains(comments.get(i))){
                    flatted.add(comments.get(i));
                    LogUtils.LOGD(CommentsManager.TAG, "Added a cached user comments");
                } else {
                    comments.remove(i);
                    // the next element has shifted into this index
                    i--;
                    LogUtils.LOGD(CommentsManager.TAG, "User comment existed, will be removed from cache");
                }
            }
        }
    }
    public void assureFlatten() {
        if(flatted ==null) flatted = flatten();
    }
    /**
     * Links the reply under its parent, records it as a user comment and inserts it at
     * findReplyPosition, returning the index where it landed.
     */
    public int addUserReply(Comment comment, Comment replied) {
        comment.setParent(replied);
        if (replied.replies == null) replied.replies = new ArrayList<>();
        replied.replies.add(comment);
        if(userComments == null ){
            userComments = new ArrayList<>();
        }
        userComments.add(comment);
        flatted.add(findReplyPosition(replied), comment);
        return flatted.indexOf(comment);
    }

    /**
     * Places the reply directly after the replied comment; a parent absent from the flat list
     * gives -1 + 1 = 0, the top of the list.
     */
    protected int findReplyPosition(Comment replied) {
        return flatted.indexOf(replied) + 1;
    }

    protected abstract List<Comment> flatten();

    /**
     * Drops matching comments from the filtered list only and returns the sum of their count()
     * values.
     */
    public int remove(Predicate<Comment> criterion) {
        Iterator<Comment> it = filtered.iterator();
        int count = 0;
        while (it.hasNext()){
            Comment comment = it.next();
            if(criterion.apply(comment)){
                it.remove();
                count = count +  comment.count();
            }
        }

        return count;
    }

    /**
     * Returns 0 for null. Otherwise it removes the comment from userComments and its whole
     * flattened subtree from the filtered list, leaves the flat list as it is and returns its
     * count().
     */
    public int remove(Comment comment) {
        int count = 0;
        if(comment != null){
            count = comment.count();
            if(userComments == null) userComments = new ArrayList<>();
            userComments.remove(comment);
            if(filtered != null){
                filtered.removeAll(comment.flatten());
            }
        }
        return count;
    }

    /**
     * Filters a fresh copy so the flat list stays intact; didFilter keeps the manager's result.
     */
    public void filter(CommentsManager manager, int mCheckedId) {
        filtered = new ArrayList<>(flatted);
        didFilter = manager.filterComments(filtered, mCheckedId);
    }

    public int getFilteredSize() {
        return filtered == null || filtered.isEmpty() ? 0 : filtered.size();
    }

    /**
     * Goes through getAllComments, so a missing flat list gives an empty result; each comment's
     * author network ID must be non-null.
     */
    public List<Comment> filterWithAuthorNetworkId(String authorNetworkId) {
        List<Comment> list = new ArrayList<>();
        for (Comment comment : getAllComments()) {
            if (comment.getAuthorNetworkID().equals(authorNetworkId)) {
                list.add(comment);
            }
        }
        return list;
    }
}
