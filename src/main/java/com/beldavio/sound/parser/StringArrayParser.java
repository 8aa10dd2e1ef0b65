package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a JSON array of strings; numbers come back as their text.
 */
public class StringArrayParser {

    /**
     * Read a list of strings from a JSON array. The reader must be on the array; a null in place
     * of the array throws in beginArray.
     *
     * @param jsonReader - JSON reader placed on the array
     * @return the strings, never null
     * @throws IOException
     */
    public static List<String> readStringArray(JsonReader jsonReader) throws IOException {

        // FIELDS
        List<String> strings = new ArrayList<>();

        // Begin the array of strings
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            strings.add(readString(jsonReader));
        }
        jsonReader.endArray();

        return strings;
    }

    /**
     * Read a string from a JSON reader; a null element becomes an empty string.
     *
     * @param jsonReader - JSON reader
     * @return a string
     * @throws IOException
     */
    private static String readString(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return "";
        } else {
            return jsonReader.nextString();
        }
    }
}
