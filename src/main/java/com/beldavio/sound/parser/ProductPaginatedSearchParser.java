/*
 * Maps one page of a paginated product search response into a ProductPaginatedSearch. The paging
 * counters total, per_page, current_page, last_page, from and to go through readInt, and the items
 * array is handed to PaginatedProductParser, which in turn reaches GearListParser and
 * ProductSearchParser. The reader must be positioned just before the response object's opening
 * brace.
 */
package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.ProductPaginatedSearch;

import java.io.IOException;

/**
 * Parser's class purpose is mapping of server side response due to paginated search
 */
public class ProductPaginatedSearchParser {

    private static final String FIELD_TOTAL = "total";
    private static final String FIELD_PER_PAGE = "per_page";
    private static final String FIELD_CURRENT_PAGE = "current_page";
    private static final String FIELD_LAST_PAGE = "last_page";
    private static final String FIELD_FROM = "from";
    private static final String FIELD_TO = "to";

    //list for items
    private static final String FIELD_ITEMS = "items";


    /**
     * Function to parse JSON into ProductPaginatedSearch
     *
     * @param reader must be JsonReader
     * @return ProductPaginatedSearch object
     */
    public static ProductPaginatedSearch readProductPaginatedSearch(JsonReader reader) throws IOException {

        ProductPaginatedSearch productPaginatedSearch = new ProductPaginatedSearch();

        reader.beginObject();
        while (reader.hasNext()) {
            String fieldName = reader.nextName();

            // Keys are matched in any order, and any key not listed here is skipped with its whole
            // value.
            if (fieldName.equals(FIELD_TOTAL)) {
                productPaginatedSearch.setTotal(readInt(reader));

            } else if (fieldName.equals(FIELD_PER_PAGE)) {
                productPaginatedSearch.setPerPage(readInt(reader));

            } else if (fieldName.equals(FIELD_CURRENT_PAGE)) {
                productPaginatedSearch.setCurrentPage(readInt(reader));

            } else if (fieldName.equals(FIELD_LAST_PAGE)) {
                productPaginatedSearch.setLastPage(readInt(reader));

            } else if (fieldName.equals(FIELD_FROM)) {
                productPaginatedSearch.setFrom(readInt(reader));

            } else if (fieldName.equals(FIELD_TO)) {
                productPaginatedSearch.setTo(readInt(reader));
            } else if (fieldName.equals(FIELD_ITEMS)) {
                // Items must be an array, not null, because readProductArray begins with
                // beginArray.
                productPaginatedSearch.setItems(PaginatedProductParser.readProductArray(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return productPaginatedSearch;

    }


    private static int readInt(JsonReader reader) throws IOException {
        // A null counter is consumed and read as 0, so a null from or to does not abort the whole
        // page.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return 0;
        }
        // nextInt also parses a numeric string such as "15" to 15, and throws
        // NumberFormatException for a value like 2.5 that is not a whole int.
        return reader.nextInt();
    }
}
