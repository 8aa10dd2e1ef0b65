/*
 * Holds one company as filled by several server calls, with lists of links and nested
 * organizations, and flattens itself into a Parcel to pass between Android components.
 * writeToParcel and the private Parcel constructor walk the thirteen fields in the same order,
 * using the matching write/read pair for each kind: strings, a string list, a nested Address
 * parcelable, typed MediaLink lists and a typed list of Organizations. A new field must go at the
 * same position in both.
 */
package com.beldavio.sound.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A company: a reseller, integrator or rental company in search lists (with its distance), the
 * full detail of one, or a product's manufacturer (id, name and website only). The distance is
 * kept as the server's text.
 */
public class Organization implements Parcelable {
    private int id;
    private String name;
    private String shortName;
    private String image;
    private String website;
    private List<String> productTypes;
    private Address address;
    private String distance;
    private String description;
    private String phoneNumber;
    private List<MediaLink> social;
    private List<MediaLink> mediaLinks;
    /**
     * Product lines are themselves Organizations, so parceling recurses through them, and each
     * nested entry carries its own lists in turn.
     */
    private List<Organization> productLines;

    public Organization() {
    }

    private Organization(Parcel in) {
        // Same order as writeToParcel
        id = in.readInt();
        name = in.readString();
        shortName = in.readString();
        image = in.readString();
        website = in.readString();
        productTypes = in.createStringArrayList();
        // Address is read with its own class loader so its CREATOR can be found; a null address
        // written by writeParcelable reads back as null.
        address = in.readParcelable(Address.class.getClassLoader());
        distance = in.readString();
        description = in.readString();
        phoneNumber = in.readString();
        // A null list written by writeTypedList comes back as null, not as an empty list, so
        // callers still need null checks after a round trip.
        social = in.createTypedArrayList(MediaLink.CREATOR);
        mediaLinks = in.createTypedArrayList(MediaLink.CREATOR);
        // Organization.CREATOR is already initialized while any instance is being read, so this
        // constructor can use it for the nested lines.
        productLines = in.createTypedArrayList(Organization.CREATOR);
    }

    public int getId() {
        return id;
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

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public List<String> getProductTypes() {
        return productTypes;
    }

    public void setProductTypes(List<String> productTypes) {
        this.productTypes = productTypes;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public List<MediaLink> getSocial() {
        return social;
    }

    public void setSocial(List<MediaLink> social) {
        this.social = social;
    }

    public List<MediaLink> getMediaLinks() {
        return mediaLinks;
    }

    public void setMediaLinks(List<MediaLink> mediaLinks) {
        this.mediaLinks = mediaLinks;
    }

    public List<Organization> getProductLines() {
        return productLines;
    }

    public void setProductLines(List<Organization> productLines) {
        this.productLines = productLines;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is a primitive int and is always written, so an unset id travels as 0.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeString(image);
        dest.writeString(website);
        dest.writeStringList(productTypes);
        // writeParcelable records the concrete class along with the data, and readParcelable uses
        // that to pick the creator.
        dest.writeParcelable(address, flags);
        dest.writeString(distance);
        dest.writeString(description);
        dest.writeString(phoneNumber);
        dest.writeTypedList(social);
        dest.writeTypedList(mediaLinks);
        dest.writeTypedList(productLines);
    }

    public static final Parcelable.Creator<Organization> CREATOR = new Parcelable.Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel source) {
            return new Organization(source);
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };
}
