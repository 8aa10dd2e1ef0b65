package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.NewsCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps an array of news category objects with id and name fields.
 */
public class NewsCategoryParser {

    /**
     * Constants
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Constants for integrity containers
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_NAME = "name";


    /**
     * Function to read stream of JSON
     *
     * @param reader must be JSON reader
     * @return list of news categories
     */
    public static List<NewsCategory> readCategoryArray(JsonReader reader) throws IOException {
        List<NewsCategory> newsList = new ArrayList<NewsCategory>();
        reader.beginArray();
        while (reader.hasNext()) {
            newsList.add(readCategory(reader));
        }
        reader.endArray();
        return newsList;
    }


    /**
     * Function to read news category
     *
     * @param reader must be JSON reader
     * @return object of news category
     */
    private static NewsCategory readCategory(JsonReader reader) throws IOException {

        NewsCategory category = new NewsCategory();
        reader.beginObject();

        while (reader.hasNext()) {
            String fieldName = reader.nextName();
            if (fieldName.equals(FIELD_ID)) {
                // The id may arrive as a JSON number or a numeric string, since nextString returns
                // either as text. A null id becomes an empty string, which makes parseInt throw
                // NumberFormatException.
                category.setId(Integer.parseInt(readString(reader)));

            } else if (fieldName.equals(FIELD_NAME)) {
                category.setName(readString(reader));

            } else {
                // Unknown keys are skipped so new server fields do not break parsing.
                reader.skipValue();
            }
        }
        reader.endObject();
        return category;
    }


    /**
     * Function to read string elements from JSON
     *
     * @param reader must be JSON reader
     * @return returns empty string if JsonToken.NULL otherwise returns the next element
     * @throws IOException
     */
    private static String readString(JsonReader reader) throws IOException {
        // Null becomes an empty string; callers of this helper for numeric fields must expect
        // that.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        } else {
            return reader.nextString();
        }
    }

}
