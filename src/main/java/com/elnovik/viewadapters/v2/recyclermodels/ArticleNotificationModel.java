/*
 * Notification list row for a related article: binding fills the title, a metadata line and an
 * optional photo, and a tap opens the article in ItemViewActivity. The view holder looks its views
 * up once, and getItemType reports 3 for this row kind.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

public class ArticleNotificationModel extends NotificationRecyclerViewModel<RelatedItems, ArticleNotificationModel.ArticleViewHolder> {

	/**
	 * One loader per model, created from the constructor's context.
	 */
	ImageLoader imageLoader;

	public ArticleNotificationModel(Context context, RelatedItems item) {
		super(context, item);
		this.imageLoader = new ImageLoader(context);

	}

	@Override
	public void onBindViewHolder(ArticleViewHolder viewHolder, int position) {
		// Resources are resolved through the holder's own context rather than the one given to the
		// constructor.
		Context context = viewHolder.container.getContext();
		viewHolder.text.setText(model.getTitle());

		viewHolder.metadata.setText(CommonUtilities.getMetadataText(context,
			true, model,
			ContextCompat.getColor(context, R.color.default_text_color_lighter),
			ContextCompat.getColor(context, R.color.default_text_color_lighter), 1));

		if (model.getPhoto().hasImage()) {
			imageLoader.loadImage(model.getPhoto()).into(viewHolder.image);

			viewHolder.image.setVisibility(View.VISIBLE);

		} else {
			// GONE collapses the space, and setting visibility on every bind keeps a recycled
			// holder from showing a previous row's image.
			viewHolder.image.setVisibility(View.GONE);
		}

		viewHolder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), ItemViewActivity.class);
				// The viewer receives a one-element id array with index 0, so it opens on this
				// article alone; the same id is also passed as the related item id.
				intent.putExtra("bundle_key_id", new long[]{model.getItemID()});
				intent.putExtra("bundle_index", 0);
				intent.putExtra("bundle_rel_item_id", model.getItemID());
				intent.putExtra("bundle_showing_cluster", true);

				v.getContext().startActivity(intent);
			}
		});
	}

	@Override
	public int getItemType() {
		return 3;
	}

	public static class ArticleViewHolder extends RecyclerView.ViewHolder {

		public ViewGroup container;
		public ImageView image;
		public TextView text, metadata;

		/**
		 * A field is null if the inflated layout lacks its id; binding uses all four without
		 * checks.
		 */
		public ArticleViewHolder(View itemView) {
			super(itemView);

			container = itemView.findViewById(R.id.container);
			image = itemView.findViewById(R.id.image);
			text = itemView.findViewById(R.id.text_title);
			metadata = itemView.findViewById(R.id.text_metadata);
		}
	}
}
