/*
 * Parcelable holder for a comment post or reply: a type code, the text, a cluster id, a target id
 * and an optional parent comment. The static factories fill these fields. The article factories
 * fix type 0 and set clusterId. The soapbox factories take the type and id from the entry or the
 * caller and leave clusterId at 0. getStringType maps codes 1 to 4 to words and returns an empty
 * string for anything else, including the article type 0.
 */
package com.elnovik.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.model.Comment;
import com.elnovik.model.RelatedItems;

public class CommentPostData implements Parcelable {
    /**
     * 0 marks an article; for soapbox data the value comes from the caller or
     * SoapboxEntry.getCommentType.
     */
    public int type;
    public String comment;
    public long clusterId;
    /**
     * Holds the article id or the soapbox entry id, depending on type.
     */
    public long id;
    /**
     * Null for a top-level comment; set when the post replies to an existing comment.
     */
    public Comment parent;

    /**
     * Private, so instances come only from the factories or from a Parcel.
     */
    private CommentPostData() {
    }

    /**
     * type: 0
     *
     * @param content   the content
     * @param clusterId the clusterId
     * @param articleId the articleId
     * @return the instance
     */
    public static CommentPostData createForArticle(String content, long clusterId, long articleId) {
        return createForArticle(content, null, clusterId, articleId);
    }

    public static CommentPostData createForArticle(long clusterId, long articleId) {
        return createForArticle("", null, clusterId, articleId);
    }

    public static CommentPostData createForArticle(String content, Comment parentComment, long clusterId, long articleId) {
        CommentPostData data = new CommentPostData();
        data.type = 0;
        data.comment = content;
        data.clusterId = clusterId;
        data.id = articleId;
        data.parent = parentComment;
        return data;
    }

    public static CommentPostData createWithArticleIds(RelatedItems relatedItem) {
        // relatedItem.clusters must be non-null, since its clusterID is read directly.
        return createForArticle("", null, relatedItem.clusters.clusterID, relatedItem.itemID);
    }

    public static CommentPostData createWithSoapboxIds(SoapboxEntry soapboxEntry) {
        return createForSoapbox("", null, soapboxEntry.getCommentType(), soapboxEntry.getID());
    }

    public static CommentPostData createForSoapbox(String comment, SoapboxEntry soapboxEntry) {
        return createForSoapbox(comment, null, soapboxEntry.getCommentType(), soapboxEntry.getID());
    }

    public static CommentPostData createForSoapbox(SoapboxEntry soapboxEntry) {
        return createForSoapbox("", soapboxEntry);
    }

    /**
     * clusterId is not set here and stays 0.
     */
    public static CommentPostData createForSoapbox(String comment, Comment comment2Reply, int type, long id) {
        CommentPostData data = new CommentPostData();
        data.type = type;
        data.comment = comment;
        data.parent = comment2Reply;
        data.id = id;
        return data;
    }

    public String getStringType() {
        return getStringType(type);
    }

    public static String getStringType(int type) {
        if (type == 1) {
            return "post";
        } else if (type == 2) {
            return "poll";
        } else if (type == 3) {
            return "question";
        } else if (type == 4) {
            return "answer";
        }
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor: type, id,
        // clusterId, parent, comment.
        dest.writeInt(this.type);
        dest.writeLong(this.id);
        dest.writeLong(this.clusterId);
        dest.writeParcelable(this.parent, flags);
        dest.writeString(this.comment);
    }

    protected CommentPostData(Parcel in) {
        this.type = in.readInt();
        this.id = in.readLong();
        this.clusterId = in.readLong();
        // Comment's class loader is needed so the parcel can rebuild the parent as a Comment.
        this.parent = in.readParcelable(Comment.class.getClassLoader());
        this.comment = in.readString();
    }

    public static final Parcelable.Creator<CommentPostData> CREATOR = new Parcelable.Creator<CommentPostData>() {
        @Override
        public CommentPostData createFromParcel(Parcel source) {
            return new CommentPostData(source);
        }

        @Override
        public CommentPostData[] newArray(int size) {
            return new CommentPostData[size];
        }
    };
}
