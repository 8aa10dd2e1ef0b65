/*
 * Carries one product specification line (id, name, value) as a Parcelable, so it can pass between
 * Android components by writing and reading its three fields in one fixed order.
 */
package com.beldavio.sound.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One specification line of a product: a name and its value, which may be HTML.
 */
public class Specification implements Parcelable {
    private int id;
    private String name;
    private String value;

    public Specification() {
    }

    /**
     * Used only by CREATOR, so a new field needs its read added here and its write added in
     * writeToParcel at the same position.
     */
    private Specification(Parcel in) {
        // Same order as writeToParcel
        id = in.readInt();
        name = in.readString();
        value = in.readString();
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(value);
    }

    /**
     * Required by Parcelable; newArray gives an array of nulls of the asked size.
     */
    public static final Parcelable.Creator<Specification> CREATOR = new Parcelable.Creator<Specification>() {
        @Override
        public Specification createFromParcel(Parcel source) {
            return new Specification(source);
        }

        @Override
        public Specification[] newArray(int size) {
            return new Specification[size];
        }
    };
}
