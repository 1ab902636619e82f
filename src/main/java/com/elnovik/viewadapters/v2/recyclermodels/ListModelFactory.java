/*
 * Builds recycler models for soapbox entries and their comments, choosing the model class from the
 * entry type. createSoapbox returns one model for a list row. createSoapboxDetail builds the
 * detail page: for polls a single detailed poll model; otherwise a header, the body models from
 * SoapboxBodyTransformer, an optional OpenGraph preview and an options row. Comment models are
 * appended last when comments are enabled and a listener is given. Every model built here receives
 * the factory's activity, and the image loader where a constructor takes one; poll models also get
 * the inflater made from that activity.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.view.LayoutInflater;

import com.elnovik.BaseActivity;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.features.soapbox.OpenGraphModel;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxBodyTransformer;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Comment;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ListModelFactory {
    final BaseActivity activity;
    /**
     * Created once from the activity and passed only to the poll models.
     */
    final LayoutInflater inflater;
    private final ImageLoader imageLoader;

    public ListModelFactory(BaseActivity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.imageLoader = imageLoader;
    }

    public RecyclerViewModel createSoapbox(SoapboxViewModel soapboxModel, SoapboxActionListener actionListener) {
        // List rows use the non-detailed form.
        return createSoapbox(soapboxModel,actionListener,false);
    }

    public RecyclerViewModel createSoapbox(SoapboxViewModel soapboxModel, SoapboxActionListener actionListener, boolean isDetailed) {
        // Stays null for any type other than 0, 1, 2 or 4, and the caller then receives null.
        BaseSoapboxListModel soapboxListModel = null;

        // Entry types: 0 poll, 1 post, 2 question, 4 answer
        if (soapboxModel.entry.getType() == 0) {
            soapboxListModel = SoapboxPollListModel.create(activity, soapboxModel, actionListener, inflater,imageLoader);
        } else if (soapboxModel.entry.getType() == 1) {
            soapboxListModel = SoapboxPostListModel.create(activity, soapboxModel, actionListener,imageLoader);
        } else if (soapboxModel.entry.getType() == 2) {
            // The cast requires question entries to arrive wrapped in a QuestionViewModel; any
            // other wrapper throws ClassCastException.
            soapboxListModel = SoapboxQuestionListModel.create(activity, (QuestionViewModel) soapboxModel, actionListener,imageLoader);
        } else if (soapboxModel.entry.getType() == 4) {
            SoapboxAnswer entry = (SoapboxAnswer) soapboxModel.entry;
            // Only auto answers that are not visible use the auto-answer model. Visible auto
            // answers and ordinary answers use the normal answer model.
            if (SoapboxManager.isAutoAnswer(entry) && !entry.isVisible) {
                soapboxListModel = SoapboxAutoAnswerListModel.create(activity, entry, activity.getManagerProvider(), actionListener,imageLoader);
            } else {
                soapboxListModel = SoapboxAnswerListModel.create(activity, soapboxModel, actionListener,imageLoader);
            }

        }

        // The null check keeps unknown types from failing here; the detail flag is set only on a
        // built model.
        if (soapboxListModel != null)
            soapboxListModel.setDetailedView(isDetailed);
        return soapboxListModel;
    }

    public List<RecyclerViewModel> createSoapboxDetail(SoapboxViewModel soapboxModel, SoapboxActionListener soapboxActionListener, CommentViewActionListener commentViewActionListener) {
        List<RecyclerViewModel> models = new ArrayList<>();
        SoapboxBodyTransformer bodyTransformer = new SoapboxBodyTransformer(activity);

        // A poll's detail page is one detailed poll model, with no separate header, body or
        // options rows.
        if (soapboxModel.entry.getType() == 0) {
            BaseSoapboxListModel base = SoapboxPollListModel.create(activity, soapboxModel,soapboxActionListener,inflater,imageLoader);
            base.setDetailedView(true);
            models.add(base);
        } else {
            SoapboxHeaderListModel headerListModel = new SoapboxHeaderListModel(activity, soapboxModel.entry, activity.getManagerProvider(), soapboxActionListener,imageLoader);

            List<RecyclerViewModel> modelsFromBodyTransform = bodyTransformer.transform(soapboxModel.entry);

            // Row order is fixed: header, body parts, optional link preview, then options.
            models.add(headerListModel);
            models.addAll(modelsFromBodyTransform);
            OpenGraphModel openGraphModel = soapboxModel.entry.extras;
            // A preview row is added only when extras exist and report themselves valid.
            if (openGraphModel != null &&  openGraphModel.isValid()) {
                models.add(new OpenGraphListModel(activity, openGraphModel));
            }

            SoapboxOptionsListModel optionsModel = new SoapboxOptionsListModel(activity, soapboxModel, activity.getManagerProvider(), soapboxActionListener);
            models.add(optionsModel);
        }

        // Only add the comments if we are enabled
        CommentsManager commentsManager = CommentsManager.getInstance(activity);
        // Comments need both the global switch and a listener. A missing listener means a detail
        // list without comments, not an error.
        if (CommentsManager.isEnabled() && commentViewActionListener != null) {
            SoapboxComments soapboxComments = commentsManager.getSoapboxComments(soapboxModel.getItemId());
            // With no stored comments for this item id, nothing is appended.
            if (soapboxComments != null) {
                List<Comment> comments = soapboxComments.getAllCommentsFiltered();
                // The entry's comment type is passed to every comment model built.
                List<CommentModel> commentViewModels = createCommentModels(comments, commentViewActionListener, soapboxModel.entry.getCommentType());
                models.addAll(commentViewModels);
            }
        }

        return models;
    }

    public List<CommentModel> createCommentModels(List<Comment> comments, CommentViewActionListener listener, int typeId) {
        ArrayList<CommentModel> models = new ArrayList<>();
        // A null list yields an empty list, so callers can always addAll the result.
        if (comments != null) {
            for (Comment comment : comments) {
                models.add(new CommentModel(activity, comment, listener,imageLoader,typeId));
            }
        }
        return models;
    }
}
