/*
 * Reads a JSON array of product summaries into PaginatedProduct objects;
 * ProductPaginatedSearchParser feeds it the items array of a search page. Each object's text
 * fields go through readString, the manufacturer object is handed to ProductSearchParser and the
 * gear value to GearListParser by way of readGear.
 */
package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.PaginatedProduct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser class is dedicated to the paginated products.
 * Good to use this parser when it is supposed to handle
 * a list of paginated products
 */

public class PaginatedProductParser {

    /**
     * Only the gear key has a constant; the other keys are matched as literals in readProduct.
     */
    private static final String FIELD_GEAR = "gear";


    public static List<PaginatedProduct> readProductArray(JsonReader reader) throws IOException {
        List<PaginatedProduct> productList = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            productList.add(readProduct(reader));
        }
        reader.endArray();

        return productList;
    }


    private static PaginatedProduct readProduct(JsonReader reader) throws IOException {
        PaginatedProduct paginatedProduct = new PaginatedProduct();

        reader.beginObject();

        while (reader.hasNext()) {
            String fieldName = reader.nextName();

            if (fieldName.equals("id")) {
                // The id must be numeric, because a null becomes an empty string that parseInt
                // rejects; nextString gives "12" for both 12 and "12".
                paginatedProduct.setId(Integer.parseInt(readString(reader)));

            } else if (fieldName.equals("model")) {
                paginatedProduct.setModel(readString(reader));

            } else if (fieldName.equals("image")) {
                paginatedProduct.setImage(readString(reader));

            } else if (fieldName.equals("description")) {
                paginatedProduct.setDescription(readString(reader));


            } else if (fieldName.equals("manufacturer")) {
                paginatedProduct.setManufacturer(ProductSearchParser.readManufacturer(reader));


            } else if (fieldName.equals("product_type")) {
                paginatedProduct.setProduct_type(readString(reader));

            } else if (fieldName.equals("is_active")) {
                // These flags are stored as text, so they must arrive as JSON strings or numbers,
                // because nextString rejects a JSON boolean.
                paginatedProduct.setIs_active(readString(reader));

            } else if (fieldName.equals("is_obsolete")) {
                paginatedProduct.setIs_obsolete(readString(reader));

            } else if (fieldName.equals(FIELD_GEAR)) {
                paginatedProduct.setGear(readGear(reader));

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return paginatedProduct;
    }

    private static Gear readGear(JsonReader reader) throws IOException {
        // Unlike readString, a null gear yields null rather than an empty placeholder, so the
        // product's gear may be null after parsing.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        } else {
            return GearListParser.readGear(reader);
        }
    }


    /**
     * A JSON null becomes an empty string, so text setters never receive null from here.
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
