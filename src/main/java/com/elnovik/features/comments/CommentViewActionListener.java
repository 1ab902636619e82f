package com.elnovik.features.comments;

import com.elnovik.model.Comment;

/**
 * Callbacks fired from the buttons on a comment row.
 */
public interface CommentViewActionListener {

    void onReportPressed(Comment entry);

    void onBlockPressed(Comment entry);

    void onReplyPressed(Comment entry);

    void onDeletePressed(Comment entry);

    /**
     * commentType is passed separately from the comment object to the vote call.
     */
    void onVotePressed(Comment entry, int commentType, boolean upvote);

    void onAvatarPressed(Comment entry);

    void onExpandPressed(Comment entry);
}
