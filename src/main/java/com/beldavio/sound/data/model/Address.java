/*
 * Holds an organization's postal address as four text fields, builds a one-line form of it for
 * display, and passes it between Android components through a Parcel. The private Parcel
 * constructor, reached only through CREATOR, reads the fields in exactly the order writeToParcel
 * writes them, so the two must always change together.
 */
package com.beldavio.sound.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.beldavio.sound.util.StringUtil;

/**
 * The postal address of an organization. Not to be confused with android.location.Address.
 */
public class Address implements Parcelable {
    private String address;
    private String city;
    private String state;
    private String country;

    public Address() {
    }

    private Address(Parcel in) {
        // Same order as writeToParcel
        address = in.readString();
        city = in.readString();
        state = in.readString();
        country = in.readString();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * One line: street, city, state and country joined by ", ", leaving out empty parts.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        // Example: address "12 Main St", city null, state " CA ", country "US" gives "12 Main St,
        // CA, US". The separator is added only once the builder already holds text, so there is
        // never a leading or doubled comma.
        for (String part : new String[] {address, city, state, country}) {
            if (!StringUtil.isEmpty(part)) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(part.trim());
            }
        }

        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(country);
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel source) {
            return new Address(source);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
