/*
 * Turns a JSON array of organization summaries into a list, one Organization per element, and also
 * serves OrganizationDetailParser, which reuses readOrganizationArray for product lines and
 * readAddress for the address object. readOrganizationArray loops over the array and hands each
 * element to readOrganization, which reads flat text fields, an optional producttypes array, a
 * distance and a nested address object. Each method consumes exactly the value it starts on and
 * leaves the reader at the next sibling token, which is what lets these calls nest inside other
 * parsers.
 */
package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.Address;
import com.beldavio.sound.data.model.Organization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OrganizationSearchParser {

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
    private static final String FIELD_PRODUCT_TYPES = "producttypes";
    private static final String FIELD_ADDRESS = "address";
    private static final String FIELD_DISTANCE = "distance";
    private static final String FIELD_COUNTRY = "country";
    private static final String FIELD_STATE = "state";
    private static final String FIELD_CITY = "city";


    /**
     * Function to read stream of JSON
     *
     * @param reader must be JSON reader
     * @return list of organization
     */
    public static List<Organization> readOrganizationArray(JsonReader reader) throws IOException {
        // An empty JSON array yields an empty list, never null.
        List<Organization> organizationList = new ArrayList<Organization>();
        reader.beginArray();
        while (reader.hasNext()) {
            // hasNext turns false at the closing bracket, so the loop reads exactly as many
            // objects as the array holds; an element that is not an object makes beginObject
            // throw.
            organizationList.add(readOrganization(reader));
        }
        reader.endArray();
        return organizationList;
    }


    /**
     * Function to read the organization
     *
     * @param reader must be JSON reader
     * @return object of organization
     */
    private static Organization readOrganization(JsonReader reader) throws IOException {

        Organization organization = new Organization();
        reader.beginObject();

        while (reader.hasNext()) {
            String fieldName = reader.nextName();
            if (fieldName.equals(FIELD_ID)) {
                // The id must be numeric, because a null turns into an empty string that parseInt
                // rejects; nextString accepts both 7 and "7" and gives "7".
                organization.setId(Integer.parseInt(readString(reader)));

            } else if (fieldName.equals(FIELD_NAME)) {
                organization.setName(readString(reader));

            } else if (fieldName.equals(FIELD_SHORTNAME)) {
                organization.setShortName(readString(reader));

            } else if (fieldName.equals(FIELD_IMAGE)) {
                organization.setImage(readString(reader));

            } else if (fieldName.equals(FIELD_WEBSITE)) {
                organization.setWebsite(readString(reader));

            } else if (fieldName.equals(FIELD_PRODUCT_TYPES)) {
                // A null producttypes is consumed without calling the setter, so the Organization
                // keeps its default product types.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    organization.setProductTypes(StringArrayParser.readStringArray(reader));
                }

            } else if (fieldName.equals(FIELD_ADDRESS)) {
                // The address value must be an object, since readAddress starts with beginObject
                // and has no null check.
                organization.setAddress(readAddress(reader));

            } else if (fieldName.equals(FIELD_DISTANCE)) {
                // Distance is kept as text: nextString returns a JSON number such as 3.5 as "3.5",
                // and a null becomes an empty string.
                organization.setDistance(readString(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return organization;
    }


    /**
     * Function to read the address of an organization
     *
     * @param reader must be JSON reader
     * @return object of address
     * @throws IOException
     */
    public static Address readAddress(JsonReader reader) throws IOException {
        final Address address = new Address();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(FIELD_COUNTRY)) {
                address.setCountry(readString(reader));

            } else if (name.equals(FIELD_STATE)) {
                address.setState(readString(reader));

            } else if (name.equals(FIELD_CITY)) {
                address.setCity(readString(reader));

            } else if (name.equals(FIELD_ADDRESS)) {
                // Inside the address object the key "address" names the street line, reusing the
                // same constant that names the whole address object one level up.
                address.setAddress(readString(reader));

            } else {
                // Unrecognised keys are skipped whole, nested values included, so the loop stays
                // aligned on the next key.
                reader.skipValue();
            }
        }
        reader.endObject();

        return address;
    }


    /**
     * Function to read string elements from JSON
     *
     * @param reader must be JSON reader
     * @return returns empty string if JsonToken.NULL otherwise returns the next element
     * @throws IOException
     */
    private static String readString(JsonReader reader) throws IOException {
        // Nulls are consumed and mapped to an empty string so text setters never receive null.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        } else {
            return reader.nextString();
        }
    }

}
