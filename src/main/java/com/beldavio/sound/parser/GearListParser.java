package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.Gear;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a JSON array of gear objects with key, label and icon. Other keys are skipped whole.
 */
public class GearListParser {

    /**
     * Gear fields.
     */
    private static final String FIELD_LABEL = "label";
    private static final String FIELD_KEY = "key";
    private static final String FIELD_ICON = "icon";

    /**
     * Read a list of Gear from a JSON input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a gear list
     * @throws IOException
     */
    public static List<Gear> readGearArray(JsonReader jsonReader) throws IOException {

        // FIELDS
        List<Gear> gears = new ArrayList<>();

        // Begin an array of gear
        jsonReader.beginArray();

        while (jsonReader.hasNext()) {

            // Parse gear from the gears array
            Gear gear = readGear(jsonReader);

            // Add the gear to the gears list
            gears.add(gear);
        }

        // End the array of gear objects
        jsonReader.endArray();

        // Return the list of gears
        return gears;
    }

    /**
     * Read a gear from a JSON input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a gear item
     * @throws IOException
     */
    static Gear readGear(JsonReader jsonReader) throws IOException {

        // FIELDS
        Gear gear = new Gear();
        String key;

        // Begin the gear object
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {

            // Get the next key
            key = jsonReader.nextName();

            // Key
            if (key.equals(FIELD_KEY)) {
                // A null key, label or icon is stored as "", not null.
                gear.setKey(readString(jsonReader));
            }

            // Label
            else if (key.equals(FIELD_LABEL)) {
                gear.setLabel(readString(jsonReader));
            }

            // Icon
            else if (key.equals(FIELD_ICON)) {
                gear.setIcon(readString(jsonReader));
            }

            // Unknown case
            else {
                jsonReader.skipValue();
            }

        }
        jsonReader.endObject();

        return gear;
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
            // nextString also returns numbers as text, and throws IllegalStateException on
            // booleans, objects or arrays.
            jsonReader.nextNull();
            return "";
        }
        // Else, return the next value
        else {
            return jsonReader.nextString();
        }
    }

}
