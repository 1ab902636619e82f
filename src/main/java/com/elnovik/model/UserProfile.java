/*
 * Holds a user's display name, tagline, per-activity point totals and badges, and lets Android
 * pass the object between components as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order: two strings, five ints, then the
 * typed badge list. CREATOR sends unparceling through that constructor.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UserProfile implements Parcelable {
    public String displayName;
    public String tagline;
    public ArrayList<Badge> badges = new ArrayList<>();
    public int totalPoints;
    public int commentingPoints, editingPoints, sourcesPoints, readingPoints;

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(displayName);
        out.writeString(tagline);
        out.writeInt(totalPoints);
        out.writeInt(commentingPoints);
        out.writeInt(editingPoints);
        out.writeInt(sourcesPoints);
        out.writeInt(readingPoints);
        // Badges go last because the reading constructor reads them last, so moving this line
        // means moving the readTypedList call as well.
        out.writeTypedList(badges);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    public UserProfile() {
    }

    private UserProfile(Parcel in) {
        // When readTypedList fills badges, the field initializer has already made it an empty
        // list, not null.
        this();
        displayName = in.readString();
        tagline = in.readString();
        totalPoints = in.readInt();
        commentingPoints = in.readInt();
        editingPoints = in.readInt();
        sourcesPoints = in.readInt();
        readingPoints = in.readInt();
        in.readTypedList(badges, Badge.CREATOR);
    }
}
