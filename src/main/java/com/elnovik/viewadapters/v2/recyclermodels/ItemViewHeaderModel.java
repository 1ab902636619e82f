/*
 * Binds the header cell of an article detail list from a RelatedItems model, whose clusters field
 * drives source filtering and the options bar counts. A full bind first removes blocked sources
 * from the cluster and selects the model's item. It then sizes and fills the title and metadata,
 * loads the cover image and wires every option view to the shared ArticleOptionsListener. A
 * payload bind only refreshes the read-later icon. The cover is dropped by hideImage in two cases:
 * up front for photo types 1 and 2, or after loading when too little of the image's height would
 * show; in landscape this also moves the title view into frag_container.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.font.TextViewPlus;
import com.elnovik.model.Clusters;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NumberOfVideosInCluster;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.ArticleOptionsListener;

import java.util.HashSet;
import java.util.List;

/**
 * Row model for one RelatedItems item; its view type is ITEMVIEW_HEADER and its holder caches the
 * views it writes to.
 */
public class ItemViewHeaderModel extends RecyclerViewModel<RelatedItems, ItemViewHeaderModel.ViewHolder>

{
    /**
     * Passed into the metadata text. When false, the options bar hides and disables the two count
     * texts.
     */
    private boolean isShowingCluster = false;

    /**
     * Receives clicks from the more-sources and videos groups and from the webview, read-later and
     * share icons.
     */
    private final ArticleOptionsListener optionsListener;

    private ImageLoader imageLoader;

    public ItemViewHeaderModel(Context context, ImageLoader imageLoader, RelatedItems model, ArticleOptionsListener listener, boolean isShowingCluster) {
        super(context, model);
        this.isShowingCluster = isShowingCluster;
        this.imageLoader = imageLoader;
        this.optionsListener = listener;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position, List<Object> payloads) {
        super.onBindViewHolder(vh, position, payloads);

        // Only a first payload equal to "EVENT_READ_ITEM_CHANGED" is handled here. The instanceof
        // test guards the casts below; any other payload is left to the super call.
        if (payloads != null && payloads.size() > 0 && (vh instanceof ViewHolder)) {
            if ("EVENT_READ_ITEM_CHANGED".equals(payloads.get(0))) {
                if (model.isReadLater())
                    ((ViewHolder) vh).readLaterIcon.setImageResource(R.drawable.icon_read_later_normal);
                else
                    ((ViewHolder) vh).readLaterIcon.setImageResource(R.drawable.icon_read_later_disabled);
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, int position) {
        // Without clusters there is nothing to filter, count or show. The bind stops and the
        // holder keeps whatever an earlier bind put in it.
        if (model == null || model.clusters == null) {
            LogUtils.LOGD("Cluster/item is null!");
            return;
        }
        Clusters cluster = model.clusters;

        updateTextSize(vh);

        SourceDBAdapter sourceDBAdapter = SourceDBAdapter.getInstance(context);
        // Blocked source names are read from the database on every bind and copied into a HashSet
        // for lookups. They are filtered out of the cluster before setItemToShow is called with
        // the model's item id.
        HashSet<String> blockedSources = new HashSet<>(sourceDBAdapter.getAllSourcesNames());
        cluster.filterBlockedSources(blockedSources);
        cluster.setItemToShow(model.getItemID());

        // Pass in the colors so that when in landscape mode, the light gray color becomes white
        final int headerTextColorActive = (UIUtils.isLandscape(context)) ? Color.WHITE : ContextCompat.getColor(context,R.color.metadata_text_color);
        // Active and inactive colours are computed the same way: white in landscape,
        // metadata_text_color otherwise.
        final int headerTextColorInactive = (UIUtils.isLandscape(context)) ? Color.WHITE : ContextCompat.getColor(context,R.color.metadata_text_color);

        vh.metadata.setText(CommonUtilities.getMetadataText(context, isShowingCluster, model, headerTextColorActive, headerTextColorInactive, 0));

        Photo highresPhoto = model.getPhoto();
        int imgType = highresPhoto.getType();
        // The cover's layout params are sized from the photo type before any image arrives.
        ImageViewAspectRatioUtil.updateLayoutParams(imgType, vh.cover);

        // Types 1 and 2 hide the image at once, but the load below still runs for them.
        if (imgType == 1 || imgType == 2) {
            hideImage(vh);
        }

        imageLoader.loadImage(model.getPhoto(), vh.cover, true, new RequestListener<Photo, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, Photo photo, Target<GlideDrawable> glideDrawableTarget, boolean b) {
                // Returning false leaves failure handling to the loader's default behaviour.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable glideDrawable, Photo photo, Target<GlideDrawable> target, boolean b, boolean b1) {
                // When we are in listview mode, if the photo is not the right width then the image will scale it to fill
                // but it gets clipped vertically at either the top or the bottom. we don't know if it's top or bottom.
                // This code will then check the aspect ratio and make sure its the same using photo parameters instead
                // of drawable parameters since the drawables become fill width even before fill height

                // convert to float to make sure we don't lose a /
                float scaledBoxWidth = photo.getWidth();
                // Worked example. Photo 1000x500, drawable 1000x200: the width ratio is 1.0 and
                // the height ratio 0.4, so the max is 1.0 and realRatio becomes 500. sizeratio is
                // then 200/500 = 0.4, and the image is shown. A 1000x100 drawable gives 100/500 =
                // 0.2, and the image is hidden.
                float scaledBoxHeight = photo.getHeight();
                // first get the size of the box it should've got
                float widthScaleRatio = (float)glideDrawable.getIntrinsicWidth() / scaledBoxWidth;
                float heightRatio = (float)glideDrawable.getIntrinsicHeight() / scaledBoxHeight;
                // The larger ratio is used, so a drawable scaled up in either direction is
                // compared against the photo height scaled by the same factor.
                float realRatio = Math.max(widthScaleRatio, heightRatio);
                realRatio = scaledBoxHeight * realRatio;
                float sizeratio = glideDrawable.getIntrinsicHeight() / realRatio;
                // At one third or less of the expected height the image is dropped and the layout
                // is rearranged instead of showing a thin strip.
                if (sizeratio <= 0.33) {
                    hideImage(vh);
                } else
                {
                    // The drawable is handed to the target by hand, with no animation, because
                    // returning true below stops the loader from doing it.
                    target.onResourceReady(glideDrawable, null);
                }
                // True marks the result as handled, so when the image is hidden the target never
                // receives the drawable.
                return true;
            }
        });

        String title = CommonUtilities.safeMark(model.getTitle());
        vh.title.setText(title);

        // This must match the icon choice in the payload bind above; both map isReadLater to the
        // normal or the disabled drawable.
        if (model.isReadLater())
            vh.readLaterIcon.setImageResource(R.drawable.icon_read_later_normal);
        else
            vh.readLaterIcon.setImageResource(R.drawable.icon_read_later_disabled);
        initOptionsBar(model.clusters, vh.root);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        // Identity is the item id alone.
        if (!isSameModelClass(other)) return false;

        RelatedItems otherModel = (RelatedItems) other.getModel();
        return otherModel.itemID == model.itemID;
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelClass(other)) return false;

        RelatedItems otherModel = (RelatedItems) other.getModel();
        // Content uses the same id test, so two models with the same id always count as the same
        // content, even if other fields differ.
        return otherModel.itemID == model.itemID;
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_HEADER;
    }

    private void updateTextSize(ViewHolder vh) {
        // The stored offset is in sp and defaults to 0. The base dimension is converted from
        // pixels to sp before the offset is added: for example, a 20sp base with offset 2 gives
        // 22sp.
        int fontSizeOffset = SharedPreference.readInteger("font_size_item", 0);
        float fontSizePixels = context.getResources().getDimensionPixelSize(R.dimen.text_size_big);
        float fontSizeSp = CommonUtilities.pixelsToSp(context, fontSizePixels) + fontSizeOffset;
        vh.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
    }


    private void initOptionsBar(final Clusters clusters, View root) {
        int morePeopleCount = clusters.getMaxItemsCount();
        // The video count is taken from the cluster's related items.
        int videosCount = NumberOfVideosInCluster.getNumbersOfVideos(clusters.getRelatedItems());

        TextView moreSourcesTextView = root.findViewById(R.id.option_more_sources_text);
        TextView videosTextView = root.findViewById(R.id.option_videos_text);
        final ImageView moreSourcesImageView = root.findViewById(R.id.option_more_sources_icon);
        final ImageView videosImageView = root.findViewById(R.id.option_videos_icon);
        final ViewGroup moreSourcesView = root.findViewById(R.id.option_more_sources);
        final ViewGroup videosView = root.findViewById(R.id.option_videos);

        // Share, webview and read later icons
        final ImageView mShareImg = root.findViewById(R.id.imageViewShareIcon);
        final ImageView mWebviewImage = root.findViewById(R.id.imageViewWebviewIcon);
        final ImageView mReadLaterImage = root.findViewById(R.id.imageViewReadLaterIcon);

        // With one source or none the group is disabled and its count blanked. No listener is
        // attached in this branch.
        if (morePeopleCount <= 1) {
            moreSourcesView.setEnabled(false);
            moreSourcesImageView.setEnabled(false);
            moreSourcesTextView.setText("");
        } else {
            moreSourcesImageView.setEnabled(true);
            moreSourcesView.setEnabled(true);
            moreSourcesTextView.setText(String.valueOf(morePeopleCount));
            moreSourcesView.setOnClickListener(optionsListener);
        }

        // Listeners for Webview, Read Later, and Share

        mWebviewImage.setOnClickListener(optionsListener);
        mReadLaterImage.setOnClickListener(optionsListener);
        mShareImg.setOnClickListener(optionsListener);

        // Videos follow the same rule as sources, but the threshold is any video at all rather
        // than more than one.
        if (videosCount > 0) {
            videosView.setEnabled(true);
            videosImageView.setEnabled(true);
            videosTextView.setText(String.valueOf(videosCount));
            videosView.setOnClickListener(optionsListener);
        } else {
            videosImageView.setEnabled(false);
            videosView.setEnabled(false);
            videosTextView.setText("");
        }

        // Outside cluster view the count texts are hidden and disabled, while the icons keep the
        // enabled state set above.
        if (!isShowingCluster) {
            moreSourcesTextView.setVisibility(View.GONE);
            videosTextView.setVisibility(View.GONE);
            moreSourcesTextView.setEnabled(false);
            videosTextView.setEnabled(false);
        }

        // We only want to tint icons. Not text.
        tintOptions(mWebviewImage,mShareImg,videosImageView,moreSourcesImageView);
    }


    /**
     * Applies the selector_article_option colour state list to each view, so enabled and disabled
     * icons are tinted differently.
     */
    void tintOptions(View... views) {
        for (View v : views) {
            UIUtils.tintViewWithColorStateList(v, R.color.selector_article_option);
        }
    }

    /**
     * Hides the image from the cell and, in landscape, pulls the title into the cell.
     */
    private void hideImage(ViewHolder vh) {
        // The options row is pushed down by the toolbar height in both orientations. The cast
        // requires this model's context to be an Activity.
        final LinearLayout optionsView = vh.root.findViewById(R.id.options);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) optionsView.getLayoutParams();
        params.topMargin = UIUtils.getToolbarHeight(((Activity) context));

        if (UIUtils.isLandscape(context)) {
            // Image was already hidden, don't repeat.
            if (vh.cover.getHeight() == 0) {
                return;
            }
            // The title's parent container is the view that gets moved, so the title keeps its own
            // styling inside it.
            ViewGroup titleView = (ViewGroup) vh.title.getParent();

            titleView.setBackgroundColor(Color.TRANSPARENT);
            titleView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            titleView.setPadding(0, CommonUtilities.getSizeInDp(context, 16), 0, 0);

            vh.title.setTextColor(Color.BLACK);

            ViewGroup oldParent = (ViewGroup) titleView.getParent();
            // A View can have only one parent, so it must be removed before addView; otherwise
            // addView throws IllegalStateException.
            oldParent.removeView(titleView);

            LinearLayout newParent = vh.root.findViewById(R.id.frag_container);
            // Inserting at the index after optionsView places the title directly below the options
            // row.
            newParent.addView(titleView, newParent.indexOfChild(optionsView) + 1);

            // Re-sizing the cover as type 1 and setting it to GONE removes its space from the
            // layout.
            ImageViewAspectRatioUtil.updateLayoutParams(1, vh.cover);
            vh.cover.invalidate();
            vh.cover.setVisibility(View.GONE);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup root;
        private ImageView cover;
        private TextView title;
        private TextView metadata;
        private ImageView readLaterIcon;

        public ViewHolder(View root) {
            super(root);

            this.root = (ViewGroup) root;

            cover = root.findViewById(R.id.cover);
            // The cast requires the title view in the layout to be a TextViewPlus.
            title = (TextViewPlus) root.findViewById(R.id.textViewArticleTitle);
            metadata = root.findViewById(R.id.metadata);
            readLaterIcon = root.findViewById(R.id.imageViewReadLaterIcon);
        }
    }
}
