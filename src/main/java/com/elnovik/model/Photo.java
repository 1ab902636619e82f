package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.utilities.ImageViewAspectRatioUtil;

import java.io.Serializable;

/**
 * An image to show for an item: its URL, its size in pixels and its kind (one of the
 * ImageViewAspectRatioUtil constants; 4 marks a video). Loaded by Glide through PhotoModelLoader.
 */
public class Photo implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Narrower images are shown as small images, not across the full width.
     */
    private static final int MIN_LARGE_WIDTH = 300;

    private final String url;
    private int type;
    private int width;
    private int height;

    public Photo(String url) {
        this.url = url;
    }

    /**
     * A positive duration makes a video; a size of -1 means no image, and 0 a thumbnail of unknown
     * size, which counts as small.
     */
    public void setType(int durationSeconds, int width, int height) {
        this.width = width;
        this.height = height;
        if (durationSeconds > 0) {
            type = ImageViewAspectRatioUtil.VIDEO;
        } else if (!hasImage() || width < 0 || height < 0) {
            type = ImageViewAspectRatioUtil.NO_IMAGE;
        } else if (width < MIN_LARGE_WIDTH) {
            type = ImageViewAspectRatioUtil.SMALL_IMAGE;
        } else {
            type = ImageViewAspectRatioUtil.LARGE_IMAGE;
        }
    }

    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The feeds send "None" for an item without a thumbnail.
     */
    public boolean hasImage() {
        return !TextUtils.isEmpty(url) && !url.equalsIgnoreCase("None");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Photo && TextUtils.equals(url, ((Photo) o).url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(url);
    }

    protected Photo(Parcel in) {
        url = in.readString();
        type = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(type);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
