/*
 * Base model for soapbox feed items, holding the author, timing, vote and comment-count fields
 * shared by every entry type. Subclasses name their type and ID, parcel their own fields after the
 * base ones written here, and layer their own fields on top in copy. Image URLs come from the body
 * through extractImages and feed getMainPhoto, which falls back to the Open Graph image.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.model.Badge;
import com.elnovik.model.Comment;
import com.elnovik.model.Photo;
import com.elnovik.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Base class for all {@link SoapboxEntry} 's
 *
 */

public abstract class SoapboxEntry implements Parcelable {

	/**
	 * Type codes that getType returns and toCommentType maps.
	 */
	public static final int TYPE_POLL = 0;
	public static final int TYPE_POST = 1;
	public static final int TYPE_QUESTION = 2;
	public static final int TYPE_ANSWER = 4;
	public static final int TYPE_YOUTUBE_VIDEO = 5;
	public static final int TYPE_TIP = 6;

	public static final String TIP_PREFIX = "[TIP]";
	/**
	 * Holds the regex source \[TIP], with the bracket escaped so it matches the literal prefix.
	 */
	public static final String TIP_PREFIX_REGEX = Pattern.compile("\\[TIP]").pattern();
	public String authorNetwork;
	public String authorNetworkID;
	public String displayName;
	public List<Badge> badges;
	public List<String> imagesUrl;
	public String mailbox;
	public Comment comment;
	public long updateTime;
	public long postTime;


	public OpenGraphModel extras;
	public int totalVotes;
	public int upVotes;
	public int downVotes;
	public int commentsCount;
	public int commentatorsCount;


	public SoapboxEntry() {
	}

	/**
	 * Field order here must mirror writeToParcel exactly; subclasses read their own fields only
	 * after this returns.
	 */
	protected SoapboxEntry(Parcel in) {
		this.postTime = in.readLong();
		this.updateTime = in.readLong();
		this.totalVotes = in.readInt();
		this.upVotes = in.readInt();
		this.downVotes = in.readInt();
		this.commentsCount = in.readInt();
		this.commentatorsCount = in.readInt();
		this.displayName = in.readString();
		this.authorNetwork = in.readString();
		this.authorNetworkID = in.readString();
		this.badges = in.createTypedArrayList(Badge.CREATOR);
		this.mailbox = in.readString();
		this.extras = in.readParcelable(OpenGraphModel.class.getClassLoader());
		this.imagesUrl = in.createStringArrayList();
	}

	/**
	 * Copies author, timing, vote counts, commentsCount and extras; totalVotes, commentatorsCount,
	 * comment and imagesUrl keep their current values.
	 */
	public void copy(SoapboxEntry entry) {
		this.authorNetwork = entry.authorNetwork;
		this.authorNetworkID = entry.authorNetworkID;
		this.badges = entry.badges;
		this.updateTime = entry.updateTime;
		this.upVotes = entry.upVotes;
		this.downVotes = entry.downVotes;
		this.commentsCount = entry.commentsCount;
		this.displayName = entry.displayName;
		this.postTime = entry.postTime;
		this.mailbox = entry.mailbox;
		this.extras = entry.extras;
	}

	public abstract int getType();

	public abstract long getID();

	public abstract String getTitle();

	public String getBody() {
		return "";
	}

	public abstract String getNamedType();

	public abstract int getCommentType();

	public List<String> getImagesUrl() {
		return imagesUrl;
	}

	/**
	 * An empty body returns early and leaves imagesUrl as it was; otherwise the list is replaced
	 * by a copy of what was found, or by an empty list.
	 */
	public final void extractImages(String body) {
		if (TextUtils.isEmpty(body)) {
			return;
		}
		List<String> imagesUrl = CommonUtilities.extractAllImages(body);
		if (imagesUrl == null || imagesUrl.isEmpty()) {
			this.imagesUrl = Collections.emptyList();
		} else {
			this.imagesUrl = new ArrayList<>(imagesUrl);
		}
	}

	/**
	 * Passes an empty string, so in this class it changes nothing; subclasses that hold a body
	 * override it.
	 */
	public void extractImages() {
		extractImages("");
	}

	/**
	 * Prefers the first body image, then the Open Graph image, which may be the upgraded YouTube
	 * thumbnail; returns null when neither exists.
	 */
	public Photo getMainPhoto() {
		// Try to get the image of the body first
		if (getImagesUrl() != null && !getImagesUrl().isEmpty()) {
			String url = getImagesUrl().get(0);
			return new Photo(url);
		}

		// Use the openGraphModel as a fallback
		if (extras != null && !TextUtils.isEmpty(extras.getImageUrl())) {
			return new Photo(extras.getImageUrl());
		}

		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.postTime);
		dest.writeLong(this.updateTime);
		dest.writeInt(this.totalVotes);
		dest.writeInt(this.upVotes);
		dest.writeInt(this.downVotes);
		dest.writeInt(this.commentsCount);
		dest.writeInt(this.commentatorsCount);
		dest.writeString(this.displayName);
		dest.writeString(this.authorNetwork);
		dest.writeString(this.authorNetworkID);
		dest.writeTypedList(this.badges);
		dest.writeString(this.mailbox);
		dest.writeParcelable(this.extras, flags);
		dest.writeStringList(this.imagesUrl);
	}

	public boolean isPost() {
		return getType() == TYPE_POST;
	}

	public boolean isPoll() {
		return getType() == TYPE_POLL;
	}

	public boolean isEditable() {
		return true;
	}

	/**
	 * Maps entry type codes to comment type codes; TYPE_YOUTUBE_VIDEO, TYPE_TIP and any unknown
	 * code give -1.
	 */
	public static int toCommentType(int entryType) {
		switch (entryType) {
			case TYPE_POLL:
				return 2;

			case TYPE_QUESTION:
				return 3;

			case TYPE_ANSWER:
				return 2;

			case TYPE_POST:
				return 1;
		}
		return -1;
	}
}
