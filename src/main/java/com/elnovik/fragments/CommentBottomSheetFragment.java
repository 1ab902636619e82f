/*
 * Shows a comment's actions in a bottom sheet that forwards the user's choice to a listener
 * supplied by the host. The comment comes from the arguments set by newInstance; setupDialog
 * inflates the layout, tints its text and attaches a callback so that swiping the sheet away
 * dismisses the fragment. The host listener is found on the activity first, then on the parent
 * fragment, and is wrapped so that block, report and delete reach it and then close the sheet.
 * CommentsManager sets up the rows from the comment and the wrapper; without a host listener that
 * step is skipped.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elnovik.R;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommentActionListenerProvider;
import com.elnovik.utilities.UIUtils;

public class CommentBottomSheetFragment extends BottomSheetDialogFragment {

    private CommentsManager commentsManager;

    public static CommentBottomSheetFragment newInstance(Comment comment) {
        Bundle args = new Bundle();
        args.putParcelable("comment", comment);
        CommentBottomSheetFragment commentBottomSheetFragment = new CommentBottomSheetFragment();
        commentBottomSheetFragment.setArguments(args);
        return commentBottomSheetFragment;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the manager is fetched here; the comment is read from the arguments when the dialog
        // is set up.
        commentsManager = CommentsManager.getInstance(getContext());
    }

    @Override public void setupDialog(final Dialog dialog, int style) {
        Comment comment = getArguments().getParcelable("comment");
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.comment_bottom_sheet, null);
        dialog.setContentView(contentView);

        LinearLayout bottomSheet = contentView.findViewById(R.id.bottom_sheet);
        // Every text view in the sheet gets the default action colour before CommentsManager
        // changes the rows.
        UIUtils.tintAllTextViews(bottomSheet, ContextCompat.getColor(getContext(), R.color.comment_actions_default));

        // The content view's parent is the sheet container; the cast requires its layout params to
        // be CoordinatorLayout params so the behaviour can be read.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        // The callback is attached only when the behaviour is a BottomSheetBehavior; any other or
        // no behaviour leaves swipe-to-hide without a dismiss.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
        final CommentViewActionListener listener = getListener();
        if (listener != null) {
            // Wraps the host listener so each forwarded action also closes the sheet; expand only
            // closes it, and reply, avatar and vote are ignored here.
            CommentViewActionListener bottomSheetDecoratorListener = new CommentViewActionListener() {
                @Override public void onExpandPressed(Comment comment) {
                    dismiss();
                }

                @Override public void onBlockPressed(Comment comment) {
                    if (listener != null) listener.onBlockPressed(comment);
                    dismiss();
                }

                @Override public void onReportPressed(Comment comment) {
                    if (listener != null) listener.onReportPressed(comment);
                    dismiss();
                }

                @Override public void onDeletePressed(Comment comment) {
                    if (listener != null) listener.onDeletePressed(comment);
                    dismiss();
                }

                @Override public void onReplyPressed(Comment comment) {
                    // ignore for bottom sheet
                }

                @Override public void onAvatarPressed(Comment comment) {
                    // ignore for bottom sheet
                }

                @Override public void onVotePressed(Comment comment, int commentType, boolean upvote) {
                    // ignore for bottom sheet
                }
            };
            // Receives the wrapper and not the raw host listener, so every action started from the
            // sheet also ends it.
            commentsManager.updateBottomSheetVisibilities(bottomSheet, comment, bottomSheetDecoratorListener);
        }
    }

    private CommentViewActionListener getListener() {
        // The activity wins when both it and the parent fragment provide a listener; null when
        // neither does.
        if (getActivity() instanceof CommentActionListenerProvider) {
            return ((CommentActionListenerProvider) getActivity()).provideCommentsListener();
        } else if (getParentFragment() instanceof CommentActionListenerProvider) {
            return ((CommentActionListenerProvider) getParentFragment()).provideCommentsListener();
        }
        return null;
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // A hidden sheet has no way back, so the fragment is dismissed to drop the leftover
            // dialog.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast makes the return a BottomSheetDialog, the type BottomSheetDialogFragment
        // creates.
        return (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
    }
}
