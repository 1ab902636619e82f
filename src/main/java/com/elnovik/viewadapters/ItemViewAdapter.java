/*
 * Builds and maintains the row list for one article's detail screen, using the `models` list
 * inherited from AdsAdapter. setModels must run first: it adds the header row at position 0 and
 * sets the item, cluster and option listener that setItemData and the comment count header read
 * later. setItemData inserts content, metadata and tags rows right after the header. setComments
 * appends a comment count header and the comment rows at the end, and replaces earlier comment
 * rows through a DiffUtil pass. As rows attach, ad rows report impression opportunities to the
 * three ad consumers, but only after setHasScrolled(true).
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.extras.TagsManager;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.fullcontent.FullContentToViewModelTransformer;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;
import com.elnovik.nfa.AdConsumerV2;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.nfa.FullContentAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.AdsAdapter;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.recyclermodels.BottomItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemMetadataModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.OptionalModelProvider;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimplePreviewTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.TextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elnovik.grow.EventParameter.from;
import static com.elnovik.utilities.AdapterUtils.indexOfClass;
import static com.elnovik.utilities.LogUtils.LOGW;

/**
 * Registers itself as the TagsActionsListener of the tags row that setItemData creates, so tag
 * votes come back through onItemTagged.
 */
public class ItemViewAdapter extends AdsAdapter implements AdAdapterV2, TagsManager.TagsActionsListener {

    private static final String TAG = ItemViewAdapter.class.getCanonicalName();

    private Context context;

    private ImageLoader imageLoader;
    private TagsManager tagsManager;

    /**
     * The same three consumers are given to the superclass and returned by getConsumers, but in
     * different orders.
     */
    private final CommentsAdConsumerV2 commentsAdConsumer;
    private final DetailedAdConsumerV2 detailedAdConsumer;
    private final FullContentAdConsumer fullContentAdConsumer;

    private RelatedItems item;
    private boolean fetchedComments;

    private LayoutInflater inflater;

    /**
     * Until this is true, onViewAttachedToWindow reports no ad impression opportunity of any type.
     */
    private boolean hasScrolled;

    /**
     * Position of the last comment ad that reported an opportunity; -1 means none yet, and it
     * blocks a second report for the same position.
     */
    private int lastCommentAdPosition = -1;

    private ArticleOptionsListener optionListener;

    private LinearLayoutManager layoutManager;

    private boolean keepScrollPositionAfterAdLoad;

    private ItemMetadata itemMetadata;
    private boolean fetchedMetadata;
    private Clusters cluster;

    private final ItemViewActionListener itemViewActionListener;

    /**
     * setItemData arms this and the first item-view ad report clears it, so each setItemData call
     * allows at most one such report.
     */
    private boolean reportItemViewAdOpportunity = false;
    private FullContentToViewModelTransformer transformer;

    public ItemViewAdapter(Context context, RecyclerView recyclerView, ItemViewActionListener itemViewActionListener,
                           CommentsAdConsumerV2 commentsAdConsumerV2,
                           DetailedAdConsumerV2 detailedAdConsumerV2,
                           FullContentAdConsumer fullContentAdConsumer,
                           FullContentToViewModelTransformer transformer) {
        // The superclass receives the consumers in the order detailed, full content, comments.
        super(context, Arrays.asList(detailedAdConsumerV2, fullContentAdConsumer, commentsAdConsumerV2));
        this.context = context;
        this.itemViewActionListener = itemViewActionListener;
        imageLoader = new ImageLoader(this.context);
        tagsManager = TagsManager.getInstance(context);

        commentsAdConsumer = commentsAdConsumerV2;
        detailedAdConsumer = detailedAdConsumerV2;
        this.fullContentAdConsumer = fullContentAdConsumer;

        // `models` is inherited; it starts empty here, and setModels relies on that.
        models = new ArrayList<>();

        inflater = LayoutInflater.from(context);

        // The RecyclerView must already have its layout manager set; anything other than a
        // LinearLayoutManager or null makes this cast throw ClassCastException.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        this.transformer = transformer;
    }

    public void onResume() {

    }

    @Override
    public void onItemTagged(long itemId, Tag tag) {
        List<Long> itemIds = DataManager.getInstance().getAllItemIds(cluster);
        // Read before voting, as SelectTagFragment does: an anonymous first vote stores nothing
        // locally until its login returns, so the state after the vote can't tell.
        boolean wasTagVoted = tagsManager.isTagVoted(tag, itemId, itemIds);
        // Logging and the row refresh happen only when voteTag returns true; a false result leaves
        // the screen unchanged.
        if (tagsManager.voteTag(itemId, itemIds, tag)) {
            AnalyticsManager.log((wasTagVoted ? "Item untagged" : "Item tagged"),
                    from("Tag", tag.getName()),
                    from("Existing count", tag.getCount()),
                    from("From", "Item"),
                    from("First topic", cluster.getFirstTopic()));
            // The tags row always comes after the header, so a real index is above 0, and the test
            // also skips -1 when setItemData hasn't added the row. Passing the tag as payload lets
            // the row do a partial rebind.
            int index = indexOfClass(models, ItemViewTagsModel.class, 0);
            if (index > 0) {
                notifyItemChanged(index, tag);
            }
        }
    }

    /**
     * Takes every comment row written by userId and adds that comment together with whatever its
     * flatten() returns. It then removes every row whose Comment has one of those ids. Rows are
     * matched by id rather than by object, so a row holding another Comment instance with the same
     * id is removed too.
     */
    public void onUserBlocked(String userId) {
        List<Comment> comments = getAllComments();
        final ArrayList<Comment> commentsToRemove = new ArrayList<>();
        for (Comment comment : comments) {
            // equals is called on the comment's author id, so userId may be null but each
            // comment's author id must not be.
            if (comment.getAuthorNetworkID().equals(userId)) {
                commentsToRemove.addAll(comment.flatten());
            }
        }
        removeEntries(model -> {
            if (!(model.getModel() instanceof Comment)) {
                return false;
            }
            Comment modelComment = (Comment) model.getModel();
            for (Comment comment : commentsToRemove) {
                if (modelComment.getId() == comment.getId()) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Collects the Comment carried by each row, in row order, whatever the row's model class is.
     */
    private List<Comment> getAllComments() {
        ArrayList<Comment> comments = new ArrayList<>();
        for (RecyclerViewModel model : models) {
            if(model.getModel() instanceof Comment) {
                Comment comment = (Comment) model.getModel();
                comments.add(comment);
            }
        }

        return comments;
    }

    /**
     * Example: a count of 3 gives "3 " followed by the comments string. With hasBlocked, a newline
     * and the blocked notice follow. All three spans start at text.length(), which is the newline,
     * and run to the end, so only the second line becomes 75% size, italic and gray.
     */
    private CharSequence getCommentCountText(int commentCount, boolean hasBlocked) {
        String commentsNumberStr = String.valueOf(commentCount);
        String text = commentsNumberStr
                .concat(" ")
                .concat(context.getString(R.string.comments));
        if (hasBlocked) {
            String fullText = text.concat("\n").concat(context.getString(R.string.some_comments_been_blocked));

            Spannable spannable = new SpannableString(fullText);

            spannable.setSpan(new RelativeSizeSpan(0.75f), text.length(), fullText.length(),
                              Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.ITALIC), text.length(), fullText.length(),
                              Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray_1)), text.length(),
                              fullText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            return spannable;
        } else {
            return text;
        }

    }

    /**
     * Must run on an empty list, since the insertion is reported at position 0. It also stores
     * item and cluster and builds the option listener that the header and the metadata row share.
     */
    public void setModels(RelatedItems item, boolean isDeepContent) {

        this.item = item;
        this.cluster = item.clusters;

        this.optionListener = new ArticleOptionsListener.Builder()
                .from(context)
                .cluster(cluster)
                .item(item)
                .readOnWebListener(itemViewActionListener)
                .shareTag(ItemViewFragment.TAG)
                .build();

        ItemViewHeaderModel headerModel = new ItemViewHeaderModel(context, imageLoader, item, optionListener, isDeepContent);

        models.add(headerModel);
        notifyItemRangeInserted(0, 1);
    }

    public void setComments(List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> commentModels) {
        // Set even when comments are disabled or the list is null, in which case no row changes.
        fetchedComments = true;
        if (CommentsManager.isEnabled() && commentModels != null) {
            // Adds the count header with its own insert notice before the old list is copied, so
            // the diff below sees the header in both lists.
            maybeAddCommentCount();
            List<RecyclerViewModel> newModels = new ArrayList<>(models);
            List<Integer> positions = getCommentPositions();
            // Removes old comment rows from the highest index down so the lower indexes stay
            // valid. With positions [5, 6], removing 5 first would shift the row at 6 to 5, and
            // the next removal would drop the wrong row.
            for (int i = positions.size() - 1; i >= 0; i--) {
                // The int cast selects List.remove(int index); with the Integer alone,
                // remove(Object) would look for an equal Integer and remove nothing.
                newModels.remove((int) positions.get(i));
            }
            if (commentModels.size() > 0) {
                newModels.addAll(newModels.size(), commentModels);
            }

            final List<RecyclerViewModel> finalNewModels = newModels;
            // The callback reads the field `models`, which still holds the old list while
            // calculateDiff runs; assigning the new list first would make the diff compare the new
            // list with itself.
            final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return models.size();
                }

                @Override
                public int getNewListSize() {
                    return finalNewModels.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    return models.get(oldItemPosition).isSameItem(finalNewModels.get(newItemPosition));
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return models.get(oldItemPosition).isSameContent(finalNewModels.get(newItemPosition));
                }
            });
            // The new list is installed before dispatch so that counts and binds triggered by the
            // update notices see the new rows.
            models = newModels;
            result.dispatchUpdatesTo(this);
        }
    }

    /**
     * Adds the comment count header once, at the end of the list; later calls find it and do
     * nothing.
     */
    private void maybeAddCommentCount() {
        int commentHeaderIndex = indexOfClass(models, BottomItemViewHeaderModel.class, 0);
        if (commentHeaderIndex == -1) {
            BottomItemViewHeaderModel commentHeaderModel = new BottomItemViewHeaderModel(context,
                    new TextProvider() {
                        @Nullable
                        @Override
                        public CharSequence provide() {
                            // The text is recomputed on every provide() call rather than stored,
                            // so rebinding this row through notifyCommentCountChanged can show a
                            // changed count or filter state.
                            if (item == null || cluster == null) {
                                LOGW(TAG, "Cluster/item is null!");
                                return "";
                            }
                            CommentsManager cm = CommentsManager.getInstance(context);
                            LatestComment latestComment = cm.getLatestComment(cluster.clusterID);
                            // With no latest comment for the cluster, the count stays 0.
                            int commentCount = 0;
                            if (latestComment != null) {
                                // the comment count is for the entire story cluster
                                commentCount = latestComment.getMaxCommentsInCluster();
                            }
                            if (CommentsManager.isEnabled()) {
                                // if some comments were filtered, modify the display string
                                boolean hasFilteredComments = cm.hasAnyFilteredComments(0, cluster.clusterID, commentCount);
                                return getCommentCountText(commentCount, hasFilteredComments);
                            } else {
                                return "";
                            }
                        }
                    });
            models.add(commentHeaderModel);
            notifyItemInserted(models.size() - 1);
        }
    }

    /**
     * Null metadata is ignored and changes nothing. This method uses the item and optionListener
     * set by setModels.
     */
    public void setItemData(ItemMetadata metadata) {

        if(metadata == null) {
            return;
        }

        itemMetadata = metadata;

        fetchedMetadata = true;
        List<RecyclerViewModel> metadataModels = new ArrayList<>();
        // The new rows go right after the header row.
        int headerIndex = indexOfClass(models, ItemViewHeaderModel.class, 0);
        ItemViewTagsModel tagsModel = new ItemViewTagsModel(context, item, this);
        ItemMetadataModel itemMetadataModel = new ItemMetadataModel(context, item, optionListener, new OptionalModelProvider<ItemMetadata>() {
            @Nullable
            @Override
            public ItemMetadata provide() {
                return metadata;
            }
        });

        // Example: with the header at 0 and a transformer result of 4 rows, the content takes rows
        // 1 to 4, the metadata row 5 and the tags row 6. Without full content, a single preview
        // text row takes position 1.
        if (metadata.fullContentItems != null && !metadata.fullContentItems.isEmpty()) {
            // This local `models` shadows the field only inside this block; the insertion below
            // uses the field.
            List<RecyclerViewModel> models = transformer.transform(metadata.fullContentItems, item);
            metadataModels.addAll(models);
            // The consumer gets the header index and the raw items before the rows are inserted.
            fullContentAdConsumer.onFullContentReceived(headerIndex, metadata.fullContentItems);
        } else {
            metadataModels.add(new SimplePreviewTextModel(context, new TextProvider() {
                @Nullable
                @Override
                public CharSequence provide() {
                    return metadata.previewText;
                }
            }));
        }

        metadataModels.add(itemMetadataModel);
        metadataModels.add(tagsModel);

        models.addAll(headerIndex + 1, metadataModels);
        notifyItemRangeInserted(headerIndex + 1, metadataModels.size());

        // Ads are filled only after the content rows are in place, and then the item-view
        // opportunity is armed for onViewAttachedToWindow.
        fillAds();
        reportItemViewAdOpportunity = true;
    }

    /**
     * Rebinds only position 0, the header added by setModels; fontSize itself isn't read here.
     */
    public void onTextSizeChanged(int fontSize) {
        notifyItemChanged(0);
    }

    /**
     * Positions come out in ascending order, which the reverse removal in setComments needs.
     */
    private List<Integer> getCommentPositions() {
        List<Integer> result = new ArrayList<>();
        for (RecyclerViewModel commentModel : models) {
            if (commentModel instanceof CommentModel) {
                int position = models.indexOf(commentModel);
                if (position != -1) {
                    result.add(position);
                }
            }
        }
        return result;
    }

    public void setProgressBarVisibility(int visibility) {
        indexOfClass(models, SimplePreviewTextModel.class, 0);
    }

    /**
     * Returns the position of the first row whose Comment has this id, or -1 if there is none.
     */
    public int getCommentIndex(long commentId) {
        for(RecyclerViewModel model : models) {
            if(model.getModel() instanceof Comment && ((Comment) model.getModel()).getId() == commentId) {
                return models.indexOf(model);
            }
        }
        return -1;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Holders that aren't tied to an adapter position are skipped.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerViewModel model = models.get(position);

        // Rows of item type 20 are passed to the comments ad consumer with their position, whether
        // or not they are ads.
        if(model.getItemType() == 20) {
            commentsAdConsumer.onCommentBind(position);
        }

        if (!(model instanceof NativeAdModel)) {
            return;
        }

        NativeAdItem adItem = (NativeAdItem) ((NativeAdModel) model).getModel();

        // Ad rows without an ad item report nothing, and neither does any ad before
        // setHasScrolled(true).
        if (adItem == null || !hasScrolled) {
            return;
        }

        // An item-view ad reports once per arming by setItemData.
        if (adItem.getAdType() == ConfigFetcher.ITEM_VIEW
                && reportItemViewAdOpportunity
                && detailedAdConsumer.isActive()) {
            adItem.reportImpressionOpportunityEvent();
            reportItemViewAdOpportunity = false;
        }

        // Example: a comments ad attached at position 12 reports; attached again at 12 it doesn't;
        // at 30 it does; back at 12 it reports again.
        if(adItem.getAdType() == ConfigFetcher.COMMENTS && position != lastCommentAdPosition && commentsAdConsumer.isActive()) {
            adItem.reportImpressionOpportunityEvent();
            lastCommentAdPosition = position;
        }

        // A full-content ad reports on every attach while its consumer exists and is active.
        if (adItem.getAdType() == ConfigFetcher.FULL_CONTENT
                && fullContentAdConsumer != null
                && fullContentAdConsumer.isActive()) {
            adItem.reportImpressionOpportunityEvent();
        }
    }

    public void setHasScrolled(boolean hasScrolled) {
        this.hasScrolled = hasScrolled;
    }

    @Override
    public List<AdConsumerV2> getConsumers() {
        return Arrays.asList(detailedAdConsumer, commentsAdConsumer, fullContentAdConsumer);
    }

    /**
     * Rebinds the count header so its provider recomputes the text; this does nothing before
     * setComments adds the header.
     */
    public void notifyCommentCountChanged() {
        int commentHeaderIndex = indexOfClass(models, BottomItemViewHeaderModel.class, 0);
        if (commentHeaderIndex != -1) {
            notifyItemChanged(commentHeaderIndex);
        }
    }

    /**
     * Removes the comment rows for which shouldDelete answers true; other rows always stay.
     */
    public abstract static class CommentFilter implements Predicate<RecyclerViewModel> {
        @Override
        public boolean apply(RecyclerViewModel model) {
            return model instanceof CommentModel && shouldDelete((CommentModel) model);
        }

        public abstract boolean shouldDelete(CommentModel commentModel);
    }
}
