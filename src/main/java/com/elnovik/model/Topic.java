/*
 * Stores a topic's name, type, locale and followed flag as an ORMLite table row, and passes it
 * between Android components as a Parcelable. Two topics are equal when their name and type match,
 * whatever their id, locale or followed state. Parceling carries the generated id along with the
 * other fields, in the same order for writing and reading.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "topic")
public class Topic implements Parcelable {

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    private String topicName;

    @DatabaseField
    private int topicType;

    @DatabaseField
    private String locale;

    @DatabaseField
    private boolean followed;

    public int getTopicType() {
        return this.topicType;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof Topic) {
            Topic other = (Topic) obj;
            return topicName.equals(other.getTopicName()) && topicType == other.topicType;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result;
        result = this.topicName.hashCode();
        // Adds the type, scaled by 31, to the name's hash. For the same name, types 1 and 2 give
        // hashes that differ by 31, while topics that are equal under equals always share a hash.
        result = result + topicType * 31;
        return result;
    }


    /**
     * ORMLite builds rows through a no-argument constructor, so this must stay even though it does
     * nothing.
     */
    public Topic() {
    }

    protected Topic(Parcel in) {
        id = in.readInt();
        topicName = in.readString();
        topicType = in.readInt();
        locale = in.readString();
        followed = in.readByte() != 0;
    }

    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(topicName);
        dest.writeInt(topicType);
        dest.writeString(locale);
        dest.writeByte((byte) (followed ? 1 : 0));
    }
}
