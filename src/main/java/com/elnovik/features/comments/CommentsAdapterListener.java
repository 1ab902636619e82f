/*
 * Applies CommentsManager callbacks to one recycler adapter. A posted or replied comment is passed
 * to the supplied action, and the first row of each listed class is rebound so its count
 * refreshes; a vote rebinds the matching comment row. Posts and votes are ignored unless the
 * callback id equals itemId.
 */
package com.elnovik.features.comments;

import com.elnovik.model.Comment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Action;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class CommentsAdapterListener extends BaseCommentsListener {
    private final BaseRecyclerViewAdapter adapter;
    private final CommentsManager commentsManager;
    private final Action<Comment> action;
    private final long itemId;
    private final List<Class<?>> updateModelClass;

    public CommentsAdapterListener(BaseRecyclerViewAdapter adapter,
                                   CommentsManager commentsManager,
                                   Action<Comment> action,
                                   List<Class<?>> updateModels,
                                   long itemId) {
        // A null adapter fails at construction rather than later inside a callback.
        if (adapter == null) throw new NullPointerException("adapter == null");
        this.adapter = adapter;
        this.commentsManager = commentsManager;
        this.action = action;
        this.updateModelClass = updateModels;
        this.itemId = itemId;
    }

    @Override
    public void onReplied(Comment comment, int position, long id) {
        // Runs for any id; unlike onPosted, there is no itemId check.
        action.act(comment);
        updateCommentCount();
    }

    @Override
    public void onPosted(Comment comment, int position, long id) {
        if (itemId == id) {
            action.act(comment);
            updateCommentCount();
        }
    }

    @Override
    public void onVoted(Comment comment, boolean upvote, long id) {
        if (itemId == id) {
            // Since id equals itemId here, this looks up the CommentModel row carrying the item's
            // id; a missing row gives index -1 and no notification.
            RecyclerViewModel model = adapter.findWithID(CommentModel.class, id);
            int index = adapter.indexOf(model);
            if(index != -1) adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onReported(Comment comment, long id) {

    }

    /**
     * For each listed class, rebinds the first row from position 0; classes with no row are
     * skipped, and a null list does nothing.
     */
    public void updateCommentCount() {
        if (updateModelClass != null) {
            for (Class<?> model : updateModelClass) {
                int index = adapter.indexOfClass(model, 0);
                if (index != -1) adapter.notifyItemChanged(index);
            }
        }

    }
}
