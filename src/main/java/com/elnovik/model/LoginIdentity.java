/*
 * Represents one login identity, made up of a network, a user name and a server key, plus a
 * display name and a root flag. toJsonObject builds the JSON form shown below from three of these
 * fields, and Parcelable copies all five fields in a fixed order.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

/**
 * ***************************************************************************************************
 * LoginIdentity
 * <p>
 * actual json of this object looks like this -
 * { "networkName":"GoogleNews", "userName":"sample_user", "serverKey":"somebase64stringhere" }
 * <p>
 * ***************************************************************************************************
 */
public class LoginIdentity implements Parcelable {

    public String userName;
    public String networkName;
    public String serverKey;

    public String displayName;
    public boolean rootIdentity;

    /**
     * This constructor leaves serverKey null and rootIdentity false.
     */
    public LoginIdentity(String userName, String networkName, String displayName) {
        this.userName = userName;
        this.networkName = networkName;
        this.displayName = displayName;
    }

    /**
     * Only an exact, case-sensitive match of "AndroidDevice" counts as anonymous. The constant is
     * on the left, so a null networkName returns false.
     */
    public boolean isAnonymous() {
        return "AndroidDevice".equals(networkName);
    }

    /**
     * Only networkName, userName and serverKey are included; displayName and rootIdentity are left
     * out. Gson stores a null field as JSON null.
     */
    public JsonObject toJsonObject() {
        JsonObject json = new JsonObject();
        json.addProperty("networkName", networkName);
        json.addProperty("userName", userName);
        json.addProperty("serverKey", serverKey);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userName);
        dest.writeString(this.networkName);
        dest.writeString(this.serverKey);
        dest.writeString(this.displayName);
        // Parcel has no boolean writer here, so the flag is stored as the byte 1 or 0, and the
        // reader treats any non-zero byte as true.
        dest.writeByte(this.rootIdentity ? (byte) 1 : (byte) 0);
    }

    public LoginIdentity() {
    }

    protected LoginIdentity(Parcel in) {
        this.userName = in.readString();
        this.networkName = in.readString();
        this.serverKey = in.readString();
        this.displayName = in.readString();
        this.rootIdentity = in.readByte() != 0;
    }

    public static final Parcelable.Creator<LoginIdentity> CREATOR = new Parcelable.Creator<LoginIdentity>() {
        @Override
        public LoginIdentity createFromParcel(Parcel source) {
            return new LoginIdentity(source);
        }

        @Override
        public LoginIdentity[] newArray(int size) {
            return new LoginIdentity[size];
        }
    };

    /**
     * Prints every field, serverKey included.
     */
    @Override
    public String toString() {
        return "LoginIdentity{" +
                "userName='" + userName + '\'' +
                ", networkName='" + networkName + '\'' +
                ", serverKey='" + serverKey + '\'' +
                ", displayName='" + displayName + '\'' +
                ", rootIdentity=" + rootIdentity +
                '}';
    }
}
