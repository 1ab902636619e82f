/*
 * Holds one block of article content (HTML text, an image or video source, or an ad slot marker)
 * tagged with one of the type constants, and makes it Parcelable so lists of blocks can travel in
 * Bundles or Intents. writeToParcel writes the type first and then rawData, and the Parcel
 * constructor must read them back in that same order.
 */
package com.elnovik.fullcontent;

import android.os.Parcel;
import android.os.Parcelable;

public class FullContentItem implements Parcelable {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_AD = 1;

    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VIDEO = 3;

    /**
     * What this holds depends on type: HTML markup for text, a src value for image or video, and
     * null for ad markers as the provider builds them.
     */
    String rawData;
    int type;

    public FullContentItem(String rawData, int type) {
        this.rawData = rawData;
        this.type = type;
    }

    @Override
    public String toString() {
        return "FullContentItem{" +
                "rawData=" + rawData +
                ", type=" + type +
                '}';
    }

    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.rawData);
    }

    protected FullContentItem(Parcel in) {
        this.type = in.readInt();
        this.rawData = in.readString();
    }

    public static final Parcelable.Creator<FullContentItem> CREATOR = new Parcelable.Creator<FullContentItem>() {
        @Override
        public FullContentItem createFromParcel(Parcel source) {
            return new FullContentItem(source);
        }

        @Override
        public FullContentItem[] newArray(int size) {
            return new FullContentItem[size];
        }
    };
}
