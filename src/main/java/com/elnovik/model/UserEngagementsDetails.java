/*
 * Carries the payload of an engagement event: vote and point counts, the related item, comment,
 * badge and poll data, and the first user involved. getPhoto builds a Photo lazily from the first
 * image name. getSoapboxType maps the engagement type and object type to a numeric soapbox type.
 * The object and its nested FirstUser both move through Parcels, and each reader mirrors its
 * writer's field order.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.utilities.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserEngagementsDetails implements Parcelable {

    public int upvotes;
    public int downvotes;
    public int points;
    public int upvotesTotal;
    public int upvotesAfterMe;
    public long itemId;
    public String headline;
    public List<String> moreImageNames;
    public FirstUser firstUser;
    public Photo photo;
    public long commentId;
    public String commentType;
    public String badgeType;
    public int daysAway;
    public int numReplies;
    public String subsystem;
    public int ownedLevel;
    public long pollID;
    public ArrayList<String> options;
    public int totalVotes;
    public String objectType;
    public long objectID;


    /**
     * When no usable image exists, photo stays null, so every call runs updatePhoto again and
     * returns null again.
     */
    public Photo getPhoto() {
        if (photo == null)
            updatePhoto();

        return photo;
    }

    /**
     * Looks only at the first image name. ImageLoader reports an unknown dimension as -1, and a
     * URL is produced only when both width and height are known. Otherwise the method leaves photo
     * as it was.
     */
    public void updatePhoto() {
        String url = null;
        int width = 0;
        int height = 0;

        if (moreImageNames != null && !moreImageNames.isEmpty()) {
            String image = moreImageNames.get(0);
            int[] resolution = ImageLoader.getImageResolution(image);
            if (resolution[0] != -1 && resolution[1] != -1) {
                width = resolution[0];
                height = resolution[1];
                url = ImageLoader.getImageUrl(image);
            }
        }

        if (url != null) {
            photo = new Photo(url);
            // Passes 0 in the position where RelatedItems passes its duration in seconds.
            photo.setType(0, width, height);
        }
    }

    /**
     * Nested Parcelable for the first user involved. networkUserId has no public setter and is
     * filled only by the Parcel constructor or by code in this package.
     */
    public static class FirstUser implements Parcelable {

        public String displayName;
        public String networkName;
        String networkUserId;

        public String getDisplayName() {
            return displayName;
        }

        public String getNetworkName() {
            return networkName;
        }

        public String getNetworkUserId() {
            return networkUserId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(displayName);
            dest.writeString(networkName);
            dest.writeString(networkUserId);
        }

        public FirstUser() {
        }

        protected FirstUser(Parcel in) {
            displayName = in.readString();
            networkName = in.readString();
            networkUserId = in.readString();
        }

        public static final Creator<FirstUser> CREATOR = new Creator<FirstUser>() {
            @Override
            public FirstUser createFromParcel(Parcel in) {
                return new FirstUser(in);
            }

            @Override
            public FirstUser[] newArray(int size) {
                return new FirstUser[size];
            }
        };
    }

    public boolean isArticleComment() {
        // Calling equals on the literal makes a null commentType return false instead of throwing.
        return "article".equals(commentType);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    // 0 = poll, 1 = comment, 2 = question, 4 = answer
    public int getSoapboxType(String engagementType) {
        // A poll-votes engagement is type 0 whatever objectType or commentType hold.
        if (UserEngagement.TYPE_POLL_VOTES.equals(engagementType)) {
            return 0;
        }

        // objectType wins when it is non-empty; otherwise commentType decides. With objectType
        // null and commentType "answer" the result is 4. Any unrecognised or null value falls
        // through to 1.
        String type = !TextUtils.isEmpty(objectType) ? objectType : commentType;

        if ("poll".equals(type)) {
            return 0;
        } else if ("question".equals(type)) {
            return 2;
        } else if ("answer".equals(type)) {
            return 4;
        } else {
            return 1;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // numReplies is written sixth, not in declaration order. The Parcel constructor reads it
        // in the same position, so both must change together.
        dest.writeInt(upvotes);
        dest.writeInt(downvotes);
        dest.writeInt(points);
        dest.writeInt(upvotesTotal);
        dest.writeInt(upvotesAfterMe);
        dest.writeInt(numReplies);
        dest.writeLong(itemId);
        dest.writeString(headline);
        dest.writeStringList(moreImageNames);
        dest.writeParcelable(firstUser, flags);
        dest.writeParcelable(photo, flags);
        dest.writeLong(commentId);
        dest.writeString(commentType);
        dest.writeString(badgeType);
        dest.writeInt(daysAway);
        dest.writeString(subsystem);
        dest.writeInt(ownedLevel);
        dest.writeLong(pollID);
        dest.writeStringList(options);
        dest.writeInt(totalVotes);
        dest.writeString(objectType);
        dest.writeLong(objectID);
    }

    public UserEngagementsDetails() {
    }

    protected UserEngagementsDetails(Parcel in) {
        upvotes = in.readInt();
        downvotes = in.readInt();
        points = in.readInt();
        upvotesTotal = in.readInt();
        upvotesAfterMe = in.readInt();
        numReplies = in.readInt();
        itemId = in.readLong();
        headline = in.readString();
        // createStringArrayList returns null when a null list was written, so moreImageNames and
        // options stay null across the round trip.
        moreImageNames = in.createStringArrayList();
        firstUser = in.readParcelable(FirstUser.class.getClassLoader());
        // A cached photo is parceled too, so a restored object does not need to rebuild it in
        // getPhoto.
        photo = in.readParcelable(Photo.class.getClassLoader());
        commentId = in.readLong();
        commentType = in.readString();
        badgeType = in.readString();
        daysAway = in.readInt();
        subsystem = in.readString();
        ownedLevel = in.readInt();
        pollID = in.readLong();
        options = in.createStringArrayList();
        totalVotes = in.readInt();
        objectType = in.readString();
        objectID = in.readLong();
    }

    public static final Creator<UserEngagementsDetails> CREATOR = new Creator<UserEngagementsDetails>() {
        @Override
        public UserEngagementsDetails createFromParcel(Parcel in) {
            return new UserEngagementsDetails(in);
        }

        @Override
        public UserEngagementsDetails[] newArray(int size) {
            return new UserEngagementsDetails[size];
        }
    };
}
