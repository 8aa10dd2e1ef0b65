/*
 * Parses a UTF-8 JSON object from a stream into a VersionCheckInformation that holds the current
 * version, upgrade message and app id. parse owns the JsonReader and closes it, while
 * readVersionChecker copies the three known keys and skips every other value.
 */
package com.beldavio.sound.parser;

import android.util.JsonReader;

import com.beldavio.sound.data.model.VersionCheckInformation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class VersionCheckerParser {
    private static final String ENCODING = "UTF-8";

    private static final String FIELD_CURRENT_VERSION = "currentversion";
    private static final String FIELD_UPGRADE_MESSAGE = "upgrademessage";
    private static final String FIELD_APP_ID = "appid";

    public static VersionCheckInformation parse(InputStream is) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(is, ENCODING));

        try {
            return readVersionChecker(reader);
        } finally {
            // Closing the reader also closes the input stream, including when parsing fails.
            reader.close();
        }
    }

    private static VersionCheckInformation readVersionChecker(JsonReader reader) throws IOException {
        VersionCheckInformation versionCheckInformation = new VersionCheckInformation();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(FIELD_CURRENT_VERSION)) {
                // Values are read with nextString directly rather than through a null-to-empty
                // helper, so a JSON null for any of these keys throws IllegalStateException. A
                // number such as 12 is accepted as the text "12".
                versionCheckInformation.setCurrentVersion(reader.nextString());
            } else if (name.equals(FIELD_UPGRADE_MESSAGE)) {
                versionCheckInformation.setUpgradeMessage(reader.nextString());
            } else if (name.equals(FIELD_APP_ID)) {
                versionCheckInformation.setAppId(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return versionCheckInformation;
    }
}
