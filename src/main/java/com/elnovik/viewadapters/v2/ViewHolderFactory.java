/*
 * Turns a view-type constant into a new holder: it inflates the matching layout into parent
 * without attaching it, then wraps the view in that model's holder class. Types are tested one
 * after another and the first match wins. Ad types are recognised by membership in
 * Constants.adViewTypes and built by NativeAdCarrier. Any type that matches nothing yields null.
 */
package com.elnovik.viewadapters.v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.viewadapters.v2.ads.NativeAdCarrier;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.EmptyViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentImageModel;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentVideoModel;
import com.elnovik.viewadapters.v2.recyclermodels.ImageListModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemMetadataModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.OpenGraphListModel;
import com.elnovik.viewadapters.v2.recyclermodels.PhotoListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimplePreviewTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAnswerListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAutoAnswerListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxHeaderListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxOptionsListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPostListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxQuestionListModel;
import com.elnovik.viewadapters.v2.recyclermodels.UserFollowListModel;

/**
 * Holds no state, so one instance can serve any number of lists.
 */
public class ViewHolderFactory {

    public ViewHolderFactory() {
    }

    /**
     * Every branch inflates with attachToRoot false, because RecyclerView adds the returned item
     * view to its parent itself.
     */
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent,
                                                    int viewType,
                                                    LayoutInflater inflater) {

        if (viewType == Constants.ViewTypes.COMMENT) {
            View view = inflater.inflate(R.layout.list_item_comment, parent, false);
            return new CommentModel.CommentViewHolder(view);
        }

        // The bottom header shares SimpleTextModel's holder with SIMPLE_TEXT and ITEM_COUNT and
        // differs from them only in layout.
        if (viewType == Constants.ViewTypes.ITEMVIEW_HEADER_BOTTOM) {
            View view = inflater.inflate(R.layout.header_itemview_bottom, parent, false);
            return new SimpleTextModel.ViewHolder(view);
        }

        // The header, tags, preview-text and metadata item-view types each pair their own layout
        // with their own model's holder.
        if (viewType == Constants.ViewTypes.ITEMVIEW_HEADER) {
            View view = inflater.inflate(R.layout.header_itemview, parent, false);
            return new ItemViewHeaderModel.ViewHolder(view);
        }

        if (viewType == Constants.ViewTypes.ITEMVIEW_TAGS) {
            View view = inflater.inflate(R.layout.item_view_tags_layout, parent, false);
            return new ItemViewTagsModel.ViewHolder(view);
        }

        if (viewType == Constants.ViewTypes.ITEMVIEW_SIMPLE_PREVIEW_TEXT) {
            View view = inflater.inflate(R.layout.item_view_simple_preview_text, parent, false);
            return new SimplePreviewTextModel.ViewHolder(view);
        }

        if (viewType == Constants.ViewTypes.ITEMVIEW_METADATA) {
            View view = inflater.inflate(R.layout.item_view_metadata, parent, false);
            return new ItemMetadataModel.ViewHolder(view);
        }

        // PHOTO and SIMPLE_IMAGE inflate the same image layout and resize the holder's image view
        // through ImageViewAspectRatioUtil with the argument 3; FULL_CONTENT_IMAGE uses that
        // layout without the resize.
        if (viewType == Constants.ViewTypes.PHOTO) {
            View view = inflater.inflate(R.layout.list_item_image, parent, false);
            PhotoListModel.ViewHolder viewHolder = new PhotoListModel.ViewHolder(view);
            ImageViewAspectRatioUtil.updateLayoutParams(3, viewHolder.imageView);
            return viewHolder;
        }

        if (viewType == Constants.ViewTypes.SIMPLE_TEXT) {
            View view = inflater.inflate(R.layout.list_item_simple_text, parent, false);
            return new SimpleTextModel.ViewHolder(view);
        }

        if (viewType == Constants.ViewTypes.SIMPLE_VIDEO) {
            View view = inflater.inflate(R.layout.list_item_full_content_video, parent, false);
            return new FullContentVideoModel.ViewHolder(view);
        }

        // Ad types are checked as a set before the remaining constants, so a value in
        // Constants.adViewTypes goes to NativeAdCarrier even if a later branch tests the same
        // value.
        if (Constants.adViewTypes.contains(viewType)) {
            return NativeAdCarrier.createViewHolder(inflater, parent, viewType);
        }

        if (viewType == Constants.ViewTypes.OPEN_GRAPH) {
            View view = inflater.inflate(R.layout.list_item_open_graph, parent, false);
            return new OpenGraphListModel.ViewHolder(view);
        }

        if (viewType == Constants.ViewTypes.SIMPLE_IMAGE) {
            View view = inflater.inflate(R.layout.list_item_image, parent, false);
            ImageListModel.ViewHolder viewHolder = new ImageListModel.ViewHolder(view);
            ImageViewAspectRatioUtil.updateLayoutParams(3, viewHolder.imageView);
            return viewHolder;
        }

        if (viewType == Constants.ViewTypes.FULL_CONTENT_IMAGE) {
            View view = inflater.inflate(R.layout.list_item_image, parent, false);
            return new FullContentImageModel.ViewHolder(view);
        }

        // Each Soapbox type pairs one layout with one holder class. SOAPBOX_AUTO_ANSWER inflates
        // list_item_auto_answer and SOAPBOX_OPTIONS inflates list_item_soapbox_actions, layout
        // names that differ from their type names.
        if (viewType == Constants.ViewTypes.SOAPBOX_POLL) {
            View view = inflater.inflate(R.layout.list_item_soapbox_poll, parent, false);
            return new SoapboxPollListModel.PollViewHolder(view);
        }

        if (viewType == Constants.ViewTypes.SOAPBOX_POST) {
            View view = inflater.inflate(R.layout.list_item_soapbox_post, parent, false);
            return new SoapboxPostListModel.PostViewHolder(view);
        }

        if (viewType == Constants.ViewTypes.SOAPBOX_QUESTION) {
            View view = inflater.inflate(R.layout.list_item_soapbox_question, parent, false);
            return new SoapboxQuestionListModel.QuestionViewHolder(view);
        }

        if (viewType == Constants.ViewTypes.SOAPBOX_ANSWER) {
            View view = inflater.inflate(R.layout.list_item_soapbox_answer, parent, false);
            return new SoapboxAnswerListModel.AnswerViewHolder(view);
        }

        if (viewType == Constants.ViewTypes.SOAPBOX_AUTO_ANSWER) {
            View view = inflater.inflate(R.layout.list_item_auto_answer, parent, false);
            return new SoapboxAutoAnswerListModel.ViewHolder(view);
        }

        if (viewType == Constants.ViewTypes.SOAPBOX_HEADER) {
            View view = inflater.inflate(R.layout.list_item_soapbox_header, parent, false);
            return new SoapboxHeaderListModel.ViewHolder(view);
        }

        if (viewType == Constants.ViewTypes.SOAPBOX_OPTIONS) {
            View view = inflater.inflate(R.layout.list_item_soapbox_actions, parent, false);
            return new SoapboxOptionsListModel.ViewHolder(view);
        }

        // The empty-state row gets its own layout and EmptyViewModel's holder like any other row
        // type.
        if (viewType == Constants.ViewTypes.EMPTY_VIEW) {
            View view = inflater.inflate(R.layout.list_empty_view, parent, false);
            return new EmptyViewModel.ViewHolder(view);
        }

        // Same layout and holder as SIMPLE_TEXT, under a separate type constant.
        if (viewType == Constants.ViewTypes.ITEM_COUNT) {
            View view = inflater.inflate(R.layout.list_item_simple_text, parent, false);
            return new SimpleTextModel.ViewHolder(view);
        }

        if (viewType == Constants.ViewTypes.USER_FOLLOW) {
            View view = inflater.inflate(R.layout.list_item_user_follow, parent, false);
            return new UserFollowListModel.ViewHolder(view);
        }

        // Unknown types return null rather than throwing, so callers must check the result before
        // handing it to RecyclerView.
        return null;
    }

}
