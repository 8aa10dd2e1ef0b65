package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.NearbyOrganization;
import com.beldavio.sound.data.model.OrganizationResult;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Parses the organization search and where-to answers: the organizations, and the stores near the
 * user when a location was sent.
 */
public class OrganizationResultParser {

    /**
     * Result fields.
     */
    private static final String FIELD_NEARBY = "nearby";
    private static final String FIELD_ORGANIZATIONS = "organizations";
    private static final String FIELD_RADIUS = "radius";

    /**
     * Read an organization result object. The organization lists are never null; the nearby block
     * stays null when it is absent or null.
     *
     * @param jsonReader - JSON reader placed on the result object
     * @return the organization result
     * @throws IOException
     */
    public static OrganizationResult readResult(JsonReader jsonReader) throws IOException {

        // FIELDS
        OrganizationResult organizationResult = new OrganizationResult();
        // Preset so the list is empty rather than null when the answer has no organizations key.
        organizationResult.setOrganizationList(new ArrayList<>());
        String key;

        // Begin the result object
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {

            // Get the next key
            key = jsonReader.nextName();

            // Nearby organizations
            if (key.equals(FIELD_NEARBY) && jsonReader.peek() != JsonToken.NULL) {
                organizationResult.setNearbyOrganization(readNearbyOrganization(jsonReader));
            }

            // Organizations
            else if (key.equals(FIELD_ORGANIZATIONS)) {
                organizationResult.setOrganizationList(OrganizationSearchParser.readOrganizationArray(jsonReader));
            }

            // Unknown case
            else {
                // Unknown keys are skipped with their whole value so the reader stays in step for
                // the next name.
                jsonReader.skipValue();
            }
        }
        // Must match beginObject, or the caller's reader would be left inside this object.
        jsonReader.endObject();

        return organizationResult;
    }

    /**
     * Read the nearby block: the radius and the organizations within it.
     *
     * @param jsonReader - JSON reader placed on the nearby object
     * @return the nearby organizations
     * @throws IOException
     */
    private static NearbyOrganization readNearbyOrganization(JsonReader jsonReader) throws IOException {

        // FIELDS
        NearbyOrganization nearbyOrganization = new NearbyOrganization();
        String key;

        // Begin the nearby object
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {

            // Get the next key
            key = jsonReader.nextName();

            // Radius
            if (key.equals(FIELD_RADIUS)) {
                // Stored as a string whatever its JSON type, as ResponseParser.readString returns
                // it.
                nearbyOrganization.setRadius(ResponseParser.readString(jsonReader));
            }

            // Organizations
            else if (key.equals(FIELD_ORGANIZATIONS)) {
                // Unlike the result's list, this one is not preset, so it stays unset when the key
                // is absent.
                nearbyOrganization.setOrganizationList(OrganizationSearchParser.readOrganizationArray(jsonReader));
            }

            // Unknown case
            else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return nearbyOrganization;
    }
}
