/*
 * Card naming the badge passed in and the user's current points toward it, with the badge image
 * drawn by a background task. It is shown only when a badge was supplied and the base timing rules
 * allow it.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Badge;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.CreateBadgeTask;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

/**
 * Infeed that indicates the next badge the user can unlock
 */

public class NextBadgeInFeedItem extends InFeedItem {

    public NextBadgeInFeedItem(UserProfile userProfile, InFeed inFeed, Badge badge) {
        super(userProfile, inFeed);
        this.badge = badge;
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_next_upgrade_title);
    }

    @Override
    String getDescription(Context context) {
        return context.getString(R.string.infeed_next_upgrade_desc,
                badge.getCurrentPoints(userProfile),
                UserProfileManager.getInstance(context).getBadgeName(badge));
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int i) {
        super.onBindViewHolder(context, holder, i);
        BaseInFeedViewHolder base = (BaseInFeedViewHolder) holder;
        // Uses the shorter side of the image view as the drawing size, which is 0 when the bind
        // happens before layout. The task gets the image view and runs on AsyncTask's shared
        // thread pool.
        int size = Math.min(base.image.getWidth(), base.image.getHeight());
        CreateBadgeTask badgeTask = new CreateBadgeTask();
        badgeTask.init(base.image, userProfile, badge);
        badgeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,size);
    }

    @Override
    public boolean canBeShown() {
        // The badge check matters because getDescription and logAnalyticEvent both dereference the
        // badge.
        return super.canBeShown() && badge != null;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown", EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("Total points for next level", badge.getTotalPointsLeft(userProfile)));
    }

    @Override
    public int getType() {
        return INFEED_NEXT_BADGE;
    }
}
