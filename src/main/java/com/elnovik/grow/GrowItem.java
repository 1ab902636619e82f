/*
 * Base for promotional feed cards. Subclasses supply a key, a type, view types, binding and a
 * visibility rule, while the base stores the impression time and engagement flag in shared
 * preferences under keys built from getKey. Items sort by ascending priority, and each carries the
 * feed position it was placed at.
 */
package com.elnovik.grow;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.utilities.SharedPreference;

public abstract class GrowItem implements Comparable<GrowItem>{
    int priority;
    String TAG = "GrowItem";
    private int feedPosition;

    @Override
    public int compareTo(GrowItem o) {
        // Ascending priority: an item with priority 1 sorts before one with priority 3.
        return this.priority - o.priority;
    }

    public abstract void init(Context context);

    /**
     * The flag is written first, so later reads of engKey see it before the subclass's analytics
     * event is sent.
     */
    public void recordEngagement() {
        SharedPreference.writeBoolean(engKey(), true);
        logAnalyticEvent();
    }

    public void recordImpression() {
        SharedPreference.writeLong(impKey(), System.currentTimeMillis());
    }

    abstract protected void logAnalyticEvent();

    /**
     * The key grow_gplus gives grow_gplusimp here and grow_gpluseng below.
     */
    public String impKey() {
        return getKey().concat("imp");
    }

    public String engKey() {
        return getKey().concat("eng");
    }

    public abstract String getKey();

    public abstract int getType();

    public abstract int getViewType(int listMode);

    public abstract void onBindViewHolder(final Context context, RecyclerView.ViewHolder holder, int position);

    public abstract boolean canBeShown();

    public static final int RATE_US = 3001;
    public static final int G_PLUS = 3002;
    public static final int INFEED_NEXT_BADGE = 3003;
    public static final int INFEED_TOTAL_POINTS = 3004;
    public static final int INFEED_TAGGING = 3005;
    public static final int INFEED_UPVOTES_STREAK = 3006;
    public static final int INFEED_READING_STREAK = 3007;
    public static final int INFEED_READING_STREAK_COMP = 3008;
    public static final int MASSIVE_INVITE_PROMOTER = 3009;
    public static final int MASSIVE_INVITE_PROGRESS = 3010;


    public void setFeedPosition(int feedPosition) {
        this.feedPosition = feedPosition;
    }

    public int getFeedPosition() {
        return feedPosition;
    }

    @Override
    public String toString() {
        // Calls canBeShown, so printing an item reads shared preferences.
        return String.format("{%s,%b,%d}", this.getClass().getCanonicalName(), canBeShown(), getType());
    }

    public boolean hasFlexiblePosition() {
        return true;
    }
}
