/*
 * Carries one in-feed card: a type string plus a nested Details block of daily counters for votes,
 * reading streaks, bonus points and tags. Both classes are Parcelable, and InFeed writes its
 * Details as a nested parcelable after the type. Creating an InFeed with a type also creates an
 * empty Details, so callers can set counters directly.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InFeed implements android.os.Parcelable {

    /**
     * These type constants are static but not final, so any code can reassign them.
     */
    public static String TYPE_NEXT_BADGE = "NEXT-BADGE";
    public static String TYPE_TOTAL_POINTS = "TOTAL-POINTS";
    public static String TYPE_READING_IN_PROGRESS = "READING-STREAK-IN-PROGRESS";
    public static String TYPE_READING_COMPLETE = "READING-STREAK-COMPLETE";
    public static String TYPE_UPVOTES = "UPVOTES-STREAK";
    public static String TYPE_TAGGING = "POPULAR-TAGS-STREAK";


    public String infeedType;

    public Details details;

    /**
     * Holds counters that are all ints and default to 0; which ones apply depends on the enclosing
     * infeedType.
     */
    public static class Details implements Parcelable {
        public int votesReceivedToday;
        public int daysSoFar; //Read-At-Least x articles for y days (so far)
        public int itemsReadToday; //Read-At-Least x articles for y days (this day - daysSoFar)
        public int itemsPerDayRequiredForStreak; //Read-At-Least x articles for y days (x)
        public int totalDaysToCompleteStreak; //Read-At-Least x articles for y days (y)
        public int streakBonusPoints;
        public int popularTagsToday;

        /**
         * The seven ints are written in declaration order. The Parcel constructor must read them
         * in exactly the same order, or the values will land in the wrong fields.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.votesReceivedToday);
            dest.writeInt(this.daysSoFar);
            dest.writeInt(this.itemsReadToday);
            dest.writeInt(this.itemsPerDayRequiredForStreak);
            dest.writeInt(this.totalDaysToCompleteStreak);
            dest.writeInt(this.streakBonusPoints);
            dest.writeInt(this.popularTagsToday);
        }

        public Details() {
        }

        protected Details(Parcel in) {
            this.votesReceivedToday = in.readInt();
            this.daysSoFar = in.readInt();
            this.itemsReadToday = in.readInt();
            this.itemsPerDayRequiredForStreak = in.readInt();
            this.totalDaysToCompleteStreak = in.readInt();
            this.streakBonusPoints = in.readInt();
            this.popularTagsToday = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Details> CREATOR = new Creator<Details>() {
            @Override
            public Details createFromParcel(Parcel source) {
                return new Details(source);
            }

            @Override
            public Details[] newArray(int size) {
                return new Details[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.infeedType);
        // writeParcelable records the class along with the contents, so a null details also
        // round-trips as null.
        dest.writeParcelable(this.details, flags);
    }

    /**
     * The no-argument form leaves both infeedType and details null.
     */
    public InFeed() {
    }

    public InFeed(String type) {
        this.infeedType = type;
        details = new Details();
    }

    protected InFeed(Parcel in) {
        this.infeedType = in.readString();
        // The Details class loader is passed so that the nested class can be found when the parcel
        // is read in another context.
        this.details = in.readParcelable(Details.class.getClassLoader());
    }

    public static final Parcelable.Creator<InFeed> CREATOR = new Parcelable.Creator<InFeed>() {
        @Override
        public InFeed createFromParcel(Parcel source) {
            return new InFeed(source);
        }

        @Override
        public InFeed[] newArray(int size) {
            return new InFeed[size];
        }
    };
}
