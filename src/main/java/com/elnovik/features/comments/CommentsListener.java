/*
 * Callbacks for comment events, most carrying the id of the item concerned, plus an error hook and
 * a blocked-author notice.
 */
package com.elnovik.features.comments;

import com.elnovik.model.Comment;

public interface CommentsListener {
    void onPosted(Comment comment, long id);

    void onReplied(Comment comment, long id);

    void onDeleted(Comment comment, long id);

    void onReported(Comment comment, long id);

    void onVoted(Comment comment, boolean upvote, long id);

    void onError(int type, Object... args);

    void onUserBlocked(String commentAuthorNetworkId);
}
