/*
 * Writes a Product, and a PaginatedProduct, into a real Parcel and reads them back, then checks
 * that nested objects survive. The nested objects are the manufacturer, media links, specification
 * groups with their specifications, and the gear. product501 fills either type with the same
 * values, and roundTrip performs the write, rewind and read.
 */
package com.beldavio.sound.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Products travel between screens as Parcelable extras; a real Parcel round trip, as when the
 * extras are parcelled.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductParcelTest {

    /**
     * Writes with writeParcelable, which records the concrete class, so the read returns a
     * PaginatedProduct when one was written. The unchecked cast means a T that does not match
     * fails with ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(parcelable, 0);
            // Rewinds to the start; without this, reading would begin after the written data and
            // find nothing.
            parcel.setDataPosition(0);
            // Product's class loader is needed to find the app's Parcelable classes when the
            // object is recreated.
            return (T) parcel.readParcelable(Product.class.getClassLoader());
        } finally {
            // Recycling in finally returns the parcel to the pool even when the read throws.
            parcel.recycle();
        }
    }

    /**
     * Generic, so the subclass test gets the same fields and the same return type without a cast.
     */
    private static <T extends Product> T product501(T product) {
        Organization manufacturer = new Organization();
        manufacturer.setId(101);
        manufacturer.setName("Northfield Audio");
        manufacturer.setWebsite("https://www.northfield-audio.example");
        MediaLink video = new MediaLink();
        video.setText("Product video");
        video.setUrl("https://video.example/nf58");
        Specification weight = new Specification();
        weight.setId(3);
        weight.setName("Weight");
        weight.setValue("298 g");
        SpecificationGroup physical = new SpecificationGroup();
        physical.setId(2);
        physical.setName("Physical");
        physical.setSpecificationList(Collections.singletonList(weight));

        product.setId(501);
        product.setModel("NF-58 Vocal");
        product.setDescription("<p>Cardioid dynamic vocal microphone.</p>");
        product.setManufacturer(manufacturer);
        product.setIs_active("1");
        product.setIs_obsolete("0");
        product.setCode("NF58-V");
        product.setManual("/manuals/501.html");
        product.setMedia(Collections.singletonList(video));
        product.setHasWhereToBuy(true);
        product.setHasWhereToRent(false);
        // An empty group first checks that a group with no fields set survives and keeps the
        // filled one at index 1.
        product.setSpecificationGroupList(Arrays.asList(new SpecificationGroup(), physical));
        return product;
    }

    @Test
    public void productKeepsManufacturerMediaAndSpecifications() {
        Product copy = roundTrip(product501(new Product()));

        assertEquals(501, copy.getId());
        assertEquals("NF-58 Vocal", copy.getModel());
        // Flags stored as strings come back as the same strings.
        assertEquals("0", copy.getIs_obsolete());
        assertEquals("/manuals/501.html", copy.getManual());
        assertEquals(101, copy.getManufacturer().getId());
        assertEquals("https://www.northfield-audio.example", copy.getManufacturer().getWebsite());
        assertEquals("https://video.example/nf58", copy.getMedia().get(0).getUrl());
        assertTrue(copy.hasWhereToBuy());
        assertFalse(copy.hasWhereToRent());
        // Two groups, so the empty one was not dropped.
        assertEquals(2, copy.getSpecificationGroupList().size());
        SpecificationGroup physical = copy.getSpecificationGroupList().get(1);
        assertEquals("Physical", physical.getName());
        assertEquals("Weight", physical.getSpecificationList().get(0).getName());
        assertEquals("298 g", physical.getSpecificationList().get(0).getValue());
    }

    @Test
    public void paginatedProductKeepsItsGear() {
        Gear gear = new Gear();
        gear.setKey("microphones");
        gear.setLabel("Microphones");
        gear.setIcon("/images/gear/microphones.png");
        PaginatedProduct product = product501(new PaginatedProduct());
        // The gear is a field only PaginatedProduct has.
        product.setGear(gear);

        // The target type PaginatedProduct works only because the parcel recorded the subclass.
        PaginatedProduct copy = roundTrip(product);

        assertEquals("NF-58 Vocal", copy.getModel());
        assertEquals("Northfield Audio", copy.getManufacturer().getName());
        assertEquals("microphones", copy.getGear().getKey());
        // The icon path shows that gear fields beyond key and label are parcelled too.
        assertEquals("/images/gear/microphones.png", copy.getGear().getIcon());
    }
}
