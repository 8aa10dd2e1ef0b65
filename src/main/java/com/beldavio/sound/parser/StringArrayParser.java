package com.beldavio.sound.parser;

import android.util.JsonReader;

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
            // Each element goes through ResponseParser.readString, which is where numbers become
            // their text.
            strings.add(ResponseParser.readString(jsonReader));
        }
        // Leaves the reader after the array, so the caller can read the next name or value.
        jsonReader.endArray();

        return strings;
    }
}
