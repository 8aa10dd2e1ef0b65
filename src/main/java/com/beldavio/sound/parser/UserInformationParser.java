/*
 * Reads an XML document whose root element is User into an Account, taking the first name, last
 * name, email address and password from child elements. parse sets up an XmlPullParser with
 * namespace processing off and relaxed mode on, moves to the root start tag and passes it to
 * readItems. readItems sends each child element to its reader method and hands unknown children to
 * XmlParserHelper.skip. Each reader method checks that it begins on its own start tag and ends on
 * the matching end tag, which leaves the parser positioned for the next sibling. The input stream
 * is closed whatever the outcome.
 */
package com.beldavio.sound.parser;

import android.util.Xml;

import com.beldavio.sound.data.model.Account;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserInformationParser {
    public static final String TAG_USER = "User";
    public static final String TAG_FIRST_NAME = "FirstName";
    public static final String TAG_LAST_NAME = "LastName";
    public static final String TAG_EMAIL_ADDRESS = "EmailAddress";
    public static final String TAG_PASSWORD = "Password";

    private static final String ENCODING = "UTF-8";

    /**
     * With a null namespace, require does not check the namespace and matches on the element name
     * alone.
     */
    private static final String NS = null;

    public static Account parse(InputStream in)
            throws XmlPullParserException, IOException, ParseException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setFeature(Xml.FEATURE_RELAXED, true);

            parser.setInput(in, ENCODING);
            // nextTag passes over whitespace to the first start tag and throws if it meets other
            // content.
            parser.nextTag();

            return readItems(parser);
        } finally {
            in.close();
        }
    }

    private static Account readItems(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        Account account = new Account();

        // Throws XmlPullParserException if the root element is not User.
        parser.require(XmlPullParser.START_TAG, NS, TAG_USER);
        // The loop stops at the first END_TAG it sees at this level. That tag is User's closing
        // tag only because every branch below consumes its child element through the child's own
        // end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text, whitespace and other events that are not start tags between children are
            // passed over.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(TAG_FIRST_NAME)) {
                account.setFirstName(readFirstName(parser));
            } else if (name.equals(TAG_LAST_NAME)) {
                account.setLastName(readLastName(parser));
            } else if (name.equals(TAG_EMAIL_ADDRESS)) {
                // The email address is stored as the account's username.
                account.setUsername(readEmail(parser));
            } else if (name.equals(TAG_PASSWORD)) {
                account.setPassword(readPassword(parser));
            } else {
                XmlParserHelper.skip(parser);
            }
        }

        return account;
    }

    /**
     * Reading the text must leave the parser on the FirstName end tag, or the second require
     * throws. The three reader methods below follow the same pattern for their own tags.
     */
    private static String readFirstName(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NS, TAG_FIRST_NAME);
        String firstName = XmlParserHelper.readText(parser);
        parser.require(XmlPullParser.END_TAG, NS, TAG_FIRST_NAME);

        return firstName;
    }

    private static String readLastName(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NS, TAG_LAST_NAME);
        String lastName = XmlParserHelper.readText(parser);
        parser.require(XmlPullParser.END_TAG, NS, TAG_LAST_NAME);

        return lastName;
    }

    private static String readEmail(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NS, TAG_EMAIL_ADDRESS);
        String userName = XmlParserHelper.readText(parser);
        parser.require(XmlPullParser.END_TAG, NS, TAG_EMAIL_ADDRESS);

        return userName;
    }

    private static String readPassword(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NS, TAG_PASSWORD);
        String password = XmlParserHelper.readText(parser);
        parser.require(XmlPullParser.END_TAG, NS, TAG_PASSWORD);

        return password;
    }
}
