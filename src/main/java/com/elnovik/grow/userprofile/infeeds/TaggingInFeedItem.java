/*
 * Card with a fixed title and description about today's popular tags and a tag icon. Its analytics
 * event carries the popular-tag value from the feed details.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

/**
 * Infeed that shows the user who are the popular tags for the day
 */

public class TaggingInFeedItem extends InFeedItem {

    TaggingInFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_tagging_title);
    }

    @Override
    String getDescription(Context context) {
        return context.getString(R.string.infeed_tagging_desc);
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int i) {
        super.onBindViewHolder(context, holder, i);
        BaseInFeedViewHolder viewHolder = (BaseInFeedViewHolder) holder;
        // Set after the base bind, which touches the image view only by moving it during the
        // intro.
        viewHolder.image.setImageResource(R.drawable.ic_de_tags);
    }

    @Override
    protected void logAnalyticEvent() {
        // Only the type and the popular-tag value are logged, and the tag value does not appear in
        // the card text.
        AnalyticsManager.log("In-feed DE shown", EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("Popular tags today", inFeed.details.popularTagsToday));
    }

    @Override
    public int getType() {
        return INFEED_TAGGING;
    }
}
