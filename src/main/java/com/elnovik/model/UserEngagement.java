/*
 * Represents one engagement event: a type string, a time and an optional details object, carried
 * through a Parcel. writeToParcel and the Parcel constructor handle the three fields in the same
 * order. The details travel nested as their own Parcelable.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

public class UserEngagement implements Parcelable {

    public static final String TYPE_REPLIES_ON_COMMENT = "GOT-REPLIES-ON-COMMENT";
    public static final String TYPE_VOTES_ON_COMMENT = "GOT-VOTES-ON-COMMENT";
    public static final String TYPE_TAGGED_ITEM = "TAGGED-AN-ITEM";
    public static final String TYPE_OBTAINED_BADGE = "BADGE-OBTAINED";
    public static final String TYPE_DUSTY_BADGE = "BADGE-GOT-DUSTY";
    public static final String TYPE_CLEANED_AGAIN_BADGE = "BADGE-CLEAN-AGAIN";
    public static final String TYPE_POLL_VOTES = "POLL-VOTES";
    public static final String TYPE_UGC_ENTRY_VOTES = "UGC-ENTRY-VOTES";
    public static final String TYPE_UGC_ENTRY_DISCUSSION = "UGC-ENTRY-DISCUSSION";

	/**
	 * Arrays.asList returns a fixed-size list, so adding or removing entries at runtime throws
	 * UnsupportedOperationException. New types must be added in this declaration.
	 */
	public static final List<String> supportedTypes = Arrays.asList(TYPE_REPLIES_ON_COMMENT,
			TYPE_VOTES_ON_COMMENT,
			TYPE_TAGGED_ITEM,
			TYPE_OBTAINED_BADGE,
			TYPE_DUSTY_BADGE,
            TYPE_CLEANED_AGAIN_BADGE,
            TYPE_POLL_VOTES,
			TYPE_UGC_ENTRY_VOTES,
			TYPE_UGC_ENTRY_DISCUSSION);

	public UserEngagement() {
	}

	public String getEngagementType() {
		return engagementType;
	}

	public long getTime() {
		return time;
	}

	public UserEngagementsDetails getDetails() {
		return details;
	}

	public String engagementType;
	public long time;
	public UserEngagementsDetails details;

    public UserEngagement(String engagementType, long time) {
        this.engagementType = engagementType;
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(engagementType);
        dest.writeLong(time);
        // writeParcelable accepts a null details object and readParcelable returns null for it, so
        // an engagement without details survives the round trip.
        dest.writeParcelable(details, flags);
    }

    protected UserEngagement(Parcel in) {
        engagementType = in.readString();
        time = in.readLong();
        // Uses the details class's loader so the nested object's CREATOR can be found while
        // unmarshalling.
        details = in.readParcelable(UserEngagementsDetails.class.getClassLoader());
    }

    public static final Creator<UserEngagement> CREATOR = new Creator<UserEngagement>() {
        @Override
        public UserEngagement createFromParcel(Parcel in) {
            return new UserEngagement(in);
        }

        @Override
        public UserEngagement[] newArray(int size) {
            return new UserEngagement[size];
        }
    };
}
