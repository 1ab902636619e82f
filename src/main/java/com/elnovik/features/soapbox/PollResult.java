package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static com.elnovik.utilities.LogUtils.LOGW;

/**
 * Poll results
 */

public class PollResult implements Parcelable {

    /**
     * Creator for the Parcelable framework; field order must match writeToParcel.
     */
    public static final Parcelable.Creator<PollResult> CREATOR = new Parcelable.Creator<PollResult>() {
        @Override
        public PollResult createFromParcel(Parcel source) {
            return new PollResult(source);
        }

        @Override
        public PollResult[] newArray(int size) {
            return new PollResult[size];
        }
    };
    /**
     * votes maps each poll option to its vote count; a null map marks the result as invalid.
     */
    public String readToken;
    public HashMap<String, Integer> votes;
	public int downVotes;
	public int upVotes;

    public PollResult() {
    }

    /**
     * Read order must mirror writeToParcel: votes, readToken, downVotes, upVotes.
     */
    protected PollResult(Parcel in) {
        this.votes = (HashMap<String, Integer>) in.readSerializable();
        this.readToken = in.readString();
	    this.downVotes = in.readInt();
	    this.upVotes = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets the total number of votes for this {@link PollResult}
     *
     * @return total number of votes for this {@link PollResult}
     */
    public int getTotalVotes() {
        // A missing vote map counts as zero votes rather than failing.
        if (votes == null) {
            return 0;
        }

        int result = 0;
        for (Integer value : votes.values()) {
            result += value;
        }
        return result;
    }

    /**
     * Gets the number of votes of an option
     *
     * @param option {@link SoapboxPoll} option
     * @return # of votes for the given option
     */
    public int countOf(String option) {
        if (votes == null) {
            return 0;
        }

        // An option absent from the map is logged and counted as zero.
        final Integer i = votes.get(option);
        if (i == null) {
            LOGW("PollResult", String.format("Could not find count for option %s", option));
            return 0;
        }
        return i;
    }

    /**
     * Get the percentage of an option. This methods tries its bes to keep the total result at 100%. The total of
     * percentages across all options should always be 100%
     *
     * @param option a {@link SoapboxPoll} option
     * @return option percentage relative to total votes
     */
    public int percentOf(String option) {
        // With no votes every option reports 0, which also avoids dividing by zero.
        final int totalVotes = getTotalVotes();
        if (totalVotes == 0) {
            return 0;
        }

        /*
        We will be forcing it so that the poll percentages always add up to 100%.
         */
        final int size = votes.size();
        final int[] percentages = new int[size];

        List<String> keys = new ArrayList<>();
        for (String key : votes.keySet()) {
            keys.add(key);
        }

        // Sorted so that the order of the options is deterministic
        Collections.sort(keys);

        int pollPercentage = 0;
        int index = 0;

        for (String key : keys) {
            // Each share is truncated, so the sum can fall short of 100. Example: 1/1/1 votes give
            // 33 each, 99 in total.
            int percentage = (int) (((float) countOf(key) / (float) totalVotes) * 100);
            pollPercentage = pollPercentage + percentage;
            percentages[index++] = percentage;
        }

        // The shortfall goes one point at a time to the leading sorted options that have votes.
        // With 33/33/33 the first becomes 34. Options with zero percent get nothing, so the total
        // can still stay below 100.
        final int diff = 100 - pollPercentage;
        for (int i = 0; i < diff; i++) {
            if (i < size && percentages[i] > 0) {
                // Only adding to poll options with values.
                percentages[i] = percentages[i] + 1;
            }
        }

        // An option missing from the map falls back to its plain truncated share, which is 0
        // because countOf returns 0.
        int i = keys.indexOf(option);
        if (i < 0) {
            LOGW("PollResult", "Could not get accurate poll result");
            return (int) (((float) countOf(option) / (float) totalVotes) * 100);
        }

        return percentages[i];
    }

    public boolean isValid() {
        return votes != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.votes);
        dest.writeString(this.readToken);
	    dest.writeInt(this.downVotes);
	    dest.writeInt(this.upVotes);
    }
}
