/*
 * Builds one detailed Organization from a single JSON object, reading plain text fields through
 * the local readString and delegating nested values: social and media link arrays go to
 * MediaLinkParser, product types to StringArrayParser, and the address object and product line
 * array to OrganizationSearchParser. The reader must sit just before the object's opening brace,
 * and on return it sits just past the closing brace, so a caller can keep reading the surrounding
 * stream.
 */
package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.Organization;

import java.io.IOException;

public class OrganizationDetailParser {

    /**
     * Constants
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Constants for integrity containers
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_SHORTNAME = "shortname";
    private static final String FIELD_IMAGE = "image";
    private static final String FIELD_WEBSITE = "website";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_PHONE_NUMBER = "phonenumber";
    private static final String FIELD_SOCIAL = "social";
    private static final String FIELD_MEDIA_LINKS = "medialinks";
    private static final String FIELD_PRODUCT_TYPES = "producttypes";
    private static final String FIELD_ADDRESS = "address";
    private static final String FIELD_PRODUCT_LINES = "productlines";


    /**
     * Function to read stream of JSON
     *
     * @param reader must be JSON reader
     * @return detailed Organization
     */
    public static Organization readOrganization(JsonReader reader) throws IOException {

        Organization organization = new Organization();
        reader.beginObject();

        // Keys may arrive in any order; each branch consumes exactly its own value, and a key seen
        // twice simply calls its setter again, so the later value wins.
        while (reader.hasNext()) {
            String fieldName = reader.nextName();
            if (fieldName.equals(FIELD_ID)) {
                // The id must be numeric, because an empty string from a null fails parseInt;
                // JsonReader.nextString also returns JSON numbers as text, so both 42 and "42"
                // give 42.
                organization.setId(Integer.parseInt(readString(reader)));

            } else if (fieldName.equals(FIELD_NAME)) {
                organization.setName(readString(reader));

            } else if (fieldName.equals(FIELD_SHORTNAME)) {
                organization.setShortName(readString(reader));

            } else if (fieldName.equals(FIELD_IMAGE)) {
                organization.setImage(readString(reader));

            } else if (fieldName.equals(FIELD_WEBSITE)) {
                organization.setWebsite(readString(reader));

            } else if (fieldName.equals(FIELD_DESCRIPTION)) {
                organization.setDescription(readString(reader));

            } else if (fieldName.equals(FIELD_PHONE_NUMBER)) {
                organization.setPhoneNumber(readString(reader));

            } else if (fieldName.equals(FIELD_SOCIAL)) {
                // No null check comes first here, so social and medialinks must hold arrays,
                // whereas producttypes below also tolerates null.
                organization.setSocial(MediaLinkParser.parseMediaLinkArray(reader));

            } else if (fieldName.equals(FIELD_MEDIA_LINKS)) {
                organization.setMediaLinks(MediaLinkParser.parseMediaLinkArray(reader));

            } else if (fieldName.equals(FIELD_PRODUCT_TYPES)) {
                // A null producttypes is consumed and the setter is skipped, leaving the
                // Organization's own default in place.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    organization.setProductTypes(StringArrayParser.readStringArray(reader));
                }

            } else if (fieldName.equals(FIELD_ADDRESS)) {
                organization.setAddress(OrganizationSearchParser.readAddress(reader));

            } else if (fieldName.equals(FIELD_PRODUCT_LINES)) {
                // Each product line is read with the search-result field set, so it gets fields
                // such as distance but no description, phone number or links.
                organization.setProductLines(OrganizationSearchParser.readOrganizationArray(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return organization;
    }


    /**
     * Function to read string elements from JSON
     *
     * @param reader must be JSON reader
     * @return returns empty string if JsonToken.NULL otherwise returns the next element
     * @throws IOException
     */
    private static String readString(JsonReader reader) throws IOException {
        // A JSON null becomes an empty string, so the text setters never receive null from this
        // helper.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        } else {
            return reader.nextString();
        }
    }

}
