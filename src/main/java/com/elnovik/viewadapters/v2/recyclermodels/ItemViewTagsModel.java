/*
 * Binds the tags row of an article into up to five fixed TagView slots. Each tag of the model's
 * item gets its count, voted state, count colour and the shared actions listener. Both the full
 * bind and a payload bind whose first payload is a Tag go through bindTags. When
 * TagsManager.canShowTags is false the container is hidden instead. Tag lookups use the model's
 * item id together with every item id DataManager returns for the model's clusters.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.utilities.Constants;
import com.elnovik.views.TagView;

import java.util.ArrayList;
import java.util.List;

public class ItemViewTagsModel extends RecyclerViewModel<RelatedItems, ItemViewTagsModel.ViewHolder> {

    /**
     * Shared TagsManager instance, fetched once when the model is built.
     */
    private TagsManager tagsManager;
    private final TagsManager.TagsActionsListener tagsActionsListener;

    public ItemViewTagsModel(Context context, RelatedItems model, TagsManager.TagsActionsListener tagsActionsListener) {
        super(context,model);
        tagsManager = TagsManager.getInstance(context);
        this.tagsActionsListener = tagsActionsListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position, List<Object> payloads) {
        super.onBindViewHolder(vh, position, payloads);

        // Only a Tag as the first payload triggers a rebind of the tags; other payloads reach only
        // the super call.
        if (payloads != null && !payloads.isEmpty() && payloads.get(0) instanceof Tag)
        {
            bindTags((ViewHolder)vh);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        bindTags(vh);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if (!isSameModelClass(other)) return false;

        RelatedItems otherModel = (RelatedItems) other.getModel();

        // Identity and content both compare item ids only, so tag count changes are delivered
        // through payloads rather than content diffs.
        return otherModel.itemID == model.itemID;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelClass(other)) return false;

        RelatedItems otherModel = (RelatedItems) other.getModel();

        return otherModel.itemID == model.itemID;
    }

    public void bindTags(ViewHolder vh) {
        if (TagsManager.canShowTags()) {
            vh.tagsContainer.setVisibility(View.VISIBLE);
            // The cluster's item ids are gathered once per bind and reused for both the tag lookup
            // and the voted check.
            List<Long> ids = DataManager.getInstance().getAllItemIds(model.clusters);

            for (Tag tag : tagsManager.getItemsTags(model.itemID, ids)) {
                // A tag with no matching slot among the holder's five views is skipped rather than
                // added.
                TagView tagView = TagsManager.getAssociatedTagView(tag, vh.tagViews);
                if (tagView == null) {
                    continue;
                }

                boolean active = tagsManager.isTagVoted(tag, model.itemID, ids);
                // The slot is reset from scratch each bind with the item id, count and whether the
                // user has voted, so a recycled holder shows no stale state.
                tagView.init(model.itemID, tag.getCount(), active);
                tagView.setCountTextColor(ContextCompat.getColor(context,R.color.default_text_color));
                tagView.setListener(tagsActionsListener);
            }
        }
        else {
            // The container is hidden here and made visible again when tags are allowed.
            vh.tagsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_TAGS;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup tagsContainer;
        /**
         * Slots in layout order tag1 to tag5. Each entry is the cast result of a lookup inside the
         * tags container.
         */
        private ArrayList<TagView> tagViews;

        public ViewHolder(View root) {
            super (root);

            tagsContainer = root.findViewById(R.id.tags);
            tagViews = new ArrayList<>();
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag1));
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag2));
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag3));
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag4));
            tagViews.add((TagView) tagsContainer.findViewById(R.id.tag5));
        }
    }
}
