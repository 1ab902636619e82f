/*
 * Holds Open Graph metadata for a link, filled from JSON through the Gson key names and passed
 * between Android components as a Parcelable. Callers check isValid before use, read getImageUrl
 * for a thumbnail and call isYouTube to spot video links.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class OpenGraphModel implements Parcelable {
	public static final Parcelable.Creator<OpenGraphModel> CREATOR = new Parcelable.Creator<OpenGraphModel>() {
		@Override
		public OpenGraphModel createFromParcel(Parcel source) {
			return new OpenGraphModel(source);
		}

		@Override
		public OpenGraphModel[] newArray(int size) {
			return new OpenGraphModel[size];
		}
	};
	private static final String SITE_NAME_YOUTUBE = "YouTube";
	@SerializedName("og:title") public String title;
	@SerializedName("og:type") public String type;
	@SerializedName("og:image") public String image;
	@SerializedName("og:url") public String url;
	@SerializedName("og:description") public String description;
	@SerializedName("og:site_name") public String siteName;
	@SerializedName("video:author") public String videoAuthor;
	@SerializedName("video:duration") public long videoDuration;

	public OpenGraphModel() {
	}

	/**
	 * Reads the six strings in the order writeToParcel writes them; videoAuthor and videoDuration
	 * are not carried, so they come back null and zero.
	 */
	protected OpenGraphModel(Parcel in) {
		this.title = in.readString();
		this.type = in.readString();
		this.image = in.readString();
		this.url = in.readString();
		this.description = in.readString();
		this.siteName = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.type);
		dest.writeString(this.image);
		dest.writeString(this.url);
		dest.writeString(this.description);
		dest.writeString(this.siteName);
	}

	/**
	 * On an i.ytimg.com thumbnail ending in /default.jpg, swaps that suffix for /hqdefault.jpg;
	 * any other URL is returned unchanged, and a null image comes back null because its exception
	 * is swallowed.
	 */
	public String getImageUrl() {
		try {
			if (image.contains("i.ytimg.com") && image.endsWith("/default.jpg")) {
				// Use the high quality thumbnail instead of the default one
				return image.replace("/default.jpg", "/hqdefault.jpg");
			}
		} catch (Exception e) {
			/* No-op*/
		}

		return image;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(url);
	}

	public boolean isYouTube() {
		// The match ignores case, so "youtube" also counts; a null siteName gives false.
		return SITE_NAME_YOUTUBE.equalsIgnoreCase(siteName);
	}
}
