/*
 * Builds the in-feed card that reports how many upvotes the user received today, reading the count
 * from the feed entry's details rather than the user profile. Title and image are fixed, the
 * description fills the count into a formatted string resource, the analytics event logs the same
 * count, and the display rules are inherited unchanged.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

public class UpvotesInFeedItem extends InFeedItem {

    UpvotesInFeedItem(UserProfile userProfile, InFeed infeed) {
        super(userProfile, infeed);
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_upvotes_title);
    }

    @Override
    String getDescription(Context context) {
        // inFeed.details must be non-null here, since the count is read from it directly as the
        // format argument.
        return context.getString(R.string.infeed_upvotes_desc, inFeed.details.votesReceivedToday);
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        // As with the other in-feed items, the holder must be a BaseInFeedViewHolder or the cast
        // throws.
        super.onBindViewHolder(context, holder, position);
        ((BaseInFeedViewHolder) holder).image.setImageResource(R.drawable.ic_de_upvotes);
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown",
                EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("UpVotes today", inFeed.details.votesReceivedToday));
    }

    @Override
    public int getType() {
        return INFEED_UPVOTES_STREAK;
    }
}
