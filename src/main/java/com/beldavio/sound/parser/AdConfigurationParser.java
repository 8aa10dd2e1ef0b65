package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.advertisement.AdConfiguration;
import com.beldavio.sound.data.advertisement.AdPage;
import com.beldavio.sound.data.advertisement.AdSize;
import com.beldavio.sound.data.advertisement.AdZone;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.advertisement.Target;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Streams the ad configuration JSON. Each reader consumes exactly one JSON value and leaves the
 * reader just past it, so the readers can nest. Unknown keys are skipped, so extra fields in the
 * JSON do not stop parsing.
 */
public class AdConfigurationParser {

    /**
     * Ad configuration fields.
     */
    private static final String FIELD_APPLICATION = "application";
    private static final String FIELD_ACCOUNT_ID = "accountId";
    private static final String FIELD_AD_SPACES = "adSpaces";

    private static final String FIELD_ZONES = "zones";

    private static final String FIELD_PAGE_KEY = "pageKey";

    private static final String FIELD_POSITION = "position";
    private static final String FIELD_FREQUENCY = "frequency";
    private static final String FIELD_SIZES = "sizes";

    private static final String FIELD_TARGET = "target";
    private static final String FIELD_STANDARD = "standard";
    private static final String FIELD_HD = "hd";

    /**
     * Parses an ad configuration from a JSON input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return the ad configuration
     * @throws IOException
     */
    public static AdConfiguration readAdConfiguration(JsonReader jsonReader) throws IOException {

        // Fields absent from the JSON keep whatever the AdConfiguration constructor gives them.
        AdConfiguration adConfiguration = new AdConfiguration();

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();

            // Read application
            if (key.equals(FIELD_APPLICATION)) {
                adConfiguration.setApplication(readString(jsonReader));
            }

            // Read account id
            else if (key.equals(FIELD_ACCOUNT_ID)) {
                String accountId = readString(jsonReader);
                // readString turns JSON null into "", which maps to 0. A numeric JSON value such
                // as 42 arrives as "42" and parses to 42. Non-numeric text throws
                // NumberFormatException, which is unchecked and escapes this method.
                adConfiguration.setAccountId(accountId.isEmpty() ? 0 : Integer.parseInt(accountId));
            }

            // Read ad spaces
            else if (key.equals(FIELD_AD_SPACES)) {
                adConfiguration.setAdPages(readAdSpacesArray(jsonReader));
            }

            // Unknown case, skip the value
            else {
                // skipValue consumes a whole nested object or array, not just one token.
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return adConfiguration;
    }

    /**
     * Read the ad spaces array from the JSON input stream.
     *
     * @param jsonReader - the JSON file input stream
     * @return a list of ad space pages
     * @throws IOException
     */
    private static List<AdPage> readAdSpacesArray(JsonReader jsonReader) throws IOException {

        List<AdPage> adPages = new ArrayList<>();

        // adSpaces must be an array. JSON null here makes beginArray throw IllegalStateException.
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            adPages.add(readAdSpace(jsonReader));
        }
        jsonReader.endArray();

        return adPages;
    }

    /**
     * Read one ad space from the JSON input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return the ad space page
     * @throws IOException
     */
    private static AdPage readAdSpace(JsonReader jsonReader) throws IOException {

        AdPage adPage = new AdPage();

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();

            // Read page key
            if (key.equals(FIELD_PAGE_KEY)) {
                // A JSON null page key reaches identifyPageKey as "".
                adPage.setPageKey(PageKey.identifyPageKey(readString(jsonReader)));
            }

            // Read zones
            else if (key.equals(FIELD_ZONES)) {
                adPage.setZones(readZonesArray(jsonReader));
            }

            // Unknown case, skip the value.
            else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return adPage;
    }

    /**
     * Read a zones array from the JSON input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a list of ad zones
     * @throws IOException
     */
    private static List<AdZone> readZonesArray(JsonReader jsonReader) throws IOException {

        List<AdZone> adZones = new ArrayList<>();

        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            adZones.add(readAdZone(jsonReader));
        }
        jsonReader.endArray();

        return adZones;
    }

    /**
     * Read one ad zone from the JSON input stream.
     * @param jsonReader - JSON file input stream
     * @return an ad zone
     * @throws IOException
     */
    private static AdZone readAdZone(JsonReader jsonReader) throws IOException {

        AdZone adZone = new AdZone();

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();

            // Read position
            if (key.equals(FIELD_POSITION)) {
                adZone.setPosition(Position.identifyPosition(readString(jsonReader)));
            }

            // Read frequency
            else if (key.equals(FIELD_FREQUENCY)) {
                // A null frequency is consumed and leaves the zone's frequency unset.
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                }else {

                    adZone.setFrequency(readFrequencyArray(jsonReader));
                }
            }

            // Read sizes
            else if (key.equals(FIELD_SIZES)) {
                // Unlike frequency, sizes is not checked for null, so JSON null here makes
                // beginArray throw.
                adZone.setAdSizes(readAdSizesArray(jsonReader));
            }

            // Unknown case, skip the value
            else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return adZone;
    }

    /**
     * Read the frequency array from the JSON input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return an array of frequencies
     * @throws IOException
     */
    private static int[] readFrequencyArray(JsonReader jsonReader) throws IOException {

        List<Integer> frequencyList = new ArrayList<>();

        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            // nextInt accepts numbers and numeric strings. A fractional value such as 1.5 throws
            // NumberFormatException.
            frequencyList.add(jsonReader.nextInt());
        }
        jsonReader.endArray();

        return convertIntegers(frequencyList);
    }

    /**
     * Convert a list of integers into a primitive integer array.
     *
     * @param integers - list of integer objects
     * @return a primitive integer array
     */
    private static int[] convertIntegers(List<Integer> integers) {
        // Unboxes in order, e.g. [3, 5] becomes {3, 5}. An empty list gives a zero-length array.
        int[] ret = new int[integers.size()];
        for (int i=0; i < ret.length; i++) {
            ret[i] = integers.get(i);
        }
        return ret;
    }

    /**
     * Read a list of ad sizes from the JSON input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return a list of ad sizes
     * @throws IOException
     */
    private static List<AdSize> readAdSizesArray(JsonReader jsonReader) throws IOException {

        List<AdSize> adSizes = new ArrayList<>();

        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            adSizes.add(readAdSize(jsonReader));
        }
        jsonReader.endArray();

        return adSizes;
    }

    /**
     * Read an ad size from the JSON input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return an ad size
     * @throws IOException
     */
    private static AdSize readAdSize(JsonReader jsonReader) throws IOException {

        AdSize adSize = new AdSize();

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();

            // Read target
            if (key.equals(FIELD_TARGET)) {
                adSize.setTarget(Target.identifyTarget(readString(jsonReader)));
            }

            // Read standard size, 0 (absent) for null
            else if (key.equals(FIELD_STANDARD)) {
                String standard = readString(jsonReader);
                // Example: "300" or 300 gives 300, and null gives 0. Non-numeric text throws
                // NumberFormatException.
                adSize.setStandard(standard.isEmpty() ? 0 : Integer.parseInt(standard));
            }

            // Read HD size, 0 (absent) for null
            else if (key.equals(FIELD_HD)) {
                String hd = readString(jsonReader);
                adSize.setHd(hd.isEmpty() ? 0 : Integer.parseInt(hd));
            }

            // Unknown case, skip the value
            else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return adSize;
    }

    /**
     * Read a string from the JSON input stream.
     *
     * @param jsonReader - JSON file input stream
     * @return - parsed string
     * @throws IOException
     */
    private static String readString(JsonReader jsonReader) throws IOException {

        // If the next value is null, skip past the null
        if (jsonReader.peek() == JsonToken.NULL) {
            // Callers never receive null from here. nextString also returns numbers as text, e.g.
            // 250 as "250", and throws IllegalStateException on booleans, objects or arrays.
            jsonReader.nextNull();
            return "";
        }
        // Else, return the next value
        else {
            return jsonReader.nextString();
        }
    }

}
