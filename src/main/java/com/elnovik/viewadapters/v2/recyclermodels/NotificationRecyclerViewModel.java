/*
 * Base class for notification rows, with three view types and static helpers that turn data into
 * models and holders. createModel maps a UserEngagement to a badge or engagement model by its
 * engagement type string, maps a Clusters to an article model for its shown item, and returns null
 * for anything else. inflate picks the layout and createViewHolder picks the holder from the same
 * view type: 3 for article, 2 for badge and 1 for engagement.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.model.Clusters;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.utilities.strings.DefaultStringsHelper;
import com.elnovik.utilities.strings.IStringHelper;

public abstract class NotificationRecyclerViewModel<T,S extends RecyclerView.ViewHolder>
        extends RecyclerViewModel<T,S>{
    /**
     * View type ids shared by inflate and createViewHolder.
     */
    public static final int TYPE_ENGAGEMENT = 1;
    public static final int TYPE_BADGE_ENGAGEMENT = 2;
    public static final int TYPE_ARTICLE = 3;

    public NotificationRecyclerViewModel(Context context, T model) {
        super(context, model);
    }

    protected static View inflate(LayoutInflater inflater,ViewGroup parent,int viewType)
    {

        // Type 3 gives the article layout, 2 the badge layout, and any other value the engagement
        // layout. attachToRoot is false because RecyclerView attaches the item view itself.
        return inflater.inflate((viewType == TYPE_ARTICLE)?
                        R.layout.list_item_notification_article :
                        (viewType == TYPE_BADGE_ENGAGEMENT) ?
                                R.layout.list_item_engagement_badge :
                                R.layout.list_item_engagement,
                parent,false);
    }

    public static RecyclerView.ViewHolder createViewHolder (LayoutInflater inflater, ViewGroup parent,int viewType)
    {
      View v = inflate(inflater,parent,viewType);
       // The holder must match the layout inflated just above for the same type.
       switch (viewType)
       {
           case TYPE_ENGAGEMENT:
               return new EngagementNotificationModel.EngagementViewHolder(v);
           case TYPE_BADGE_ENGAGEMENT:
               return new BadgeNotificationModel.BadgeEngagementViewHolder(v);
           case TYPE_ARTICLE:
           default:
               return new ArticleNotificationModel.ArticleViewHolder(v);
       }
    }

    public static NotificationRecyclerViewModel createModel(Context context, Object item, UserProfile userProfile)
    {
        if (item instanceof UserEngagement)
        {
            // A string helper is created for each engagement model.
            IStringHelper idHelper = DefaultStringsHelper.create(context);

            UserEngagement engageModel = (UserEngagement)item;
            // Three badge event strings map to the badge model, which also receives the user
            // profile.
            if (engageModel.getEngagementType().equals("BADGE-GOT-DUSTY") ||
                    engageModel.getEngagementType().equals("BADGE-CLEAN-AGAIN")||
                    engageModel.getEngagementType().equals("BADGE-OBTAINED"))
            {
                return new BadgeNotificationModel(context,engageModel,idHelper,userProfile);
            }
            else if (engageModel.getEngagementType().equals("GOT-REPLIES-ON-COMMENT") ||
                    engageModel.getEngagementType().equals("TAGGED-AN-ITEM")||
                    engageModel.getEngagementType().equals("GOT-VOTES-ON-COMMENT")||
                    engageModel.getEngagementType().equals("UGC-ENTRY-VOTES") ||
                    engageModel.getEngagementType().equals("UGC-ENTRY-DISCUSSION")||
                    engageModel.getEngagementType().equals("POLL-VOTES"))
            {
                return new EngagementNotificationModel(context,engageModel,idHelper);
            }
        }
        else if (item instanceof Clusters)
        {
            Clusters clusters = (Clusters)item;
            // The article row is built from the cluster's shown item, not from the cluster itself.
            return new ArticleNotificationModel(context,clusters.getShowedItem());
        }

        // Unmatched items produce null, so callers must check the result before adding it.
        return null;
    }
}
