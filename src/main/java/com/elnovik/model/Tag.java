/*
 * Describes a named tag with a count, color, item link and cluster link, and passes between
 * Android components as a Parcelable. Identity rests on the name alone, because equals and
 * hashCode ignore every other field. For example, a HashSet holding a tag named "x" with count 3
 * rejects another "x" with count 5. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Tag implements Parcelable {
    String name;
    int count;
    int color;
    long itemId;
    String hexColor;
    boolean clusterBound;
    long clusterId;

    public Tag(String name) {
        this.name = name;
    }

    public Tag(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public Tag(String name, long itemId) {
        this.name = name;
        this.itemId = itemId;
    }

    /**
     * Copies all seven fields. hexColor and clusterBound have no setters, so this constructor and
     * the Parcel constructor are the only shown ways to give them values.
     */
    public Tag(Tag tag) {
        this.name = tag.name;
        this.count = tag.count;
        this.color = tag.color;
        this.itemId = tag.itemId;
        this.clusterId = tag.clusterId;
        this.clusterBound = tag.clusterBound;
        this.hexColor = tag.hexColor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getCount() {
        return count;
    }

    /**
     * Overrides equals together with hashCode, so equal tags land in the same hash bucket of a
     * HashSet or HashMap key.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (name == null) {
            return false;
        }
        return o instanceof Tag && this.name.equals(((Tag) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    public long getItemId() {

        return this.itemId;
    }

    @Override
    public String toString() {
        // Joins name, count and itemId with " , ". For name "x", count 3 and itemId 7 it yields "x
        // , 3 , 7".
        return name
                .concat(" , ")
                .concat(String.valueOf(this.count))
                .concat(" , ".concat(String.valueOf(this.itemId)));
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public boolean isClusterBound() {
        return clusterBound;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public String getHexColor() {
        return this.hexColor;
    }

    protected Tag(Parcel in) {
        name = in.readString();
        count = in.readInt();
        color = in.readInt();
        itemId = in.readLong();
        hexColor = in.readString();
        // The boolean travels as a byte, 1 for true and 0 for false, matching writeToParcel. Any
        // nonzero byte reads back as true.
        clusterBound = in.readByte() != 0;
        clusterId = in.readLong();
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adding or reordering a field needs the same change in the Parcel constructor; otherwise
     * every later field reads the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeInt(color);
        dest.writeLong(itemId);
        dest.writeString(hexColor);
        dest.writeByte((byte) (clusterBound ? 1 : 0));
        dest.writeLong(clusterId);
    }
}
