package com.beldavio.sound.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A gear type (product category). The key is the API data type, the icon a server-relative
 * path.
 */
public class Gear implements Parcelable {
    private String key;
    private String label;
    private String icon;

    public Gear() {
    }

    private Gear(Parcel in) {
        // Same order as writeToParcel
        key = in.readString();
        label = in.readString();
        icon = in.readString();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The label, which analytics logs as the data type.
     */
    @Override
    public String toString() {
        // Null when no label is set, so String.valueOf gives "null".
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: key, label, icon.
        dest.writeString(key);
        dest.writeString(label);
        dest.writeString(icon);
    }

    public static final Parcelable.Creator<Gear> CREATOR = new Parcelable.Creator<Gear>() {
        @Override
        public Gear createFromParcel(Parcel source) {
            return new Gear(source);
        }

        @Override
        public Gear[] newArray(int size) {
            return new Gear[size];
        }
    };
}
