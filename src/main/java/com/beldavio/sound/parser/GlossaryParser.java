package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.Glossary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a JSON array of glossary objects with id, title and description. Other keys are skipped
 * whole.
 */
public class GlossaryParser {

    /**
     * Glossary fields.
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_DESCRIPTION = "description";

    /**
     * Encoding type for JSON stream.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Parses a list of glossaries from a JSON input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a list of glossaries
     * @throws IOException
     */
    public static List<Glossary> readGlossaryArray(JsonReader jsonReader) throws IOException {

        // FIELDS
        List<Glossary> glossaries = new ArrayList<>();

        // Begin an array of glossary objects
        jsonReader.beginArray();

        while (jsonReader.hasNext()) {

            // Parse each glossary object
            Glossary glossary = readGlossary(jsonReader);

            // Add the glossary to the glossaries list
            glossaries.add(glossary);
        }

        // End the array of glossary objects
        jsonReader.endArray();

        // Return the list of glossaries
        return glossaries;
    }

    /**
     * Read a glossary from the inputted JSON stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a glossary
     * @throws IOException
     */
    private static Glossary readGlossary(JsonReader jsonReader) throws IOException {

        // FIELDS
        Glossary glossary = new Glossary();
        String key;

        // Begin the glossary object
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {

            // Get the next key
            key = jsonReader.nextName();

            // Glossary id
            if (key.equals(FIELD_ID)) {
                // id must parse as an int. A numeric 12 or "12" gives 12, while JSON null becomes
                // "" and throws NumberFormatException.
                glossary.setId(Integer.parseInt(readString(jsonReader)));
            }

            // Title
            else if (key.equals(FIELD_TITLE)) {
                glossary.setTitle(readString(jsonReader));
            }

            // Description
            else if (key.equals(FIELD_DESCRIPTION)) {
                glossary.setDescription(readString(jsonReader));
            }

            // Unknown case
            else {
                jsonReader.skipValue();
            }

        }
        jsonReader.endObject();

        return glossary;
    }

    /**
     * Read a string from the JSON file stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a string
     * @throws IOException
     */
    private static String readString(JsonReader jsonReader) throws IOException {

        // If the next value is null, skip past the null
        if (jsonReader.peek() == JsonToken.NULL) {
            // JSON null becomes "", so titles and descriptions are never null.
            jsonReader.nextNull();
            return "";
        }
        // Else, return the next value
        else {
            return jsonReader.nextString();
        }
    }

}
