/*
 * Binds one Comment into a list row: metadata text with clickable links, the body, the net vote
 * count with tinted arrows, reply and expand buttons, the avatar, and a deeper indent for replies.
 * Button taps go to the CommentViewActionListener. Vote state is read from the CommentsManager
 * singleton using the type given at construction and the comment id. A partial bind that carries
 * the BIND_VOTE payload re-reads that state and recolors the arrows. Calling animateBackground()
 * before the next full bind makes that bind play a single highlight animation.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.model.Badge;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

import java.util.List;

public class CommentModel extends RecyclerViewModel<Comment, CommentModel.CommentViewHolder> {
    /**
     * Payload value that asks a partial rebind to refresh the vote count and arrow colors.
     */
    public static final Integer BIND_VOTE = 1;
    private final ImageLoader imageLoader;
    private final CommentViewActionListener listener;
    private final CommentsManager commentsManager;
    /**
     * Category key used both for the CommentsManager metadata lookup and for the vote callbacks;
     * it is fixed for the life of this model.
     */
    private int type;
    /**
     * One-shot flag that animateBackground() sets and the next full bind clears, so the highlight
     * plays once rather than on every rebind.
     */
    private boolean animateBackground;
    /**
     * Picks the color the highlight returns to: transparent when true, white when false.
     */
    private boolean isDarkMode;

    public CommentModel(Context context,
                        Comment comment,
                        CommentViewActionListener listener,
                        ImageLoader imageLoader,
                        int type) {
        super(context, comment);
        // Shared manager instance that all vote metadata lookups in this row go through.
        this.commentsManager = CommentsManager.getInstance(context);
        this.imageLoader = imageLoader;
        this.listener = listener;
        this.type = type;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // The base class handles the payload list first; then every Integer payload equal to
        // BIND_VOTE fetches the current metadata and rebinds the votes, and other payloads are
        // ignored here.
        super.onBindViewHolder(holder, position, payloads);
        for (Object payload : payloads) {
            if (payload instanceof Integer) {
                if (payload == BIND_VOTE) {
                    CommentMetadata metadata = commentsManager.getMetadata(type, model.id);
                    bindVotes((CommentViewHolder) holder, metadata);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder holder, int position) {

        // The metadata text can hold link spans, and the movement method on the next line is what
        // makes them respond to taps.
        holder.metadata.setText(CommonUtilities.getCommentMetadataText(model, context));
        holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());
        holder.comment.setText(model.getBody());

        // The boolean tells the listener the direction: true for an up-vote, false for a
        // down-vote.
        holder.upVote.setOnClickListener((v) -> listener.onVotePressed(model, type, true));
        holder.downVote.setOnClickListener((v) -> listener.onVotePressed(model, type, false));

        // A null metadata result gives neutral arrows in bindVotes.
        bindVotes(holder, commentsManager.getMetadata(type, model.getId()));

        holder.reply.setOnClickListener((v) -> {
            if (listener != null)
                listener.onReplyPressed(model);
        });

        CommentsManager.isCommentOwner(model);
        // Someone who owns the comment on any network cannot vote on it or reply to it; the
        // enabled state is set both ways, so a recycled holder does not keep the previous row's
        // state.
        boolean isCommentOwnerOfAnyNetwork = CommentsManager.isCommentOwnerOfAnyNetwork(model);

        holder.upVote.setEnabled(!isCommentOwnerOfAnyNetwork);
        holder.downVote.setEnabled(!isCommentOwnerOfAnyNetwork);
        holder.reply.setEnabled(!isCommentOwnerOfAnyNetwork);

        holder.upVote.setEnabled(!isCommentOwnerOfAnyNetwork);
        holder.downVote.setEnabled(!isCommentOwnerOfAnyNetwork);
        holder.reply.setEnabled(!isCommentOwnerOfAnyNetwork);

        imageLoader.loadAvatar(holder.avatar, model, true);

        // Tapping the avatar does nothing when profiles are unsupported; it opens the profile only
        // for commenters with a reader badge, and otherwise shows a dialog that can only be
        // dismissed.
        holder.avatar.setOnClickListener((v) -> {
            if (!UserProfileManager.isSupported()) {
                return;
            }

            boolean hasUserBadge = UserProfileManager.hasBadgeOfType(model.badges, Badge.TYPE_READER);

            if (hasUserBadge) {
                Intent profile = CommonUtilities.generateUserProfileIntent(context, model);
                context.startActivity(profile);
            } else {
                new AlertDialog.Builder(context)
                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                di.dismiss();
                            }
                        })
                        .setMessage(R.string.no_profile)
                        .show();
            }
        });

        // Replies get a start margin of 42 and top-level comments 8. Both branches set a value, so
        // a recycled holder never keeps the wrong indent.
        if (model.isReply()) {
            UIUtils.setStartMargin(context, holder.container, 42);
        } else {
            UIUtils.setStartMargin(context, holder.container, 8);
        }

        // Not every layout has the expand button, so a null view just skips the listener.
        if (holder.expand != null) {
            holder.expand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onExpandPressed(model);
                    }
                }
            });
        }


        // The flag is cleared before the animation starts, so later rebinds of this row do not
        // replay it; the light blue foreground fades back to the chosen background color.
        if (animateBackground) {
            animateBackground = false;
            final int foregroundColor = ContextCompat.getColor(context, R.color.light_blue);
            final int originalBackgroundColor = ContextCompat.getColor(context, isDarkMode
                    ? R.color.transparent
                    : R.color.white);

            UIUtils.animateListItemForeground(context, holder, foregroundColor, originalBackgroundColor);
        }
    }

    /**
     * Confirmation dialog: the positive button forwards the comment to onDeletePressed, and cancel
     * only dismisses.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete_title);
        builder.setMessage(R.string.delete_body);

        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            if (listener != null) {
                listener.onDeletePressed(model);
            }
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        builder.show();
    }


    /**
     * Three-choice dialog: neutral cancels, positive reports through onReportPressed, and negative
     * blocks through onBlockPressed.
     */
    private void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.block_or_report);
        builder.setMessage(R.string.report_abuse_body);
        builder.setNeutralButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        builder.setPositiveButton(R.string.report, (dialog, which) -> {
            if (listener != null) {
                listener.onReportPressed(model);
            }
        });


        builder.setNegativeButton(R.string.block, (dialog, which) -> listener.onBlockPressed(model));

        builder.show();
    }

    /**
     * Two rows are the same item when both wrap the same model class and their comment ids match.
     */
    @Override
    public boolean isSameItem(RecyclerViewModel viewModel) {
        if (!isSameModelClass(viewModel))
            return false;

        Comment otherComment = (Comment) viewModel.getModel();

        return getModel().getId() == otherComment.getId();
    }

    /**
     * Only the body text is compared, so two versions that differ only in vote counts count as the
     * same content.
     */
    @Override
    public boolean isSameContent(RecyclerViewModel viewModel) {
        if (!isSameModelClass(viewModel))
            return false;

        Comment otherModel = (Comment) viewModel.getModel();

        return getModel().getBody().equals(otherModel.getBody());
    }

    /**
     * Shows the net score, then tints the arrows from the metadata: up-voted colors the up arrow,
     * down-voted colors the down arrow, and anything else, including null metadata, leaves both at
     * the default. The default color is returned to the caller.
     */
    public int bindVotes(CommentViewHolder holder, CommentMetadata metadata) {
        int defaultColor = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_actions_default);
        int downVotedColor = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_downvoted);
        int upVotedColor = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_upvoted);

        // The net score is up-votes minus down-votes; 5 up and 2 down shows "3", and 1 up with 4
        // down shows "-3".
        holder.voteCount.setText(String.valueOf(model.upVotes - model.downVotes));

        // If metadata exists but shows neither vote, both arrows are reset to the default color, so
        // a recycled holder does not keep a previous row's colors.
        if (metadata != null) {
            if (metadata.isUpVoted()) {
                UIUtils.tintImageView(holder.downVote, defaultColor);
                UIUtils.tintImageView(holder.upVote, upVotedColor);
            } else if (metadata.isDownVoted()) {
                UIUtils.tintImageView(holder.upVote, defaultColor);
                UIUtils.tintImageView(holder.downVote, downVotedColor);
            } else {
                UIUtils.tintImageView(holder.upVote, defaultColor);
                UIUtils.tintImageView(holder.downVote, defaultColor);
            }
        } else {
            UIUtils.tintImageView(holder.upVote, defaultColor);
            UIUtils.tintImageView(holder.downVote, defaultColor);
        }
        return defaultColor;
    }

    /**
     * The comment id doubles as the stable adapter item id.
     */
    @Override
    public long getItemId() {
        return model.getId();
    }

    /**
     * Arms the one-shot highlight, which runs during the next onBindViewHolder(holder, position).
     */
    public void animateBackground() {
        animateBackground = true;
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.COMMENT;
    }

    /**
     * Looks up the row's child views once, when the holder is created; expand is null in layouts
     * without action_expand.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView metadata;
        public TextView comment;
        public ImageView upVote;
        public ImageView downVote;
        public TextView voteCount;
        public ViewGroup container;
        public TextView reply;
        public ImageView expand;

        public CommentViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.avatar);
            metadata = itemView.findViewById(R.id.metadata);
            comment = itemView.findViewById(R.id.text_comment);
            upVote = itemView.findViewById(R.id.action_upvote);
            downVote = itemView.findViewById(R.id.action_down_vote);
            voteCount = itemView.findViewById(R.id.action_vote_count);
            reply = itemView.findViewById(R.id.reply);
            expand = itemView.findViewById(R.id.action_expand);
            container = itemView.findViewById(R.id.container);
        }
    }
}
