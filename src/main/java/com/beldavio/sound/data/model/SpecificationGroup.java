/*
 * Groups a named list of Specification lines under an id and parcels the whole group, nesting each
 * Specification through its own CREATOR so the list crosses as typed entries.
 */
package com.beldavio.sound.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A named section of a product's specifications.
 */
public class SpecificationGroup implements Parcelable {
    private int id;
    private String name;
    /**
     * The no-argument constructor leaves this null, and getSpecificationList returns it as it is,
     * so callers of a group built that way must allow for null.
     */
    private List<Specification> specificationList;

    public SpecificationGroup() {
    }

    private SpecificationGroup(Parcel in) {
        // Same order as writeToParcel
        id = in.readInt();
        name = in.readString();
        // Reads back the list that writeTypedList wrote at the same position, building each entry
        // with Specification.CREATOR.
        specificationList = in.createTypedArrayList(Specification.CREATOR);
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

    public List<Specification> getSpecificationList() {
        return specificationList;
    }

    public void setSpecificationList(List<Specification> specificationList) {
        this.specificationList = specificationList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        // Writing the list last matches the read order in the private constructor; moving it means
        // moving the read too.
        dest.writeTypedList(specificationList);
    }

    public static final Parcelable.Creator<SpecificationGroup> CREATOR = new Parcelable.Creator<SpecificationGroup>() {
        @Override
        public SpecificationGroup createFromParcel(Parcel source) {
            return new SpecificationGroup(source);
        }

        @Override
        public SpecificationGroup[] newArray(int size) {
            return new SpecificationGroup[size];
        }
    };
}
