/*
 * Describes one achievement badge: its type, optional subsystem, owned level and the point totals
 * that bound that level. It works out a user's progress from whichever UserProfile counter matches
 * the type, and it passes between Android components as a Parcelable, so the Parcel constructor
 * and writeToParcel must keep the same field order.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.locale.LocaleManager;

public class Badge implements Parcelable{
    public static String TYPE_READER = "reader";
    public static String TYPE_COMMENTER = "commenter";
    public static String TYPE_EDITOR = "editor";
    public static String TYPE_SUPERFAN = "superfan";
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_BRONZE = 1;
    public static final int LEVEL_SILVER = 2;
    public static final int LEVEL_GOLD = 3;


    public String badgeType;
    public String subsystem;
    public int totalPointsForNextLevel;
    public int totalPointForOwnedLevel;
    public int ownedLevel;
    public boolean dusty;

    public Badge() {}

    /**
     * Gives the fraction of the way from the owned level's total to the next level's total: with
     * 100 owned, 300 next and 160 current points it returns 60/200 = 0.3.
     */
    public float getProgress(UserProfile profile){
        float currentPt = getCurrentPoints(profile) - totalPointForOwnedLevel;
        float totalPt = totalPointsForNextLevel - totalPointForOwnedLevel;
        return  currentPt/totalPt;
    }

    /**
     * Reader badges use readingPoints and commenter badges use commentingPoints; every other type,
     * superfan included, uses editingPoints. badgeType must be non-null.
     */
    public int getCurrentPoints(UserProfile profile) {
        return badgeType.equals(TYPE_READER) ? profile.readingPoints : badgeType.equals(TYPE_COMMENTER) ? profile.commentingPoints : profile.editingPoints;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with dusty stored as a
     * single byte.
     */
    protected Badge(Parcel in) {
        badgeType = in.readString();
        subsystem = in.readString();
        totalPointsForNextLevel = in.readInt();
        totalPointForOwnedLevel = in.readInt();
        ownedLevel = in.readInt();
        dusty = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(badgeType);
        dest.writeString(subsystem);
        dest.writeInt(totalPointsForNextLevel);
        dest.writeInt(totalPointForOwnedLevel);
        dest.writeInt(ownedLevel);
        dest.writeByte((byte) (dusty ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Badge> CREATOR = new Creator<Badge>() {
        @Override
        public Badge createFromParcel(Parcel in) {
            return new Badge(in);
        }

        @Override
        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };

    /**
     * Next-level total minus current points: with 100 owned, 300 next and 160 current it returns
     * 140.
     */
    public int getTotalPointsLeft(UserProfile stats) {
        int currentPoints = getCurrentPoints(stats);
        return totalPointsForNextLevel - currentPoints;
    }

    /**
     * Returns false when there is no next-level total, the badge is dusty or it is already gold.
     * Otherwise it returns true for a non-reader with no subsystem, and in every other case true
     * only when the current locale's subsystem equals getSubsystem().
     */
    public boolean canShowPoints() {
        return totalPointsForNextLevel == 0 || dusty || ownedLevel == LEVEL_GOLD? false : TextUtils.isEmpty(subsystem) && !TYPE_READER.equals(badgeType) ? true : LocaleManager.getInstance().getCurrentLocale().getSubsystem().equals(getSubsystem());
    }

    /**
     * Reader and superfan badges without a subsystem fall back to "root"; every other badge
     * returns the field as it is, which may be null or empty.
     */
    public String getSubsystem() {
        if ((TYPE_READER.equals(badgeType) || TYPE_SUPERFAN.equals(badgeType)) && TextUtils.isEmpty(subsystem)) return "root";

        return subsystem;
    }

    /**
     * The weight is ownedLevel for normal badges and ten times it for superfans, so a gold
     * superfan weighs 30 and a silver reader 2. At level none the product is 0 on both branches.
     */
    public int getWeight(){
        int weight = 1;
        if(isSuperFan()){
           weight = ownedLevel == LEVEL_NONE ? - 10 : 10;
        }
        return weight * ownedLevel;
    }

    public boolean isSuperFan() {
        return TYPE_SUPERFAN.equals(badgeType);
    }
}
