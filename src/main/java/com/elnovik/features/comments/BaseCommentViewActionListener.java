/*
 * Turns taps on comment rows into CommentsManager calls, dialogs and navigation, then updates the
 * recycler adapter to match. Report, block and delete call the manager first and change the
 * adapter only when that call returns true. After a change, the first row of each class in the
 * update list is rebound so a count shown there refreshes. The type field picks article or soapbox
 * post data; for articles, setClusterId must be called first, because clusterId otherwise stays 0.
 */
package com.elnovik.features.comments;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.fragments.CommentBottomSheetFragment;
import com.elnovik.fragments.CommentReplyDialog;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

public class BaseCommentViewActionListener implements CommentViewActionListener {
    private final Context context;
    private final BaseRecyclerViewAdapter adapter;
    private final FragmentManager fragmentManager;
    private final CommentsManager commentsManager;
    /**
     * Row classes whose first instance in the adapter is rebound after a comment is removed or
     * reported; null turns that refresh off.
     */
    private List<Class<?>> updateModelClass;
    private long clusterId;
    /**
     * 0 selects article post data; any other value is passed on as the soapbox content type, and
     * also to report.
     */
    private int type;
    private long itemId;

    public BaseCommentViewActionListener(BaseRecyclerViewAdapter adapter,
                                         Context activity,
                                         FragmentManager fragmentManager,
                                         List<Class<?>> updateModels,
                                         long itemId,
                                         int type) {
        this.adapter = adapter;
        this.context = activity;
        this.fragmentManager = fragmentManager;
        this.commentsManager = CommentsManager.getInstance(activity);
        this.updateModelClass = updateModels;
        this.type = type;
        this.itemId = itemId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    @Override
    public void onReportPressed(Comment comment) {
        // The snackbar and the count refresh run only when report returns true; the post data
        // carries no text and no reply target.
        if (commentsManager.report(comment, type, createCommentPostData("", null))) {
            // Needs context to be an AppCompatActivity, otherwise this cast throws
            // ClassCastException.
            View rootView = ((AppCompatActivity) context).getWindow().getDecorView();
            Snackbar.make(rootView, R.string.please_wait, Snackbar.LENGTH_LONG).show();
            updateCommentsCount();
        }
    }

    private CommentPostData createCommentPostData(String comment, Comment repliedTo) {
        // type 0 is an article comment, anything else belongs to a soapbox entry
        if (type == 0)
            return CommentPostData.createForArticle(comment, repliedTo, clusterId, itemId);

        return CommentPostData.createForSoapbox(comment, repliedTo, type, itemId);
    }

    @Override
    public void onBlockPressed(Comment comment) {
        final String displayName = CommentsManager.getCurrentDisplayName();
        if (commentsManager.blockUser(comment.authorNetworkID, displayName)) {
            // Collects every comment row by the blocked author, matched on authorNetworkID with
            // equals; rows of other models fail the instanceof check before any cast.
            List<RecyclerViewModel> matches = adapter.findAll(model -> ((model instanceof CommentModel) && ((Comment) ((CommentModel) model).getModel()).authorNetworkID.equals(comment.authorNetworkID)));
            ArrayList<Comment> entries = new ArrayList<>();

            for (RecyclerViewModel match : matches) {
                final Comment matchComment = ((Comment) match.getModel());
                // The flattened lists of all matches are merged, so the removal below works on
                // comment ids rather than on the matched rows.
                entries.addAll(matchComment.flatten());
            }

            // A row is removed when its comment id equals any collected id; if two matched
            // comments flatten to three ids, each row is checked against those three.
            adapter.removeEntries(model -> {
                if (model instanceof CommentModel) {
                    Comment modelComment = ((CommentModel) model).getModel();
                    for (Comment entry : entries) {
                        if (entry.id == modelComment.id) return true;
                    }
                }
                return false;
            });

            updateCommentsCount();
        }
    }

    /**
     * For each listed class, finds its first row from position 0 and rebinds it; a class with no
     * row (index -1) is skipped, and a null list does nothing. If the first match sits at index 2,
     * only row 2 is notified.
     */
    private void updateCommentsCount() {
        if (updateModelClass != null) {
            for (Class<?> model : updateModelClass) {
                int index = adapter.indexOfClass(model, 0);
                if (index != -1) adapter.notifyItemChanged(index);
            }
        }

    }

    @Override
    public void onReplyPressed(Comment comment) {
        CommentPostData postData = createCommentPostData("", comment);
        // parent is set on the post data in addition to the repliedTo argument used to build it.
        postData.parent = comment;

        CommentReplyDialog replyDialog =
                CommentReplyDialog.newInstance(postData, comment);
        // Shown through the activity's own support FragmentManager, not the one passed to the
        // constructor; context must be an AppCompatActivity.
        replyDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "CommentReplyDialog");
    }

    @Override
    public void onDeletePressed(Comment comment) {
        // The flattened list is taken before delete runs, so the rows removed match the comment as
        // it stood before the manager call.
        final List<Comment> flatten = comment.flatten();
        if (commentsManager.delete(comment, createCommentPostData("", null))) {
            removeComment(comment, flatten);
            updateCommentsCount();
        }
    }

    /**
     * Removes every CommentModel row whose id appears in flatten, then refreshes the count rows;
     * rows of other models stay.
     */
    public void removeComment(Comment comment, List<Comment> flatten) {
        adapter.removeEntries(model -> {
            if (model instanceof CommentModel) {
                Comment modelComment = ((CommentModel) model).getModel();
                for (Comment flattened : flatten) {
                    if (flattened.id == modelComment.id) return true;
                }
            }
            return false;
        });

        updateCommentsCount();
    }

    @Override
    public void onVotePressed(Comment comment, int commentType, boolean upvote) {
        commentsManager.vote(comment, commentType, upvote, itemId);
        // Every row holding a Comment is rebound with the BIND_VOTE payload, not only the voted
        // one; with five comment rows, five notifications go out.
        final List<RecyclerViewModel> all = adapter.findAll(recyclerViewModel -> recyclerViewModel.getModel() instanceof Comment);

        for (RecyclerViewModel recyclerViewModel : all) {
            final int index = adapter.indexOf(recyclerViewModel);
            if (index > -1)
                adapter.notifyItemChanged(index, CommentModel.BIND_VOTE);
        }
    }

    @Override
    public void onAvatarPressed(Comment comment) {
        // Does nothing when user profiles are unsupported.
        if (!UserProfileManager.isSupported()) return;
        Intent intent = CommonUtilities.generateUserProfileIntent(context, comment.authorNetworkID, comment.authorNetwork, comment.displayName);
        context.startActivity(intent);
    }

    @Override
    public void onExpandPressed(Comment comment) {
        CommentBottomSheetFragment fragment = CommentBottomSheetFragment.newInstance(comment);
        // Uses the fragment manager from the constructor, tagged with SoapboxBottomSheetFragment's
        // canonical name.
        fragment.show(fragmentManager,
                SoapboxBottomSheetFragment.class.getCanonicalName());
    }
}
