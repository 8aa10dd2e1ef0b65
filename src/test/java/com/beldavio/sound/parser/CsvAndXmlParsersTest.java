/*
 * Feeds fixed replies as UTF-8 streams to the CSV parser and the two XML parsers. The CSV tests
 * cover reading a reply line and splitting it into trimmed fields. The XML tests check the groups
 * and contacts built from contact information and the account built from user information.
 */
package com.beldavio.sound.parser;

import com.beldavio.sound.data.dao.Contact;
import com.beldavio.sound.data.dao.ContactDetail;
import com.beldavio.sound.data.dao.ContactGroup;
import com.beldavio.sound.data.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The account calls' comma-separated replies and the XML answers (contact information, user
 * information) of the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CsvAndXmlParsersTest {

    /**
     * UTF-8 bytes, so non-ASCII text such as é reaches the parsers intact.
     */
    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void csvRepliesSplitIntoTrimmedFields() throws Exception {
        // The trailing CRLF is dropped from the reply.
        String reply = CsvParser.readReturn(stream("1,1001,jane.doe@mail.example,secret123\r\n"));
        assertEquals("1,1001,jane.doe@mail.example,secret123", reply);
        assertArrayEquals(new String[]{"1", "1001", "jane.doe@mail.example", "secret123"},
                CsvParser.convertReturnToArray(reply));

        // Spaces around each field are trimmed.
        assertArrayEquals(new String[]{"0", "Invalid password"}, CsvParser.convertReturnToArray("0, Invalid password "));
        // Empty fields are kept, including a trailing one, so field positions stay fixed; a plain
        // String.split would drop the trailing empty field.
        assertArrayEquals(new String[]{"1", "", "a", ""}, CsvParser.convertReturnToArray("1,,a,"));
        // An empty stream gives an empty string, not null.
        assertEquals("", CsvParser.readReturn(stream("")));
    }

    @Test
    public void contactInformationGroupsContactsAndDetails() throws Exception {
        List<ContactGroup> groups = ContactInformationParser.parse(stream("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<contactinformation>\n"
                + "  <group>\n    <name>Editorial</name>\n    <contacts>\n      <contact>\n"
                + "        <detail>Marie Tremblay</detail>\n        <detail>editor@mail.example</detail>\n"
                + "      </contact>\n    </contacts>\n  </group>\n"
                + "  <group>\n    <name>Advertising</name>\n    <contacts>\n      <contact>\n"
                + "        <detail>John Smith</detail>\n"
                + "        <detail>Media kit{http://www.example.com/mediakit}</detail>\n      </contact>\n"
                + "      <contact>\n        <detail>Sales office</detail>\n"
                + "        <detail>1000 Rue Example, Montr\u00e9al, QC</detail>\n      </contact>\n"
                + "    </contacts>\n  </group>\n</contactinformation>\n"));

        // Groups come back in document order.
        assertEquals(2, groups.size());
        assertEquals("Editorial", groups.get(0).getName());
        ContactGroup advertising = groups.get(1);
        assertEquals("Advertising", advertising.getName());
        // Contacts are gathered in the group's temporary list, two for Advertising.
        assertEquals(2, advertising.getContactListTemp().size());
        List<ContactDetail> details = advertising.getContactListTemp().get(0).getContactDetailsTemp();
        assertEquals("John Smith", details.get(0).getValue());
        // A value with a braced part is kept whole and is not split.
        assertEquals("Media kit{http://www.example.com/mediakit}", details.get(1).getValue());
        Contact office = advertising.getContactListTemp().get(1);
        // The second detail of the second contact keeps its é and commas.
        assertEquals("1000 Rue Example, Montr\u00e9al, QC", office.getContactDetailsTemp().get(1).getValue());
    }

    @Test
    public void userInformationSkipsUnknownElementsWithTheirContent() throws Exception {
        // the answer for user 1001, with an element the app does not read
        Account account = UserInformationParser.parse(stream("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<User><FirstName>Jane</FirstName><LastName>Doe</LastName>"
                + "<Address><City>Montreal</City><Country>Canada</Country></Address>"
                + "<EmailAddress>jane.doe@mail.example</EmailAddress><Password>secret123</Password></User>"));

        // Fields after the Address element are still read, so it was skipped along with its nested
        // City and Country.
        assertEquals("Jane", account.getFirstName());
        assertEquals("Doe", account.getLastName());
        // EmailAddress fills the username.
        assertEquals("jane.doe@mail.example", account.getUsername());
        // Password fills the account's password.
        assertEquals("secret123", account.getPassword());
    }
}
