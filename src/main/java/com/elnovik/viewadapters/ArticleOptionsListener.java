/*
 * Reacts to taps on an article's option icons by the tapped view's id: sharing, toggling read
 * later and updating the tapped icon, opening more coverage or videos for the cluster, or reading
 * the article. Instances are made only through Builder, which writes straight into one listener.
 * build returns that same object, so setter calls made after build still change it. Fields left
 * unset stay null, and only the two callbacks are checked for null.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;

/**
 * Handles the option icons of one article (share, read later, more sources, videos, read on
 * site), told apart by the id of the tapped view.
 */
public class ArticleOptionsListener implements View.OnClickListener {

    /**
     * Told after the read-later state of an item was toggled.
     */
    public interface OnReadLaterChangedListener {
        /**
         * Receives the item's read-later state as read after the save call, together with the
         * item's id.
         */
        void onChanged(boolean readLater, long itemID);
    }

    private Context context;
    private Clusters cluster;
    private RelatedItems item;
    private String shareTag;
    private OnReadLaterChangedListener readLaterListener;
    private ItemViewActionListener readOnWebListener;

    private ArticleOptionsListener() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A view id that matches none of the branches is ignored.
        if (id == R.id.imageViewShareIcon) {
            CommonUtilities.shareArticle(context, item, shareTag);
        } else if (id == R.id.imageViewReadLaterIcon) {
            // A saved item is removed from read later, any other item is saved.
            CommonUtilities.saveReadLater(context, item.isReadLater(), item);
            ((ImageView) v).setImageResource(item.isReadLater()
                    ? R.drawable.icon_read_later_normal : R.drawable.icon_read_later_disabled);
            // Like the icon above, the callback reads isReadLater after saveReadLater, so both
            // reflect the state that call left on the item.
            if (readLaterListener != null) {
                readLaterListener.onChanged(item.isReadLater(), item.itemID);
            }
        } else if (id == R.id.option_more_sources || id == R.id.option_videos) {
            // The videos id sets the videos flag and the more-sources id clears it; both branches
            // need cluster to be set.
            context.startActivity(CommonUtilities.goToMoreCoverage(context, id == R.id.option_videos, cluster));
        } else if (id == R.id.imageViewWebviewIcon || id == R.id.containerReadOnSite) {
            // A readOnWebListener takes over reading on the site; without one, the article opens
            // through CommonUtilities.
            if (readOnWebListener != null) {
                readOnWebListener.readOnWeb();
            } else {
                CommonUtilities.readArticle(context, item);
            }
        }
    }

    public static class Builder {
        /**
         * The single instance that every setter fills; build hands it out without copying.
         */
        private final ArticleOptionsListener listener = new ArticleOptionsListener();

        public Builder from(Context context) {
            listener.context = context;
            return this;
        }

        public Builder cluster(Clusters cluster) {
            listener.cluster = cluster;
            return this;
        }

        public Builder item(RelatedItems item) {
            listener.item = item;
            return this;
        }

        public Builder shareTag(String shareTag) {
            listener.shareTag = shareTag;
            return this;
        }

        public Builder readLaterListener(OnReadLaterChangedListener readLaterListener) {
            listener.readLaterListener = readLaterListener;
            return this;
        }

        public Builder readOnWebListener(ItemViewActionListener readOnWebListener) {
            listener.readOnWebListener = readOnWebListener;
            return this;
        }

        public ArticleOptionsListener build() {
            return listener;
        }
    }
}
