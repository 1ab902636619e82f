/*
 * Binds a link-preview card for one OpenGraphModel into a RecyclerView row. Clicking the card
 * plays the URL as a video when the model reports YouTube, and opens it as an article otherwise.
 * The cover image is loaded with Glide, and the body and source lines are hidden when their text
 * is empty. The row's stable id is derived from the URL's hash.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elnovik.R;
import com.elnovik.features.soapbox.OpenGraphModel;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;

public class OpenGraphListModel extends RecyclerViewModel<OpenGraphModel, OpenGraphListModel.ViewHolder> {

    public OpenGraphListModel(Context context, OpenGraphModel model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding is skipped entirely when the layout has no og_card view or there is no model, so
        // the row keeps whatever it showed before.
        if (holder.ogCard != null && model != null) {
            // The lambda reads the model field when the click happens, not when the listener is
            // created.
            holder.ogCard.setOnClickListener(view -> {
                if (model.isYouTube()) {
                    CommonUtilities.playVideo(context, model.url);
                } else {
                    CommonUtilities.readArticle(context, model.url);
                }
            });
            holder.ogCard.setVisibility(View.VISIBLE);
            // DiskCacheStrategy.SOURCE caches the downloaded original rather than the resized
            // result, and centerCrop fills the cover view.
            Glide.with(context).load(model.getImageUrl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.ogCover);
            // Visibility is set in both branches because a recycled holder may still show the
            // previous row's body.
            if (!TextUtils.isEmpty(model.description)) {
                holder.ogBody.setText(UIUtils.trimToReadMore(model.description, context));
                holder.ogBody.setVisibility(View.VISIBLE);
            } else {
                holder.ogBody.setVisibility(View.GONE);
            }
            holder.ogTitle.setText(model.title);
            // The source line is shown only when the model has a site name.
            if (!TextUtils.isEmpty(model.siteName)) {
                holder.ogSource.setText(model.siteName);
                holder.ogSource.setVisibility(View.VISIBLE);
            } else {
                holder.ogSource.setVisibility(View.GONE);
            }
        }
    }

    public int getItemType() {
        return Constants.ViewTypes.OPEN_GRAPH;
    }

    /**
     * Rows with the same URL get the same id; the 32-bit String hash is widened to long, so
     * different URLs can also collide.
     */
    public long getItemId() {
        return model.url.hashCode();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView ogCard;
        public ViewGroup ogContainer;
        public TextView ogTitle;
        public TextView ogBody;
        public ImageView ogCover;
        public TextView ogSource;

        /**
         * Any id missing from the layout leaves its field null; binding null-checks ogCard alone,
         * so the other views must exist whenever og_card does.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            ogCard = itemView.findViewById(R.id.og_card);
            ogContainer = itemView.findViewById(R.id.og_container);
            ogTitle = itemView.findViewById(R.id.og_title);
            ogBody = itemView.findViewById(R.id.og_body);
            ogSource = itemView.findViewById(R.id.og_source);
            ogCover = itemView.findViewById(R.id.og_cover);
        }
    }
}
