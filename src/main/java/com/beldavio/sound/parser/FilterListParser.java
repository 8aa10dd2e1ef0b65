package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.Filter;
import com.beldavio.sound.data.model.FilterDataFor;
import com.beldavio.sound.data.model.FilterValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a JSON array of filter objects. Each reader leaves the JSON reader just past the value it
 * consumed, and unknown keys are skipped.
 */
public class FilterListParser {

    /**
     * Filter fields.
     */
    private static final String FIELD_KEY = "key";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DEFAULT_VALUE = "default";
    private static final String FIELD_DATA = "data";
    private static final String FIELD_ID = "id";
    private static final String FIELD_FOR  = "for";
    private static final String FIELD_MORE = "more";
    private static final String FIELD_SHOW_ALL = "showall";
    private static final String FIELD_RETURN_TYPE = "returntype";
    private static final String FIELD_FILTERS = "filters";

    /**
     * Parse a list of filters from a JSON file input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a list of filters
     * @throws IOException
     */
    public static List<Filter> readFilterList(JsonReader jsonReader) throws IOException {

        // FIELDS
        List<Filter> filterList = new ArrayList<>();

        // Begin an array of filter objects
        jsonReader.beginArray();

        while (jsonReader.hasNext()) {

            // Parse each filter object
            Filter filter = readFilter(jsonReader);

            // Add the filter to the filters list
            filterList.add(filter);
        }

        // End the array of filter objects
        jsonReader.endArray();

        // Return the list of filters
        return filterList;
    }

    /**
     * Read a filter from a JSON file input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a filter
     * @throws IOException
     */
    private static Filter readFilter(JsonReader jsonReader) throws IOException {

        // FIELDS
        Filter filter = new Filter();
        String key;

        // Begin the filter object
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {

            // Get the next key
            key = jsonReader.nextName();

            // Key
            if (key.equals(FIELD_KEY)) {
                filter.setKey(readString(jsonReader));
            }

            // Name
            else if (key.equals(FIELD_NAME)) {
                filter.setName(readString(jsonReader));
            }

            // Default value
            else if (key.equals(FIELD_DEFAULT_VALUE)) {
                filter.setDefaultValue(readString(jsonReader));
            }

            // Show all
            else if (key.equals(FIELD_SHOW_ALL)) {
                // The value must be a string or number, because a JSON boolean makes nextString
                // throw. "true" in any letter case gives true. Anything else, including null (read
                // as ""), gives false.
                filter.setDisplayAll(Boolean.parseBoolean(readString(jsonReader)));
            }

            // Return type
            else if (key.equals(FIELD_RETURN_TYPE)) {
                filter.setReturnType(readString(jsonReader));
            }

            // Filters
            else if (key.equals(FIELD_FILTERS)) {

                // Read the next value depending on whether it is null or not
                if (jsonReader.peek() == JsonToken.NULL) {
                    // A null filters value is consumed and leaves the filter's filters unset. The
                    // same holds for null data below.
                    jsonReader.nextNull();
                } else {
                    filter.setFilters(StringArrayParser.readStringArray(jsonReader));
                }
            }

            // Data
            else if (key.equals(FIELD_DATA)) {

                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                } else {
                    filter.setData(readFilterValueList(jsonReader));
                }
            }

            // Unknown case
            else {
                jsonReader.skipValue();
            }

        }
        jsonReader.endObject();

        return filter;
    }

    /**
     * Read a list of search filter values from the JSON file input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a list of filter values
     * @throws IOException
     */
    private static ArrayList<FilterValue> readFilterValueList(JsonReader jsonReader) throws IOException {

        // FIELDS
        ArrayList<FilterValue> filterValues = new ArrayList<>();

        // Begin the filter value array
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            filterValues.add(readFilterValue(jsonReader));
        }
        jsonReader.endArray();

        return filterValues;
    }

    /**
     * Read a filter value from the JSON file input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a filter value
     * @throws IOException
     */
    private static FilterValue readFilterValue(JsonReader jsonReader) throws IOException {

        // FIELDS
        FilterValue filterValue = new FilterValue();
        String key;

        // Begin the filter value object
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {

            // Get the next key
            key = jsonReader.nextName();

            // Id
            if (key.equals(FIELD_ID)) {
                // id must parse as an int. JSON null becomes "", which throws
                // NumberFormatException. 7 or "7" both give 7.
                filterValue.setId(Integer.parseInt(readString(jsonReader)));
            }

            // Name
            else if (key.equals(FIELD_NAME)) {
                filterValue.setName(readString(jsonReader));
            }

            // For
            else if (key.equals(FIELD_FOR)) {

                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                } else {
                    filterValue.setDataFor(readDataForList(jsonReader));
                }
            }

            // More
            else if (key.equals(FIELD_MORE)) {
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                } else {
                    // Nested values under more are read by this same method, so nesting depth
                    // follows the JSON.
                    filterValue.setMore(readFilterValueList(jsonReader));
                }
            }

            // Unknown case
            else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return filterValue;
    }

    /**
     * Read a list of data-for objects from the JSON file input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a list of data-for objects
     * @throws IOException
     */
    private static List<FilterDataFor> readDataForList(JsonReader jsonReader) throws IOException {

        // FIELDS
        List<FilterDataFor> dataForList = new ArrayList<>();

        // Begin the for array
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            dataForList.add(readDataFor(jsonReader));
        }
        jsonReader.endArray();

        return dataForList;
    }

    /**
     * Read a data-for object from the JSON file input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a data-for object
     * @throws IOException
     */
    private static FilterDataFor readDataFor(JsonReader jsonReader) throws IOException {

        // FIELDS
        FilterDataFor dataFor = new FilterDataFor();
        String key;

        // Begin the for object
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {

            // Get the next key
            key = jsonReader.nextName();

            // Key
            if (key.equals(FIELD_KEY)) {
                dataFor.setKey(readString(jsonReader));
            }

            // Data
            else if (key.equals(FIELD_DATA)) {

                // Each string is parsed and appended to the list getData returns, e.g. ["1","2"]
                // appends 1 and 2. A repeated data key appends again rather than replacing.
                // Non-numeric text throws NumberFormatException.
                List<String> data = StringArrayParser.readStringArray(jsonReader);
                List<Integer> dataList = dataFor.getData();

                for (String value : data) {
                    dataList.add(Integer.parseInt(value));
                }

            }

            // Unknown case
            else {
                jsonReader.skipValue();
            }

        }
        jsonReader.endObject();

        return dataFor;
    }

    /**
     * Read a string from a JSON file input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a string
     * @throws IOException
     */
    private static String readString(JsonReader jsonReader) throws IOException {

        // If the next value is null, skip past the null
        if (jsonReader.peek() == JsonToken.NULL) {
            // JSON null becomes "", so setters never receive null from here.
            jsonReader.nextNull();
            return "";
        }
        // Else, return the next value
        else {
            return jsonReader.nextString();
        }
    }

}
