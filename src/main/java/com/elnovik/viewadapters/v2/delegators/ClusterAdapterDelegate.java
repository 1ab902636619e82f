/*
 * Turns Clusters items into RecyclerView rows, one row per cluster, each showing the cluster's
 * currently shown RelatedItems entry. getViewType picks one of four layouts from two things: the
 * list mode that UIUtils reports, and whether that entry's photo has an image. onCreateViewHolder
 * inflates that layout and wraps it in BaseClusterViewHolder, and onBindViewHolder fills in the
 * text, option icons, cover image, tags, read state and comments. The constructor's mode selects
 * the binding: 2 hands off to a reduced search binding, 1 is source mode, and any other value gets
 * the default binding. The font increment is read once at construction and cached until
 * updateFontSize reads it again.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.fragments.SelectTagFragment;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestComment;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.viewadapters.v2.AdapterDelegate;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.views.TagView;

import java.util.Arrays;
import java.util.List;

public class ClusterAdapterDelegate implements AdapterDelegate<Object> {
    /**
     * View type ids returned by getViewType and mapped to layouts in onCreateViewHolder; the two
     * COLLAPSED ones are used whenever the list mode is not 0.
     */
    public static final int VIEW_TYPE_CLUSTER = 1;
    public static final int VIEW_TYPE_CLUSTER_NO_IMG = 2;
    public static final int VIEW_TYPE_CLUSTER_COLLAPSED = 3;
    public static final int VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG = 4;

    private final Context context;
    private final LayoutInflater infalter;
    private final ImageLoader imgLoader;
    private final Resources res;
    private final ViewPreloadSizeProvider preLoadSizeProvider;
    private final TagsManager tagsManager;
    private final CommentsManager commentsMgr;
    /**
     * Holds all four view type constants; getSupportedViewTypes returns this same fixed-size list
     * every time.
     */
    private final List<Integer> viewTypes;

    /**
     * Both listeners are read at bind time, so replacing readLaterListener through
     * setOnReadLaterChangedListener only affects rows bound after the change.
     */
    private SummaryViewAdapter.SummaryClickListener summaryClickListener;
    private ArticleOptionsListener.OnReadLaterChangedListener readLaterListener;
    /**
     * Passed as the share tag to every ArticleOptionsListener built in onBindViewHolder.
     */
    private String SHARED_FROM = "Summary";
    /**
     * Added in sp to the base title and description sizes in setTextsSize; in list mode 1 a value
     * of 1 or more also hides the description.
     */
    private int fontIncrement;

    /**
     * 1 selects source mode, 2 selects bindForSearch, and any other value, including the default
     * 0, gets the normal binding.
     */
    private int mode;


    public ClusterAdapterDelegate(Context context,
                                  SummaryViewAdapter.SummaryClickListener listener,
                                  ArticleOptionsListener.OnReadLaterChangedListener readLaterListener,
                                  ViewPreloadSizeProvider preLoadSizeProvider) {
        // Uses mode 0, which is neither source mode nor search mode.
        this(context, listener, readLaterListener, preLoadSizeProvider, 0);
    }


    public ClusterAdapterDelegate(Context context,
                                  SummaryViewAdapter.SummaryClickListener listener,
                                  ArticleOptionsListener.OnReadLaterChangedListener readLaterListener,
                                  ViewPreloadSizeProvider preLoadSizeProvider, int mode) {
        this.context = context;
        this.infalter = LayoutInflater.from(context);
        this.imgLoader = new ImageLoader(context);
        this.preLoadSizeProvider = preLoadSizeProvider;
        this.viewTypes = Arrays.asList(VIEW_TYPE_CLUSTER,
                VIEW_TYPE_CLUSTER_COLLAPSED,
                VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG,
                VIEW_TYPE_CLUSTER_NO_IMG);
        this.tagsManager = TagsManager.getInstance(context);
        this.commentsMgr = CommentsManager.getInstance(context);

        this.summaryClickListener = listener;
        this.readLaterListener = readLaterListener;
        this.res = context.getResources();
        // Must run after context is assigned, because getFontIncrement queries UIUtils with it.
        this.fontIncrement = getFontIncrement();
        this.mode = mode;
    }


    @Override
    public boolean isForViewType(Object item, int position) {
        // Checks only the item's type; getViewType then casts the item to Clusters and picks one
        // of the four types.
        return item instanceof Clusters;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        BaseClusterViewHolder holder;
        // Starts with the full image layout so that any viewType outside the four cases also
        // inflates list_item_image2.
        int layoutId = R.layout.list_item_image2;
        switch (viewType) {
            case VIEW_TYPE_CLUSTER:
                layoutId = R.layout.list_item_image2;
                break;
            case VIEW_TYPE_CLUSTER_NO_IMG:
                layoutId = R.layout.list_item_no_image2;
                break;
            case VIEW_TYPE_CLUSTER_COLLAPSED:
                layoutId = R.layout.list_item_collapsed;
                break;
            case VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG:
                layoutId = R.layout.list_item_no_image_collapsed;
                break;
        }

        view = infalter.inflate(layoutId, parent, false);

        holder = new BaseClusterViewHolder(view);

        // Only the full-size image layout gets its cover's layout params changed through
        // ImageViewAspectRatioUtil; the collapsed image layout keeps its inflated params.
        if (viewType == VIEW_TYPE_CLUSTER) {
            ImageViewAspectRatioUtil.updateLayoutParams(3, holder.cover);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(Object item, int position, RecyclerView.ViewHolder holder) {
        // This local mode is the list mode (0 means the full layouts, as in getViewType), unlike
        // the field this.mode set at construction; this.mode decides source or search binding,
        // while the local value decides layout-dependent choices below.
        final int mode = UIUtils.getListMode(context);
        getViewType(item, position);
        final boolean isSourceMode = this.mode == 1;

        final Clusters cluster = (Clusters) item;
        final RelatedItems relatedItems = cluster.getShowedItem();

        // Sets the item's back-reference to its cluster when it is missing, so the item carries it
        // into listeners and helpers; an existing reference is left alone.
        if (relatedItems.clusters == null) {
            relatedItems.clusters = cluster;
        }

        final BaseClusterViewHolder viewHolder = (BaseClusterViewHolder) holder;

        // Search binding returns early, so none of the option, image, tag, read-indicator or
        // comment setup below runs for mode 2.
        if (this.mode == 2) {
            bindForSearch(viewHolder, cluster, relatedItems);
            return;
        }

        viewHolder.description.setText(relatedItems.getPreviewText());

        viewHolder.title.setText(CommonUtilities.safeMark(relatedItems.title));

        // Both colours start as metadata_text_color and switch together to the collapsed colour
        // when UIUtils reports collapse mode.
        int authorColor = ContextCompat.getColor(context, R.color.metadata_text_color);
        int dotColor = ContextCompat.getColor(context, R.color.metadata_text_color);

        if (UIUtils.isCollapseMode(context)) {
            authorColor = ContextCompat.getColor(context, R.color.article_metadata_collapsed);
            dotColor = ContextCompat.getColor(context, R.color.article_metadata_collapsed);
        }

        viewHolder.metadata.setText(
                CommonUtilities.getMetadataText(context, isSourceMode, relatedItems, authorColor, dotColor, mode));

        // TextUtils.isEmpty treats null as empty, so a missing preview hides the description and
        // clears it; a recycled holder then keeps no text from an earlier row.
        if (!TextUtils.isEmpty(relatedItems.getPreviewText())) {
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.description.setText(CommonUtilities.safeMark(relatedItems.getPreviewText()));
        } else {
            viewHolder.description.setVisibility(View.GONE);
            viewHolder.description.setText("");
        }

        // One listener instance serves the sources container, the read-later icon and the share
        // icon, and it is rebuilt on every bind so it carries this row's cluster and item.
        ArticleOptionsListener optionsListener = new ArticleOptionsListener.Builder()
                .from(context)
                .cluster(cluster)
                .item(relatedItems)
                .shareTag(SHARED_FROM)
                .readLaterListener(readLaterListener)
                .build();

        setTextsSize(viewHolder);

        // For example, a cluster with 3 items outside source mode shows "3" and opens the options
        // on click; with 1 item, or in source mode, the three views are disabled and the count is
        // blank.
        final int clusterItemsCount = cluster.getMaxItemsCount();

        if (clusterItemsCount > 1 && !isSourceMode) {
            viewHolder.sourcesCount.setEnabled(true);
            viewHolder.sourceImage.setEnabled(true);
            viewHolder.sourcesContainer.setEnabled(true);

            viewHolder.sourcesCount.setText(String.valueOf(clusterItemsCount));
            viewHolder.sourcesContainer.setOnClickListener(optionsListener);
        } else {
            viewHolder.sourcesCount.setEnabled(false);
            viewHolder.sourceImage.setEnabled(false);
            viewHolder.sourcesContainer.setEnabled(false);
            viewHolder.sourcesCount.setText("");
        }

        // Tints both icons with the selector_article_option colour state list, so the enabled
        // state set just above can change their colour.
        tintOptions(viewHolder.shareIcon, viewHolder.sourceImage);

        viewHolder.readLaterIcon.setOnClickListener(optionsListener);

        // The icon reflects the item's read-later state at the time of binding.
        if (relatedItems.isReadLater()) {
            viewHolder.readLaterIcon.setImageResource(
                    R.drawable.icon_read_later_normal);
        } else {
            viewHolder.readLaterIcon.setImageResource(R.drawable.icon_read_later_disabled);
        }

        viewHolder.shareIcon.setOnClickListener(optionsListener);

        final Photo photo = relatedItems.getPhoto();
        // Loads the cover only when the photo has an image; getViewType makes the same check to
        // choose a no-image layout.
        if (photo.hasImage()) {
            imgLoader.loadImage(relatedItems.getPhoto()).into(viewHolder.cover);

            // Gives Glide's preload size provider the cover view; the provider is optional and may
            // be null.
            if (preLoadSizeProvider != null) {
                preLoadSizeProvider.setView(viewHolder.cover);
            }

            // findViewById returns null when the inflated layout has no such view, so layouts
            // without a play icon skip this.
            if (viewHolder.playIcon != null) {
                // type 4 marks a video photo
                if (photo.getType() == 4) {
                    viewHolder.playIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.playIcon.setVisibility(View.GONE);
                }
            }
        }

        // Each bind replaces the click listeners with new ones that capture this row's item and
        // cluster, so a recycled holder never reports its previous row.
        viewHolder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (summaryClickListener != null) {
                    summaryClickListener.onRelatedItemClicked(relatedItems, cluster);
                }
            }
        });

        viewHolder.parent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (summaryClickListener != null) {
                    summaryClickListener.onRelatedItemLongClickListener(relatedItems, cluster);
                }
                // Returning true consumes the long press even when no listener is set.
                return true;
            }
        });

        // When tags cannot be shown, both tag views are hidden so a recycled row shows no stale
        // tag.
        if (TagsManager.canShowTags()) {
            bindTags(viewHolder, cluster, relatedItems);
        } else {
            hideTag(viewHolder);
        }

        // Source mode reads the item's own isSourceRead flag, while other modes use the
        // cluster-wide isClusterRead flag; both indicator layers are toggled together.
        final boolean isRead = isSourceMode ? relatedItems.isSourceRead : cluster.isClusterRead;
        if (isRead) {
            viewHolder.readIndicatorBackLayer.setVisibility(View.VISIBLE);
            viewHolder.readIndicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.readIndicatorBackLayer.setVisibility(View.GONE);
            viewHolder.readIndicator.setVisibility(View.GONE);
        }

        // In list mode 1 this overrides the visibility set earlier: an increment of 1 or more
        // hides the description even with preview text, and 0 shows it even when empty. Other list
        // modes only show it again when there is text.
        if (mode == 1) {
            if (fontIncrement >= 1) {
                viewHolder.description.setVisibility(View.GONE);
            } else {
                viewHolder.description.setVisibility(View.VISIBLE);
            }
        } else {
            if (!TextUtils.isEmpty(relatedItems.getPreviewText())) {
                viewHolder.description.setVisibility(View.VISIBLE);
            }
        }

        // Comments appear only when CommentsManager is enabled and not in source mode; otherwise
        // all comment views are hidden.
        if (CommentsManager.isEnabled() && !isSourceMode) {
            final LatestComment latestComment = commentsMgr.getLatestComment(cluster.clusterID);
            if (shouldHideCommentCount(latestComment)) {
                hideCommentsCount(viewHolder);
            } else {
                // List mode 0 shows the full latest-comment preview: the divider, container, count
                // text, nickname, body and avatar. The click handler reuses the last comment,
                // which shouldHideCommentCount has already checked is non-null in this list mode.
                // Other list modes show only a tinted count badge.
                if (mode == 0) {
                    viewHolder.commentsDivider.setVisibility(View.VISIBLE);
                    viewHolder.latestComment.setVisibility(View.VISIBLE);
                    viewHolder.commentsCount.setVisibility(View.VISIBLE);
                    viewHolder.latestComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (summaryClickListener != null) {
                                summaryClickListener.onLatestCommentClick(relatedItems,
                                        latestComment.getLastComment().getId());
                            }

                        }
                    });
                    viewHolder.commentsCount.setText(CommonUtilities.getCommentsCountText(context,
                            latestComment));
                    viewHolder.nickname.setText(
                            latestComment.getLastComment().getDisplayName());
                    viewHolder.commentBody.setText(latestComment.getLastComment().getBody());
                    imgLoader.loadAvatar(viewHolder.avatar, latestComment.getLastComment());
                } else {
                    // For example, a cluster whose latest comment data reports 12 comments shows a
                    // badge of "12".
                    int clusterComments = latestComment.getMaxCommentsInCluster();
                    viewHolder.commentsCount.setText(String.valueOf(clusterComments));
                    int color = ContextCompat.getColor(context, R.color.comment_count_background);
                    UIUtils.tintNinePatch(viewHolder.commentsCount, color);
                    viewHolder.commentsCount.setVisibility(View.VISIBLE);
                }
            }
        } else {
            hideCommentsCount(viewHolder);
        }

    }

    /**
     * Hides both the tag display and the select-tag prompt.
     */
    private void hideTag(BaseClusterViewHolder viewHolder) {
        viewHolder.tagView.setVisibility(View.GONE);
        viewHolder.selectTag.setVisibility(View.GONE);
    }

    /**
     * Gives the tag view and the select prompt the same click handler. It then shows the
     * most-voted tag across every item in the cluster, or the prompt when there is no such tag.
     */
    private void bindTags(BaseClusterViewHolder viewHolder, final Clusters cluster,
                          final RelatedItems relatedItem) {
        View.OnClickListener onSetTagListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is added under its class's canonical name as its tag.
                String tag = SelectTagFragment.class.getCanonicalName();
                final int[] anchorPosition = new int[2];
                // The tapped view's on-screen x and y go to the fragment as its anchor.
                v.getLocationOnScreen(anchorPosition);

                // Item ids are fetched again at click time, so the fragment gets the cluster's
                // contents as of the tap.
                final List<Long> items = DataManager.getInstance().getAllItemIds(cluster);

                // The context must be an AppCompatActivity or the cast throws ClassCastException
                // on tap. The fragment goes into window_container and onto the back stack, and
                // commitAllowingStateLoss avoids the exception that a plain commit throws after
                // the activity has saved its state.
                final SelectTagFragment fragment =
                        SelectTagFragment.newInstance(
                                anchorPosition,
                                tagsManager.getItemsTags(relatedItem.itemID, items),
                                items, cluster.getFirstTopic());

                ((AppCompatActivity) context).getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.window_container, fragment, tag)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        };
        viewHolder.tagView.setOnClickListener(onSetTagListener);
        viewHolder.selectTag.setOnClickListener(onSetTagListener);

        // Gathers the tags of every item in the cluster, then picks the most voted one relative to
        // this item's id.
        final List<Long> itemsInCluster = DataManager.getInstance().getAllItemIds(cluster);
        final List<Tag> allClusterTags = tagsManager.getAllItemTags(itemsInCluster);
        final Tag maxVotedTag = tagsManager.getMostVotedTag(allClusterTags, relatedItem.itemID);

        // When a tag is found, TagView is initialised with it and with whether the user has voted
        // on it within the cluster; otherwise the select-tag prompt is shown instead.
        if (maxVotedTag != null) {
            viewHolder.tagView.setVisibility(View.VISIBLE);
            viewHolder.selectTag.setVisibility(View.GONE);
            final boolean userVoted = tagsManager.isTagVoted(maxVotedTag,
                    relatedItem.itemID, itemsInCluster);
            viewHolder.tagView.initForArticle(relatedItem.itemID, userVoted,
                    maxVotedTag);
        } else {
            viewHolder.tagView.setVisibility(View.GONE);
            viewHolder.selectTag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the same selector colour state list to each view given, in order; with no arguments
     * nothing happens.
     */
    void tintOptions(View ... viewsToTint) {
        for (View v : viewsToTint) {
            UIUtils.tintViewWithColorStateList(v, R.color.selector_article_option);
        }
    }


    /**
     * Reduced binding: it shows the preview, the associated source as metadata and the title, and
     * hides the options, read indicators, tags and comments. Only a click listener is set here.
     */
    private void bindForSearch(BaseClusterViewHolder viewHolder,
                               final Clusters cluster,
                               final RelatedItems relatedItem) {
        // Title and preview are set as they are, without the CommonUtilities.safeMark used by the
        // default binding.
        viewHolder.description.setText(relatedItem.getPreviewText());

        viewHolder.metadata.setText(relatedItem.associatedSource);
        viewHolder.title.setText(relatedItem.title);
        viewHolder.articleOptions.setVisibility(View.GONE);
        viewHolder.readIndicator.setVisibility(View.GONE);
        viewHolder.readIndicatorBackLayer.setVisibility(View.GONE);

        hideTag(viewHolder);
        hideCommentsCount(viewHolder);

        viewHolder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (summaryClickListener != null) {
                    summaryClickListener.onRelatedItemClicked(relatedItem, cluster);
                }
            }
        });

    }


    /**
     * In list mode 0 it also hides the latest-comment container and divider; in other list modes
     * it touches only the count view.
     */
    private void hideCommentsCount(BaseClusterViewHolder viewHolder) {
        if (UIUtils.getListMode(context) == 0) {
            viewHolder.latestComment.setVisibility(View.GONE);
            viewHolder.commentsDivider.setVisibility(View.GONE);
        }
        viewHolder.commentsCount.setVisibility(View.GONE);
    }

    @Override
    public int getViewType(Object item, int position) {
        // The item must be a Clusters, as isForViewType checks, or the cast throws.
        final Clusters cluster = (Clusters) item;
        final RelatedItems relatedItems = cluster.getShowedItem();
        final int listMode = UIUtils.getListMode(context);
        final boolean hasImage = relatedItems.getPhoto().hasImage();

        // For example, list mode 0 with an image gives VIEW_TYPE_CLUSTER (1), and list mode 1
        // without an image gives VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG (4).
        if (listMode == 0) {
            return hasImage ? VIEW_TYPE_CLUSTER : VIEW_TYPE_CLUSTER_NO_IMG;
        } else {
            return hasImage ? VIEW_TYPE_CLUSTER_COLLAPSED : VIEW_TYPE_CLUSTER_COLLAPSED_NO_IMG;
        }
    }

    @Override
    public List<Integer> getSupportedViewTypes() {
        return viewTypes;
    }


    /**
     * Hides when there is no comment data or the cluster count is zero or negative; beyond that,
     * list mode 0 applies more checks.
     */
    private boolean shouldHideCommentCount(LatestComment comment) {
        if (comment == null) {
            return true;
        }

        if (comment.getMaxCommentsInCluster() <= 0) {
            return true;
        }

        // List mode 0 shows the full comment, so a last comment must exist and its author must not
        // be blocked; other list modes show only the count, so passing the count check is enough.
        if (UIUtils.getListMode(context) == 0) {
            if (comment.getLastComment() == null) {
                return true;
            }
            final String authorID = comment.getLastComment().getAuthorNetworkID();
            return CommentsManager.getInstance(context).isCommentingUserBlocked(authorID);
        } else {
            return false;
        }
    }

    /**
     * Sets the sizes of the title and description text views from their base dimensions
     * plus the user's font increment.
     */
    protected void setTextsSize(BaseClusterViewHolder viewHolder) {
        // Converts each pixel dimension back to sp and adds the increment, then sets the size in
        // sp. For example, if text_size_small converts to 12 sp and the increment is 2, the
        // description becomes 14 sp.
        float baseSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_small);
        float inSpSize = CommonUtilities.pixelsToSp(context, baseSize) + fontIncrement;
        viewHolder.description.setTextSize(TypedValue.COMPLEX_UNIT_SP, inSpSize);

        float fullSizePx;
        // The title starts from text_size_medium in collapse mode and from text_size_big
        // otherwise, plus the same increment.
        if (UIUtils.isCollapseMode(context)) {
            fullSizePx = context.getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        } else {
            fullSizePx = context.getResources().getDimensionPixelSize(R.dimen.text_size_big);
        }

        inSpSize = CommonUtilities.pixelsToSp(context, fullSizePx) + fontIncrement;
        viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, inSpSize);
    }

    /**
     * Collapse mode and the other mode keep separate preference keys, and 0 is passed as the
     * default for each.
     */
    public int getFontIncrement() {
        if (UIUtils.isCollapseMode(context)) {
            return SharedPreference.readInteger("font_size_collapsed", 0);
        } else {
            return SharedPreference.readInteger("font_size", 0);
        }
    }

    /**
     * Affects only rows bound after this call, because each bind builds its options listener from
     * the current value.
     */
    public void setOnReadLaterChangedListener(
            ArticleOptionsListener.OnReadLaterChangedListener listener) {
        readLaterListener = listener;

    }

    /**
     * Re-reads the increment for the current mode; rows pick it up only when they are bound again,
     * since setTextsSize runs during binding.
     */
    public void updateFontSize() {
        fontIncrement = getFontIncrement();
    }

    /**
     * Looks up every view once per holder; an id missing from the inflated layout leaves its field
     * null, and onBindViewHolder null-checks playIcon.
     */
    public class BaseClusterViewHolder extends RecyclerView.ViewHolder {
        ViewGroup parent;
        TextView title;
        TextView description;
        ImageView cover;
        TextView metadata;
        View readIndicator;
        View readIndicatorBackLayer;
        ViewGroup latestComment;
        TextView nickname;
        TextView commentsCount;
        TextView commentBody;
        ImageView avatar;
        View commentsDivider;
        TagView tagView;
        View selectTag;
        ViewGroup articleOptions;
        ImageView shareIcon;
        TextView sourcesCount;
        ImageView sourceImage;
        ViewGroup sourcesContainer;
        ImageView readItemIcon;
        ImageView readLaterIcon;
        ImageView playIcon;

        public BaseClusterViewHolder(View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.parent);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            cover = itemView.findViewById(R.id.cover);
            metadata = itemView.findViewById(R.id.metadata);
            readIndicator = itemView.findViewById(R.id.read_indicator);
            readIndicatorBackLayer = itemView.findViewById(R.id.read_indicator_back_layer);
            latestComment = itemView.findViewById(R.id.latest_comment_container);
            nickname = itemView.findViewById(R.id.nickname);
            commentsCount = itemView.findViewById(R.id.text_comments_count);
            commentBody = itemView.findViewById(R.id.comment);
            avatar = itemView.findViewById(R.id.avatar);
            commentsDivider = itemView.findViewById(R.id.divider);
            tagView = itemView.findViewById(R.id.tag);
            selectTag = itemView.findViewById(R.id.select_tag);
            articleOptions = itemView.findViewById(R.id.articles_options);
            shareIcon = itemView.findViewById(R.id.imageViewShareIcon);
            sourcesCount = itemView.findViewById(R.id.option_more_sources_text);
            sourceImage = itemView.findViewById(R.id.option_more_sources_icon);
            sourcesContainer = itemView.findViewById(R.id.option_more_sources);
            commentsCount = itemView.findViewById(R.id.text_comments_count);
            readLaterIcon = itemView.findViewById(R.id.imageViewReadLaterIcon);
            playIcon = itemView.findViewById(R.id.ic_video_play);
        }
    }

}
