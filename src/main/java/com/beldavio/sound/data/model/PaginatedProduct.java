package com.beldavio.sound.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product from the global search, which also carries the gear it belongs to (may be null).
 */
public class PaginatedProduct extends Product {
    private Gear gear;

    public PaginatedProduct() {
    }

    private PaginatedProduct(Parcel in) {
        // Product's fields first, then the gear, as in writeToParcel
        super(in);
        gear = in.readParcelable(Gear.class.getClassLoader());
    }

    public Gear getGear() {
        return gear;
    }

    public void setGear(Gear gear) {
        this.gear = gear;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null gear is written as null and read back as null.
        dest.writeParcelable(gear, flags);
    }

    /**
     * Its own creator is needed, because Product.CREATOR would build a plain Product and leave the
     * gear unread.
     */
    public static final Parcelable.Creator<PaginatedProduct> CREATOR = new Parcelable.Creator<PaginatedProduct>() {
        @Override
        public PaginatedProduct createFromParcel(Parcel source) {
            return new PaginatedProduct(source);
        }

        @Override
        public PaginatedProduct[] newArray(int size) {
            return new PaginatedProduct[size];
        }
    };
}
