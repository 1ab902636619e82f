/*
 * Card announcing a completed reading streak, with its bonus points and the number of days it took
 * shown in the text and the analytics event, plus a fixed reading icon.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

public class ReadingStreakCompleteFeedItem  extends InFeedItem {

    ReadingStreakCompleteFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    String getTitle(Context context) {
        return context.getString(R.string.infeed_reading_comp_title);
    }

    @Override
    String getDescription(Context context) {
        return context.getString(R.string.infeed_reading_comp_desc,
                inFeed.details.streakBonusPoints,
                inFeed.details.totalDaysToCompleteStreak);
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder holder, int i) {
        super.onBindViewHolder(context, holder, i);
        BaseInFeedViewHolder viewHolder = (BaseInFeedViewHolder) holder;
        // Set after super has bound the text and, on a first bind, registered the intro hook,
        // which only runs at the next draw.
        viewHolder.image.setImageResource(R.drawable.reading_activation_icon);
    }

    @Override
    protected void logAnalyticEvent() {
        // Logs the same two detail values that the description shows.
        AnalyticsManager.log("In-feed DE shown", EventParameter.from("Type", inFeed.infeedType),
                EventParameter.from("Streak bonus", inFeed.details.streakBonusPoints),
                EventParameter.from("Total days for streak", inFeed.details.totalDaysToCompleteStreak));
    }

    @Override
    public int getType() {
       return INFEED_READING_STREAK_COMP;
    }
}
