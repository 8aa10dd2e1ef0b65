/*
 * Turns a JSON array of product objects into Product models by streaming through an android
 * JsonReader. readProductArray walks the array and hands each element to readProduct. readProduct
 * maps the known keys onto setters, parses the nested manufacturer object with readManufacturer
 * and skips any other key together with its value. Each method leaves the reader just past the
 * value it consumed, so a caller can keep reading the enclosing document.
 */
package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProductSearchParser {
    private static final String ENCODING = "UTF-8";

    static final String FIELD_ID = "id";
    static final String FIELD_MODEL = "model";
    static final String FIELD_IMAGE = "image";
    static final String FIELD_DESCRIPTION = "description";
    static final String FIELD_MANUFACTURER = "manufacturer";
    static final String FIELD_PRODUCT_TYPE = "product_type";
    static final String FIELD_IS_ACTIVE = "is_active";
    static final String FIELD_IS_OBSOLETE = "is_obsolete";
    static final String FIELD_NAME = "name";

    /**
     * Expects the reader to be on the start of a JSON array. An empty array gives an empty list,
     * and an element that fails to parse aborts the whole call with an exception.
     */
    public static List<Product> readProductArray(JsonReader reader) throws IOException {
        List<Product> productArray = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            productArray.add(ProductSearchParser.readProduct(reader));
        }
        reader.endArray();

        return productArray;
    }

    /**
     * Keys may come in any order. A missing key leaves that Product field at its default, and a
     * repeated key overwrites the earlier value.
     */
    private static Product readProduct(JsonReader reader) throws IOException {
        Product product = new Product();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals(FIELD_ID)) {
                // readString turns a JSON null into "", so a null id makes Integer.parseInt throw
                // NumberFormatException. A numeric id such as 42 still works, because nextString
                // returns a number in its text form "42".
                product.setId(Integer.parseInt(readString(reader)));
            } else if (name.equals(FIELD_MODEL)) {
                product.setModel(readString(reader));
            } else if (name.equals(FIELD_IMAGE)) {
                product.setImage(readString(reader));
            } else if (name.equals(FIELD_DESCRIPTION)) {
                product.setDescription(readString(reader));
            } else if (name.equals(FIELD_MANUFACTURER)) {
                product.setManufacturer(readManufacturer(reader));
            } else if (name.equals(FIELD_PRODUCT_TYPE)) {
                product.setProduct_type(readString(reader));
            } else if (name.equals(FIELD_IS_ACTIVE)) {
                product.setIs_active(readString(reader));
            } else if (name.equals(FIELD_IS_OBSOLETE)) {
                product.setIs_obsolete(readString(reader));
            } else {
                // skipValue consumes a nested object or array in full, which keeps the reader
                // aligned on the next key.
                reader.skipValue();
            }
        }
        reader.endObject();

        return product;
    }

    /**
     * Reads a manufacturer object with id and name and skips any other key. The id takes the same
     * null-to-"" path, so a null id throws NumberFormatException.
     */
    static Organization readManufacturer(JsonReader reader) throws IOException {
        Organization organization = new Organization();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(FIELD_ID)) {
                organization.setId(Integer.parseInt(readString(reader)));
            } else if (name.equals(FIELD_NAME)) {
                organization.setName(readString(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return organization;
    }

    /**
     * Consumes the null token instead of only peeking at it, so the key loop stays in step.
     * Callers get "" rather than null.
     */
    private static String readString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        } else {
            return reader.nextString();
        }
    }
}
