/*
 * Holds one product, from the thin search-result form to the full detail with specifications, and
 * parcels itself so it can be passed between Android components. The protected Parcel constructor
 * reads the fields in the same order writeToParcel writes them. PaginatedProduct calls it first
 * and then reads its own gear, so a field added here must go at the same place in both methods, or
 * the subclass data will be read from the wrong bytes.
 */
package com.beldavio.sound.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A product. Search results fill the fields up to is_obsolete; the detail call fills them all.
 * is_active and is_obsolete hold "1" or "0".
 */
public class Product implements Parcelable {
    private int id;
    private String model;
    private String image;
    private String description;
    /**
     * Manufacturer reuses Organization with most fields unset; those fields are parceled as nulls
     * and come back as nulls.
     */
    private Organization manufacturer;
    private String product_type;
    /**
     * Kept as the server's "1" or "0" text rather than a boolean, so callers compare strings, not
     * booleans.
     */
    private String is_active;
    private String is_obsolete;
    private String code;
    private String manual;
    private List<MediaLink> media;
    /**
     * Unlike is_active, these flags are real booleans, parceled as one byte each.
     */
    private boolean hasWhereToBuy;
    private boolean hasWhereToRent;
    private List<SpecificationGroup> specificationGroupList;

    public Product() {
    }

    /**
     * Protected, unlike the other models, so a subclass can read Product's fields before its own.
     */
    protected Product(Parcel in) {
        // Same order as writeToParcel
        id = in.readInt();
        model = in.readString();
        image = in.readString();
        description = in.readString();
        manufacturer = in.readParcelable(Organization.class.getClassLoader());
        product_type = in.readString();
        is_active = in.readString();
        is_obsolete = in.readString();
        code = in.readString();
        manual = in.readString();
        media = in.createTypedArrayList(MediaLink.CREATOR);
        // Reads one byte per flag; any non-zero value counts as true, matching the 1 or 0 that
        // writeToParcel writes.
        hasWhereToBuy = in.readByte() != 0;
        hasWhereToRent = in.readByte() != 0;
        // SpecificationGroup.CREATOR rebuilds each group; a list left null, as in search results,
        // reads back as null.
        specificationGroupList = in.createTypedArrayList(SpecificationGroup.CREATOR);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Organization getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(Organization manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getProduct_type() {
        return product_type;
    }

    public void setProduct_type(String product_type) {
        this.product_type = product_type;
    }

    public String getIs_active() {
        return is_active;
    }

    public void setIs_active(String is_active) {
        this.is_active = is_active;
    }

    public String getIs_obsolete() {
        return is_obsolete;
    }

    public void setIs_obsolete(String is_obsolete) {
        this.is_obsolete = is_obsolete;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getManual() {
        return manual;
    }

    public void setManual(String manual) {
        this.manual = manual;
    }

    public List<MediaLink> getMedia() {
        return media;
    }

    public void setMedia(List<MediaLink> media) {
        this.media = media;
    }

    public boolean hasWhereToBuy() {
        return hasWhereToBuy;
    }

    public void setHasWhereToBuy(boolean hasWhereToBuy) {
        this.hasWhereToBuy = hasWhereToBuy;
    }

    public boolean hasWhereToRent() {
        return hasWhereToRent;
    }

    public void setHasWhereToRent(boolean hasWhereToRent) {
        this.hasWhereToRent = hasWhereToRent;
    }

    public List<SpecificationGroup> getSpecificationGroupList() {
        return specificationGroupList;
    }

    public void setSpecificationGroupList(List<SpecificationGroup> specificationGroupList) {
        this.specificationGroupList = specificationGroupList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each call appends to the parcel in turn, and a subclass that calls super.writeToParcel
        // adds its own fields after the last one here.
        dest.writeInt(id);
        dest.writeString(model);
        dest.writeString(image);
        dest.writeString(description);
        dest.writeParcelable(manufacturer, flags);
        dest.writeString(product_type);
        dest.writeString(is_active);
        dest.writeString(is_obsolete);
        dest.writeString(code);
        dest.writeString(manual);
        dest.writeTypedList(media);
        // Flags go out as the bytes 1 or 0, which the byte reads in the constructor expect.
        dest.writeByte((byte) (hasWhereToBuy ? 1 : 0));
        dest.writeByte((byte) (hasWhereToRent ? 1 : 0));
        dest.writeTypedList(specificationGroupList);
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel source) {
            // Always builds a plain Product; a PaginatedProduct is rebuilt only through its own
            // CREATOR.
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
