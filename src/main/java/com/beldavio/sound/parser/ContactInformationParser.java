package com.beldavio.sound.parser;

import android.util.Xml;

import com.beldavio.sound.data.dao.Contact;
import com.beldavio.sound.data.dao.ContactDetail;
import com.beldavio.sound.data.dao.ContactGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull-parses contactinformation > group > (name, contacts > contact > detail). Each read method
 * starts on its own start tag and returns with the parser on its matching end tag.
 */
public class ContactInformationParser {

    /*
     * * * * * * * * * *
     * CONSTANTS
     * * * * * * * * * *
     */

    public static final String TAG_CONTACT_INFORMATION = "contactinformation";
    public static final String TAG_GROUP = "group";
    public static final String TAG_NAME = "name";
    public static final String TAG_CONTACTS = "contacts";
    public static final String TAG_CONTACT = "contact";
    public static final String TAG_DETAIL = "detail";

    private static final String ENCODING = "UTF-8";
    private static final String NS = null;

    /*
     * * * * * * * * * *
     * UTILITY METHODS
     * * * * * * * * * *
     */

    /**
     * Parse the inputted input stream to read out the contact information XML document.
     *
     * @param xmlInputStream - The XML input stream
     * @return A list of contact groups
     * @throws XmlPullParserException - Any XML parsing exceptions
     * @throws IOException - Any input/output exceptions
     */
    public static List<ContactGroup> parse(InputStream xmlInputStream) throws XmlPullParserException, IOException {

        // The finally block closes the caller's stream whether parsing succeeds or throws, so the
        // stream cannot be reused afterwards.
        try {

            // Get a new instance of an XML pull parser
            XmlPullParser xmlPullParser = Xml.newPullParser();

            // Set some parser settings
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // Relaxed mode tolerates some malformed markup. With namespaces off, getName returns
            // the raw tag name, which lets the null NS match in require.
            xmlPullParser.setFeature(Xml.FEATURE_RELAXED, true);
            xmlPullParser.setInput(xmlInputStream, ENCODING);

            // Start the parser
            xmlPullParser.nextTag();

            // Read the contact information
            return readContactInformation(xmlPullParser);


        } finally {
            // Close the input stream
            xmlInputStream.close();
        }

    }

    /*
     * * * * * * * * * *
     * READER METHODS
     * * * * * * * * * *
     */

    private static List<ContactGroup> readContactInformation(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        // FIELDS
        List<ContactGroup> contactGroups = new ArrayList<>();

        // Ensure that the beginning tag is contact information
        xmlPullParser.require(XmlPullParser.START_TAG, NS, TAG_CONTACT_INFORMATION);
        // The loop stops at the first END_TAG at this level. This works because every child is
        // fully consumed by a read or skip call, so the END_TAG seen is this element's own. Text
        // and other events fall through the continue.
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = xmlPullParser.getName();

            // Look for group tags, skip anything else
            if (tagName.equals(TAG_GROUP)) {
                contactGroups.add(readContactGroup(xmlPullParser));
            } else {
                XmlParserHelper.skip(xmlPullParser);
            }
        }

        // Return the list of contact groups
        return contactGroups;
    }

    /**
     * If a group has several name tags, the last one read wins.
     */
    private static ContactGroup readContactGroup(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        // FIELDS
        ContactGroup contactGroup = new ContactGroup();

        // Ensure that the beginning tag is group
        xmlPullParser.require(XmlPullParser.START_TAG, NS, TAG_GROUP);
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = xmlPullParser.getName();

            switch (tagName) {

                // Read the group's name
                case TAG_NAME:
                    contactGroup.setName(readGroupName(xmlPullParser));
                    break;

                // Read the group's contact list
                case TAG_CONTACTS:
                    contactGroup.setContactListTemp(readContactList(xmlPullParser));
                    break;

                // Skip the tag
                default:
                    XmlParserHelper.skip(xmlPullParser);
                    break;
            }

        }

        // Return the contact group
        return contactGroup;
    }

    private static List<Contact> readContactList(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        // FIELDS
        List<Contact> contactList = new ArrayList<>();

        // Ensure that the beginning tag is contacts
        xmlPullParser.require(XmlPullParser.START_TAG, NS, TAG_CONTACTS);
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = xmlPullParser.getName();

            // Look for contact tags, skip anything else
            if (tagName.equals(TAG_CONTACT)) {
                contactList.add(readContact(xmlPullParser));
            } else {
                XmlParserHelper.skip(xmlPullParser);
            }
        }

        // Return the contact list
        return contactList;
    }

    private static String readGroupName(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        // FIELDS
        String name;

        // Ensure that the beginning tag is name
        xmlPullParser.require(XmlPullParser.START_TAG, NS, TAG_NAME);
        // After the text is read, the parser must sit on </name>. Otherwise require throws
        // XmlPullParserException.
        name = XmlParserHelper.readText(xmlPullParser);
        xmlPullParser.require(XmlPullParser.END_TAG, NS, TAG_NAME);

        // Return the name
        return name;
    }

    private static Contact readContact(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        // FIELDS
        Contact contact = new Contact();
        // Details are gathered locally and set once at the end, so a contact with no detail tags
        // gets an empty list.
        List<ContactDetail> contactDetails = new ArrayList<>();

        // Ensure that the beginning tag is contact
        xmlPullParser.require(XmlPullParser.START_TAG, NS, TAG_CONTACT);
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tagName = xmlPullParser.getName();

            // Look for detail tags, skip anything else
            if (tagName.equals(TAG_DETAIL)) {
                contactDetails.add(readDetail(xmlPullParser));
            } else {
                XmlParserHelper.skip(xmlPullParser);
            }
        }

        // Set the collected contact details
        contact.setContactDetailsTemp(contactDetails);

        // Return the contact
        return contact;
    }

    private static ContactDetail readDetail(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

        // FIELDS
        ContactDetail contactDetail = new ContactDetail();

        // Ensure that the beginning tag is detail
        xmlPullParser.require(XmlPullParser.START_TAG, NS, TAG_DETAIL);
        contactDetail.setValue(XmlParserHelper.readText(xmlPullParser));
        // The parser must end on </detail>, otherwise require throws.
        xmlPullParser.require(XmlPullParser.END_TAG, NS, TAG_DETAIL);

        // Return the contact detail
        return contactDetail;
    }

}
