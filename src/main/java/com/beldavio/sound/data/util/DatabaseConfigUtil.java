/*
 * Generates ORMLite's table configuration file for the Contact, ContactDetail and ContactGroup
 * entities when run as a standalone Java program, so the app can load those table definitions from
 * the file instead of reading annotations at runtime.
 */
package com.beldavio.sound.data.util;

import com.beldavio.sound.data.dao.Contact;
import com.beldavio.sound.data.dao.ContactDetail;
import com.beldavio.sound.data.dao.ContactGroup;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * An entity left out of this array gets no entry in the generated file.
     */
    private static final Class<?>[] classes = new Class[] {
            Contact.class,
            ContactDetail.class,
            ContactGroup.class
    };

    private static final String CONFIG_FILE_NAME = "ormlite_config.txt";

    public static void main(String[] args) throws IOException, SQLException {
        writeConfigFile(CONFIG_FILE_NAME, classes);
    }
}
