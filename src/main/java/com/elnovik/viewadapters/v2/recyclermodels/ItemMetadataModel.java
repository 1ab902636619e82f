/*
 * Binds the metadata row under an item. It shows a "read on site" link unless the related items
 * are proprietary, and a follow toggle for the item's unique topic when one exists. The metadata
 * comes from an OptionalModelProvider whose provide() may return null, and both bind and the diff
 * checks handle that case. Toggling the topic writes the follow state to TopicDBAdapter, sends a
 * local "event_topics_changed" broadcast, starts a RegisterNotificationIdTaskV7 and logs an
 * analytics event, in that order.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.views.UniqueTopicView;

public class ItemMetadataModel extends RecyclerViewModel<OptionalModelProvider<ItemMetadata>,ItemMetadataModel.ViewHolder> {

    private final ArticleOptionsListener optionsListener;
    private final RelatedItems relatedItems;

    public ItemMetadataModel(Context context, RelatedItems items, ArticleOptionsListener optionsListener, OptionalModelProvider<ItemMetadata> model) {
        super(context, model);
        this.optionsListener = optionsListener;
        this.relatedItems = items;
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_METADATA;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Proprietary content hides both the link container and its text; otherwise the options
        // listener handles taps on the container.
        if(!relatedItems.proprietaryContent) {
            holder.readOnSiteContainer.setOnClickListener(optionsListener);
            // Concatenating an empty string leaves the text unchanged, so the label and source
            // name are joined with whatever spacing the read_on_site resource itself ends with.
            holder.readOnSiteText.setText(context.getString(R.string.read_on_site)
                    .concat("")
                    .concat((relatedItems.getAssociatedSource())));
            holder.readOnSiteContainer.setVisibility(View.VISIBLE);
            holder.readOnSiteText.setVisibility(View.VISIBLE);
        } else{
            holder.readOnSiteContainer.setVisibility(View.GONE);
            holder.readOnSiteText.setVisibility(View.GONE);
        }
        // provide() is read on each bind rather than at construction, so a rebind shows whatever
        // the provider returns at that moment.
        final ItemMetadata itemMetadata = this.model.provide();
        // A null metadata object or an empty unique topic hides both the topic toggle and its "get
        // notified" label.
        if(itemMetadata != null && !TextUtils.isEmpty(itemMetadata.getUniqueTopic())){
            holder.uniqueTopic.setVisibility(View.VISIBLE);
            holder.getNotified.setVisibility(View.VISIBLE);
            // The checked state comes from the local topic table looked up by name; a topic that
            // is missing there shows as not followed.
            Topic uniqueTopic = TopicDBAdapter.getInstance(context).getTopicsByName(itemMetadata.getUniqueTopic());
            holder.uniqueTopic.setChecked(uniqueTopic!=null&&uniqueTopic.isFollowed());
            holder.uniqueTopic.setUniqueTopic(itemMetadata.getUniqueTopic());
            holder.uniqueTopic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view is toggled first and its new state is read back, so isChecked is
                    // the state after the tap; that state maps to type 0 when following and -1
                    // when unfollowing.
                    holder.uniqueTopic.toggle();
                    boolean isChecked = holder.uniqueTopic.isChecked();
                    int type = isChecked ? 0 : -1;
                    TopicDBAdapter.getInstance(v.getContext())
                            .updateOrCreate(itemMetadata.getUniqueTopic(),isChecked,type);
                    Intent i = new Intent();
                    // The local broadcast tells any in-process receiver registered for
                    // event_topics_changed that the followed set has changed.
                    i.setAction("event_topics_changed");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                    // A fresh task is created and executed on every tap, whether the topic was
                    // followed or unfollowed.
                    new RegisterNotificationIdTaskV7(context).execute();

                    // The topic name for the log is read back from the view, which setUniqueTopic
                    // filled during bind.
                    if(isChecked)
                        AnalyticsManager.log("Topic followed from item view", EventParameter.from("topic",holder.uniqueTopic.getUniqueTopic()));
                    else
                        AnalyticsManager.log("Topic unfollowed from item view",EventParameter.from("topic",holder.uniqueTopic.getUniqueTopic()));
                }
            });
        }else{
            holder.uniqueTopic.setVisibility(View.GONE);
            holder.getNotified.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if(!isSameModelClass(other))
            return false;
        OptionalModelProvider<ItemMetadata> model = (OptionalModelProvider<ItemMetadata>) other.getModel();
        // Like bind, this allows either provider to return null. Two rows match when
        // their item ids are equal, or when neither has metadata.
        ItemMetadata otherMetadata = model.provide();
        ItemMetadata metadata = this.model.provide();
        if(otherMetadata == null || metadata == null)
            return otherMetadata == metadata;
        return otherMetadata.getItemId() == metadata.getItemId();
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if(!isSameModelClass(other))
            return false;
        // Content equality repeats the item-id test from isSameItem, so two rows with the same
        // item id count as unchanged even if other metadata fields differ.
        OptionalModelProvider<ItemMetadata> model = (OptionalModelProvider<ItemMetadata>) other.getModel();
        ItemMetadata otherMetadata = model.provide();
        ItemMetadata metadata = this.model.provide();
        if(otherMetadata == null || metadata == null)
            return otherMetadata == metadata;
        return otherMetadata.getItemId() == metadata.getItemId();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private UniqueTopicView uniqueTopic;
        private TextView getNotified;
        private ViewGroup readOnSiteContainer;
        public TextView readOnSiteText;

        public ViewHolder(View itemView) {
            super(itemView);
            uniqueTopic = itemView.findViewById(R.id.unique_topic);
            getNotified = itemView.findViewById(R.id.get_notified);
            readOnSiteContainer = itemView.findViewById(R.id.containerReadOnSite);
            readOnSiteText = itemView.findViewById(R.id.textViewReadOnSite);
        }
    }
}
