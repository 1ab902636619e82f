/*
 * Binds a SoapboxEntry as the header row of a soapbox list. The constructor takes the soapbox
 * manager from the managers provider and wraps the same provider in a BindingHelper.
 * onBindViewHolder then fills the title, metadata, expand button and avatar from the entry. The
 * nested ViewHolder looks up its child views once by id. The title, expand, avatar and type-icon
 * views may be absent from the layout, so bind checks each for null.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.viewadapters.v2.BindingHelper;

/**
 * Row model whose model field is the entry itself, not a view-model wrapper, so IDs and fields are
 * read directly from the entry.
 */
public class SoapboxHeaderListModel extends RecyclerViewModel<SoapboxEntry, SoapboxHeaderListModel.ViewHolder> {
    protected final ImageLoader imageLoader;
    protected final CommentsManager commentsManager;
    protected final BindingHelper bindingHelper;

    protected final SoapboxActionListener listener;
    protected SoapboxManager soapboxManager;

    public SoapboxHeaderListModel(
        final Context context,
        final SoapboxEntry model,
        ManagersProvider managerProvider,
        final SoapboxActionListener listener,
        final ImageLoader imageLoader
    ) {
        super(context, model);
        this.imageLoader = imageLoader;

        this.listener = listener;
        this.soapboxManager = managerProvider.getSoapboxManager();
        this.commentsManager = CommentsManager.getInstance(context);
        this.bindingHelper = new BindingHelper(managerProvider);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // findViewById returns null when a layout lacks the id, so the title is optional here.
        if (holder.title != null) {
            holder.title.setText(model.getTitle());
        }
        // A postTime of 0 means there is no timestamp, so the metadata line is hidden. Unlike the
        // other views, metadata is not null-checked, so the layout must contain text_metadata.
        if (model.postTime != 0) {
            holder.metadata.setVisibility(View.VISIBLE);
            holder.metadata.setText(bindingHelper.getSoapboxMetadata(model, holder.metadata.getContext()));
            // Without a movement method, link spans in the metadata text would not react to taps.
            holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Recycled holders can still show metadata from a previous entry, so the view is
            // explicitly hidden.
            holder.metadata.setVisibility(View.GONE);
        }
        // Only the row's own view is disabled; the expand and avatar listeners set below still
        // fire.
        holder.itemView.setEnabled(false);

        if (holder.expand != null) {
            holder.expand.setOnClickListener(v -> {
                // The listener is optional; with none, tapping expand does nothing.
                if (listener != null) {
                    listener.onSoapboxEntryActionExpand(model);
                }
            });
        }
        if (holder.avatar != null) {
            // The avatar is looked up by the author's network and the id on that network.
            imageLoader.loadUserAvatar(holder.avatar, model.authorNetwork, model.authorNetworkID);
            holder.avatar.setOnClickListener((view) ->
                bindingHelper.handleAvatarClick(view.getContext(), model)
            );
        }

        //type icon is not shown in the header
        if (holder.typeIcon != null) {
            holder.typeIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId() {
        // The entry ID serves as the recycler's item id, so two rows for the same entry share an
        // id.
        return model.getID();
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_HEADER;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;

        public ImageView avatar;
        public TextView title;
        public ImageView expand;
        public ImageView typeIcon;
        public TextView metadata;

        public ViewHolder(View itemView) {
            super(itemView);

            this.container = itemView.findViewById(R.id.container);

            this.avatar = itemView.findViewById(R.id.image_avatar);
            this.title = itemView.findViewById(R.id.text_title);
            this.expand = itemView.findViewById(R.id.action_expand);
            this.typeIcon = itemView.findViewById(R.id.image_type);
            this.metadata = itemView.findViewById(R.id.text_metadata);
        }
    }
}
