/*
 * Poll entry holding its title, options, expiration value and vote results. copy and setFromResult
 * refresh it from another poll or a server result, and both leave pollResult non-null so votes can
 * be set on it right after.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.features.soapbox.api.PollResultResponse;

import java.util.ArrayList;

public class SoapboxPoll extends SoapboxEntry {

    public static final Parcelable.Creator<SoapboxPoll> CREATOR = new Parcelable.Creator<SoapboxPoll>() {
        @Override
        public SoapboxPoll createFromParcel(Parcel source) {
            return new SoapboxPoll(source);
        }

        @Override
        public SoapboxPoll[] newArray(int size) {
            return new SoapboxPoll[size];
        }
    };
    public long pollID;
    public String title;
    /**
     * -1 means no expiration data; hasExpirationData and isPollExpired both test against it.
     */
    public long expirationDate = -1;
    public ArrayList<String> options;

    public PollResult pollResult;

    public SoapboxPoll() {
    }

    /**
     * Reads after the base fields, in the same order writeToParcel writes them.
     */
    protected SoapboxPoll(Parcel in) {
        super(in);
        this.expirationDate = in.readLong();
        this.pollResult = in.readParcelable(PollResult.class.getClassLoader());
        this.pollID = in.readLong();
        this.title = in.readString();
        this.options = in.createStringArrayList();
    }

    public boolean hasExpirationData() {
        return expirationDate != -1;
    }

    public boolean isPollExpired() {
        // Expired at zero or below, except for the -1 sentinel: 0 or -5 give true, while -1 or 30
        // give false.
        return expirationDate <= 0 && expirationDate != -1;
    }

    public boolean hasPollResults() {
        return pollResult != null && pollResult.isValid();
    }

    @Override
    public int getType() {
        return TYPE_POLL;
    }

    @Override
    public long getID() {
        return pollID;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.expirationDate);
        dest.writeParcelable(this.pollResult, flags);
        dest.writeLong(this.pollID);
        dest.writeString(this.title);
        dest.writeStringList(this.options);
    }

    @Override
    public String getNamedType() {
        return "Poll";
    }

    @Override
    public int getCommentType() {
        return 2;
    }

    @Override
    public void copy(SoapboxEntry entry) {
        super.copy(entry);
        // Because of this cast, entry must be a SoapboxPoll or a ClassCastException is thrown.
        final SoapboxPoll poll = (SoapboxPoll) entry;
        this.expirationDate = poll.expirationDate;
        this.options = poll.options;
        this.title = poll.title;
        this.pollID = poll.pollID;
        this.pollResult = poll.pollResult;
        // Set here because the base copy leaves totalVotes alone.
        this.totalVotes = poll.totalVotes;
        if (this.pollResult == null) {
            this.pollResult = new PollResult();
        }
    }

    /**
     * Refreshes base fields from the response's poll and replaces votes and options; title, pollID
     * and expirationDate keep their current values.
     */
    public void setFromResult(PollResultResponse pollResult) {
        super.copy(pollResult.poll);
        if (this.pollResult == null) {
            this.pollResult = new PollResult();
        }
        this.pollResult.votes = pollResult.votes;
        this.options = pollResult.poll.options;
    }

    /**
     * Polls report false, unlike the base default.
     */
    @Override
    public boolean isEditable() {
        return false;
    }
}
