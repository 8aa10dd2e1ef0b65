package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.MediaLink;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Parses arrays of objects with text and url fields; shared by the organization and product detail
 * parsers.
 */
public class MediaLinkParser {

    private static final String FIELD_TEXT = "text";
    private static final String FIELD_URL = "url";


    /**
     * Function to parse JSON into Media Link Array
     *
     * @param reader must be JsonReader
     * @return list of media Link
     */
    public static ArrayList<MediaLink> parseMediaLinkArray(JsonReader reader) throws IOException {
        // Unlike the other list readers here, a null in place of the array is not handled:
        // beginArray throws on it.
        ArrayList<MediaLink> linksList = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            linksList.add(parseMediaLink(reader));
        }
        reader.endArray();
        return linksList;
    }


    /**
     * Function to parse Media Link
     *
     * @param reader must be JsonReader
     * @return media link object
     */
    private static MediaLink parseMediaLink(JsonReader reader) throws IOException {
        MediaLink link = new MediaLink();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(FIELD_TEXT)) {
                link.setText(readString(reader));

            } else if (name.equals(FIELD_URL)) {
                link.setUrl(readString(reader));
            } else {
                // Keys other than text and url are skipped, leaving those fields unset.
                reader.skipValue();
            }
        }
        reader.endObject();

        return link;
    }


    /**
     * Function to read next element in case element is String
     *
     * @param reader must be JSON reader
     * @return returns empty string while element is JsonToken.NULL otherwise returns actual value
     * @throws IOException
     */
    private static String readString(JsonReader reader) throws IOException {
        // Null text or url is mapped to an empty string rather than left unset.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }

        return reader.nextString();
    }


}
