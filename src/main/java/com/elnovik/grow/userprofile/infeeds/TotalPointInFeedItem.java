/*
 * Shows the user's running point total as an in-feed card. The title is the total with thousands
 * grouping, the description is a fixed string resource, and the image is a fixed drawable. The
 * card is offered only once the total passes a threshold, and its analytics event records the feed
 * type together with that total.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

import java.text.DecimalFormat;

public class TotalPointInFeedItem extends InFeedItem {

    public TotalPointInFeedItem(UserProfile userProfile, InFeed infeed) {
        super(userProfile, infeed);
    }

    @Override
    String getTitle(Context context) {
        // DecimalFormat takes its grouping symbol from the default locale, so 1234567 becomes
        // "1,234,567" under English and may use another separator elsewhere.
        DecimalFormat formatter = new DecimalFormat("#,###");
        return formatter.format(userProfile.totalPoints);
    }

    @Override
    String getDescription(Context context) {
        return context.getString(R.string.infeed_total_points_desc);
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int position) {
        // The cast assumes the adapter created a BaseInFeedViewHolder for this item type; any
        // other holder fails with ClassCastException.
        super.onBindViewHolder(context, holder, position);
        ((BaseInFeedViewHolder) holder).image.setImageResource(R.drawable.tagging_activation_icon);
    }

    @Override
    public boolean canBeShown() {
        // The comparison is strictly greater than 50, so a user with exactly 50 points does not
        // get the card, and the parent's own checks must also pass.
        return super.canBeShown() && userProfile.totalPoints > 50;
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("In-feed DE shown",
                EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("Total points", userProfile.totalPoints));
    }

    @Override
    public int getType() {
        return INFEED_TOTAL_POINTS;
    }
}
