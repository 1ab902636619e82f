/*
 * Models one comment and the tree of replies under it, along with vote counts, author network and
 * badges. count and flatten walk the reply tree depth-first, and getComment indexes into that
 * pre-order listing. Parent links are set by flatten, by the parcel constructor or by setParent,
 * and isReply reads those links. Equality and hashing go by id alone, and the natural order puts
 * the newest time first. Parceling writes the replies recursively and rebuilds each reply's parent
 * when the tree is read back.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class Comment implements Comparable<Comment>, Parcelable {

    public long id;
    public long time;
    public int upVotes;
    public int downVotes;
    public long clusterId;
    public long articleId;
    public String displayName;
    public String body;
    public String authorNetwork;
    public String authorNetworkID;

    public List<Comment> replies;
    public List<Comment> flatten;
    public Comment parent;
    public List<Badge> badges;

    /**
     * These are integer type codes from -1 to 4. The CommentType annotation below is kept in
     * source only (RetentionPolicy.SOURCE).
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_SOAPBOX_POST = 1;
    public static final int TYPE_SOAPBOX_POLL = 2;
    public static final int TYPE_SOAPBOX_QUESTION = 3;
    public static final int TYPE_SOAPBOX_ANSWER = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface CommentType {
    }

    public String getBody() {
        return body;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getUpVotes() {
        return upVotes;
    }

    public int getDownVotes() {
        return downVotes;
    }

    public String getAuthorNetwork() {
        return authorNetwork;
    }

    public String getAuthorNetworkID() {
        return authorNetworkID;
    }

    public List<Comment> getReplies() {
        return replies;
    }

    /**
     * Counts this comment plus every descendant, recursing through replies; a leaf returns 1. For
     * example, a comment whose single reply has two replies of its own gives the reply 1 + 2 = 3,
     * and then 3 + 1 = 4.
     */
    public int count() {
        if (replies == null || replies.isEmpty())
            return 1;
        else {
            int total = 0;
            for (Comment reply : replies) {
                total += reply.count();
            }
            total += 1;
            return total;
        }
    }

    /**
     * Position 0 is this comment, and any other position indexes the pre-order list from
     * flatten(). count() equals the size of that list, and each call recomputes both the count and
     * the list.
     */
    public Comment getComment(int pos) {
        if (pos > count()) {
            throw new RuntimeException("Size was " + count() + " but pos " + pos);
        }
        if (pos == 0)
            return this;
        return flatten().get(pos);
    }

    /**
     * Rebuilds the list on every call and replaces the flatten field with it. The order is this
     * comment, then each reply's whole subtree in reply order: A with replies B (which has reply
     * C) and D yields [A, B, C, D]. As a side effect, every reply's parent is pointed at its
     * enclosing comment.
     */
    public List<Comment> flatten() {
        flatten = new ArrayList<>();
        flatten.add(this);
        if (replies != null) {
            for (Comment comment : replies) {
                comment.setParent(this);
                flatten.addAll(comment.flatten());
            }
        }
        return flatten;
    }

    /**
     * The match is case-insensitive, so "facebook" counts. The isEmpty check makes a null or empty
     * authorNetwork return false before equalsIgnoreCase runs.
     */
    public boolean isFacebook() {
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Facebook");
    }

    public boolean isTwitter() {
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Twitter");
    }

    public boolean isGoogle() {
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Google");
    }

    /**
     * Vote counters change by one with no bounds check, so the dec methods can drive a count below
     * zero.
     */
    public void incUpvote() {
        upVotes++;
    }

    public void incDownvote() {
        downVotes++;
    }

    public void decUpvote() {
        upVotes--;
    }

    public void decDownvote() {
        downVotes--;
    }

    public void setUpVotes(int upVotes) {
        this.upVotes = upVotes;
    }

    public void setDownVotes(int downVotes) {
        this.downVotes = downVotes;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAuthorNetworkID(String authorNetworkID) {
        this.authorNetworkID = authorNetworkID;
    }

    public void setAuthorNetwork(String authorNetwork) {
        this.authorNetwork = authorNetwork;
    }

    /**
     * Folds the 64-bit id into 32 bits by XOR-ing its high and low halves. This matches equals,
     * which also looks only at id, so two comments with the same id but different bodies are
     * equal.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        return ((obj instanceof Comment) && ((Comment) obj).getId() == this.getId());
    }

    public void setParent(Comment comment) {
        this.parent = comment;
    }

    public Comment getParent() {
        return parent;
    }

    public boolean isReply() {
        return parent != null;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Sorts by time, descending. With times 200 and 100, diff is 100 > 0, so the method returns -1
     * and the comment at 200 sorts first.
     */
    @Override
    public int compareTo(Comment o) {
        long diff = getTime() - o.getTime();
        if (diff > 0) {
            return -1;
        } else if (diff < 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the first badge whose badgeType equals Badge.TYPE_READER. It returns null when
     * badges is null, is empty, or has no match.
     */
    public Badge getReaderBadge() {
        if (badges == null || badges.isEmpty())
            return null;
        for (Badge badge : badges) {
            if (com.elnovik.model.Badge.TYPE_READER.equals(badge.badgeType))
                return badge;
        }
        return null;
    }

    /**
     * The write order here must match the read order in the Parcel constructor field for field;
     * changing one without the other shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.body);
        dest.writeLong(this.id);
        dest.writeLong(this.time);
        dest.writeString(this.displayName);
        dest.writeInt(this.upVotes);
        dest.writeInt(this.downVotes);
        dest.writeString(this.authorNetwork);
        dest.writeString(this.authorNetworkID);
        // Replies are written but the parent is not; each reply's parent is restored from the
        // enclosing comment when read.
        dest.writeList(this.replies);
        dest.writeLong(this.clusterId);
        dest.writeLong(this.articleId);
        // Writes a null placeholder into the slot that the constructor reads back into parent,
        // which keeps both sequences aligned.
        dest.writeParcelable(null, flags);
        dest.writeTypedList(this.badges);
    }

    public Comment() {
    }

    protected Comment(Parcel in) {
        this.body = in.readString();
        this.id = in.readLong();
        this.time = in.readLong();
        this.displayName = in.readString();
        this.upVotes = in.readInt();
        this.downVotes = in.readInt();
        this.authorNetwork = in.readString();
        this.authorNetworkID = in.readString();
        // After reading, replies is always non-null, even if it was null when written.
        this.replies = new ArrayList<Comment>();
        in.readList(this.replies, Comment.class.getClassLoader());
        for (Comment reply : this.replies) {
            reply.setParent(this);
        }
        this.clusterId = in.readLong();
        this.articleId = in.readLong();
        // Reads back the null placeholder, so every comment comes out of a parcel with no parent.
        // For a reply, the enclosing comment sets the parent in the loop above once readList has
        // returned.
        this.parent = in.readParcelable(Comment.class.getClassLoader());
        this.badges = in.createTypedArrayList(Badge.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
