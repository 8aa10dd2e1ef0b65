package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.Product;
import com.beldavio.sound.data.model.Specification;
import com.beldavio.sound.data.model.SpecificationGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one detailed product, including manufacturer, media links and nested specification groups.
 */
public class ProductDetailParser {

    /**
     * Constants
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Constants for integrity containers
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_MODEL = "model";
    private static final String FIELD_CODE = "code";
    private static final String FIELD_IMAGE = "image";
    private static final String FIELD_MANUAL = "manual";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_MEDIA = "media";
    private static final String FIELD_MANUFACTURER = "manufacturer";
    private static final String FIELD_HAS_WHERE_TO_BUY = "haswheretobuy";
    private static final String FIELD_HAS_WHERE_TO_RENT = "haswheretorent";
    private static final String FIELD_SPECIFICATIONS = "specifications";

    private static final String FIELD_PRODUCT_TYPE = "product_type";
    private static final String FIELD_IS_ACTIVE = "is_active";
    private static final String FIELD_IS_OBSOLETE = "is_obsolete";

    /**
     * Constants for sub Specifications
     */
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DATA = "data";
    private static final String FIELD_VALUE = "value";
    private static final String FIELD_WEBSITE = "website";


    /**
     * Function to read stream of JSON
     *
     * @param reader must be JSON reader
     * @return detailed product
     */
    public static Product readProduct(JsonReader reader) throws IOException {
        Product product = new Product();
        reader.beginObject();

        while (reader.hasNext()) {
            String fieldName = reader.nextName();
            if (fieldName.equals(FIELD_ID)) {
                // A null id becomes an empty string, which makes parseInt throw; the same holds
                // for group and specification ids.
                product.setId(Integer.parseInt(readString(reader)));

            } else if (fieldName.equals(FIELD_MODEL)) {
                product.setModel(readString(reader));

            } else if (fieldName.equals(FIELD_CODE)) {
                product.setCode(readString(reader));

            } else if (fieldName.equals(FIELD_IMAGE)) {
                product.setImage(readString(reader));

            } else if (fieldName.equals(FIELD_MANUAL)) {
                product.setManual(readString(reader));

            } else if (fieldName.equals(FIELD_DESCRIPTION)) {
                product.setDescription(readString(reader));

            } else if (fieldName.equals(FIELD_MEDIA)) {
                // media must be an array; a null value throws inside parseMediaLinkArray.
                product.setMedia(MediaLinkParser.parseMediaLinkArray(reader));

            } else if (fieldName.equals(FIELD_MANUFACTURER)) {
                // The manufacturer must be an object; a null manufacturer throws in beginObject.
                product.setManufacturer(readManufacturer(reader));

            } else if (fieldName.equals(FIELD_HAS_WHERE_TO_BUY)) {
                // A null flag reads as false, so a missing value and an explicit false are
                // indistinguishable afterwards. A string such as "true" makes nextBoolean throw.
                product.setHasWhereToBuy(readBoolean(reader));

            } else if (fieldName.equals(FIELD_HAS_WHERE_TO_RENT)) {
                product.setHasWhereToRent(readBoolean(reader));

            } else if (fieldName.equals(FIELD_SPECIFICATIONS)) {
                // Specifications are nested as groups, each with a data array of name and value
                // pairs.
                product.setSpecificationGroupList(readSpecificationGroupList(reader));

            } else if (fieldName.equals(FIELD_PRODUCT_TYPE)) {
                product.setProduct_type(readString(reader));

            } else if (fieldName.equals(FIELD_IS_ACTIVE)) {
                product.setIs_active(readString(reader));

            } else if (fieldName.equals(FIELD_IS_OBSOLETE)) {
                product.setIs_obsolete(readString(reader));

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return product;
    }


    /**
     * Function to read manufacturer
     *
     * @param reader must be JSON reader
     * @return object of organization
     */
    private static Organization readManufacturer(JsonReader reader) throws IOException {
        // Only id, name and website are read into the manufacturer; other organization fields stay
        // unset.
        final Organization manufacturer = new Organization();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(FIELD_ID)) {
                manufacturer.setId(Integer.parseInt(readString(reader)));

            } else if (name.equals(FIELD_NAME)) {
                manufacturer.setName(readString(reader));

            } else if (name.equals(FIELD_WEBSITE)) {
                manufacturer.setWebsite(readString(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return manufacturer;
    }


    /**
     * Function to read List Of Specification Group
     *
     * @param reader must be JSON reader
     * @return list of specification group
     */
    private static List<SpecificationGroup> readSpecificationGroupList(JsonReader reader) throws IOException {
        final List<SpecificationGroup> specificationGroupList = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            specificationGroupList.add(readSpecificationGroup(reader));
        }
        reader.endArray();

        return specificationGroupList;
    }


    /**
     * Function to read Specification Group
     *
     * @param reader must be JSON reader
     * @return the granular group of specification
     */
    private static SpecificationGroup readSpecificationGroup(JsonReader reader) throws IOException {
        final SpecificationGroup group = new SpecificationGroup();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(FIELD_ID)) {
                group.setId(Integer.parseInt(readString(reader)));

            } else if (name.equals(FIELD_NAME)) {
                group.setName(readString(reader));

            } else if (name.equals(FIELD_DATA)) {
                // data must be an array; a null value makes readSpecificationList throw.
                group.setSpecificationList(readSpecificationList(reader));

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return group;
    }


    /**
     * Function to read List Of Specifications
     *
     * @param reader must be JSON reader
     * @return list of specifications
     */
    private static List<Specification> readSpecificationList(JsonReader reader) throws IOException {
        final List<Specification> specificationList = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            specificationList.add(readSpecification(reader));
        }
        reader.endArray();

        return specificationList;
    }


    /**
     * Function to read Specification
     *
     * @param reader must be JSON reader
     * @return granular specification object
     */
    private static Specification readSpecification(JsonReader reader) throws IOException {
        final Specification specification = new Specification();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(FIELD_ID)) {
                specification.setId(Integer.parseInt(readString(reader)));

            } else if (name.equals(FIELD_NAME)) {
                specification.setName(readString(reader));

            } else if (name.equals(FIELD_VALUE)) {
                // Values are kept as text even when numeric, since nextString returns numbers as
                // strings.
                specification.setValue(readString(reader));

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return specification;
    }


    /**
     * Function to read next element in case element is String
     *
     * @param reader must be JSON reader
     * @return returns empty string while element is JsonToken.NULL otherwise returns actual value
     * @throws IOException
     */
    private static String readString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }
        return reader.nextString();
    }

    /**
     * Function to read next element in case element is Boolean
     *
     * @param reader must be JSON reader
     * @return returns false while element is JsonToken.NULL otherwise returns actual value
     * @throws IOException
     */
    private static Boolean readBoolean(JsonReader reader) throws IOException {
        // The Boolean return is autoboxed from the primitive, so this never returns null.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return false;
        }
        return reader.nextBoolean();
    }

}
