/*
 * Post entry with a full body and a shorter preview text; a non-empty body wins over the preview
 * for display, image extraction and copying.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Model specifically for Post item.
 *
 */

public class SoapboxPost extends SoapboxEntry {

	public static final Parcelable.Creator<SoapboxPost> CREATOR = new Parcelable.Creator<SoapboxPost>() {
		@Override
		public SoapboxPost createFromParcel(Parcel source) {
			return new SoapboxPost(source);
		}

		@Override
		public SoapboxPost[] newArray(int size) {
			return new SoapboxPost[size];
		}
	};
	public long postID;
	public String body;
	public String previewText;
	public String title;

	public SoapboxPost() {
	}

	/**
	 * Reads after the base fields, mirroring writeToParcel's order: ID, body, preview, title.
	 */
	protected SoapboxPost(Parcel in) {
		super(in);
		this.postID = in.readLong();
		this.body = in.readString();
		this.previewText = in.readString();
		this.title = in.readString();
	}

	@Override
	public int getType() {
		return TYPE_POST;
	}

	@Override
	public long getID() {
		return postID;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.postID);
		dest.writeString(this.body);
		dest.writeString(this.previewText);
		dest.writeString(this.title);
	}

	/**
	 * Scans the body for images, or the preview text when the body is empty.
	 */
	@Override
	public void extractImages() {
		if (!TextUtils.isEmpty(body)) {
			extractImages(body);
		} else {
			extractImages(previewText);
		}
	}

	/**
	 * entry must be a SoapboxPost because of the casts below.
	 */
	@Override
	public void copy(SoapboxEntry entry) {
		super.copy(entry);
		this.postID = entry.getID();
		// Takes the source body; the preview becomes that body when it is non-empty, else the
		// source's own preview. Example: body "" and preview "Hi" give body "" and preview "Hi".
		if (!TextUtils.isEmpty(this.body = entry.getBody())) {
			this.previewText = ((SoapboxPost) entry).body;
		} else {
			this.previewText = ((SoapboxPost) entry).previewText;
		}
	}

	@Override
	public String getBody() {
		return body;
	}

	@Override
	public String getNamedType() {
		return "Post";
	}

	@Override
	public int getCommentType() {
		return 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getPreviewText() {
		if (!TextUtils.isEmpty(body)) {
			return body;
		} else {
			return previewText;
		}
	}
}
