/*
 * Opens the app's SQLite database through OrmLite, using table settings from the raw
 * ormlite_config resource, and manages the Contact, ContactDetail and ContactGroup tables.
 * onCreate builds the three tables, and onUpgrade drops and rebuilds them. getDao hands out one
 * cached DAO per table, chosen by the Type enum.
 */
package com.beldavio.sound.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.dao.Contact;
import com.beldavio.sound.data.dao.ContactDetail;
import com.beldavio.sound.data.dao.ContactGroup;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import timber.log.Timber;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String LOG_TAG = "DatabaseHelper";

    private static final String DATABASE_NAME    = "com.beldavio.sound.data";
    /**
     * Raising this number triggers onUpgrade on existing installs, which erases every stored
     * contact.
     */
    private static final int    DATABASE_VERSION = 1;

    private Dao<Contact, Long>      contactDao;
    private Dao<ContactDetail, Long> contactDetailDao;
    private Dao<ContactGroup, Long> contactGroupDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // A SQLException is only logged, so a table that failed to create is left missing.
        try {
            Timber.tag(LOG_TAG).e("Creating database...");
            TableUtils.createTable(connectionSource, Contact.class);
            TableUtils.createTable(connectionSource, ContactDetail.class);
            TableUtils.createTable(connectionSource, ContactGroup.class);
        } catch (SQLException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {
        // The drops run with ignoreErrors false, so if one table is missing, the exception skips
        // the remaining drops and the onCreate call. All rows are discarded either way, since no
        // data is migrated.
        try {
            TableUtils.dropTable(connectionSource, Contact.class, false);
            TableUtils.dropTable(connectionSource, ContactDetail.class, false);
            TableUtils.dropTable(connectionSource, ContactGroup.class, false);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        }
    }

    public enum Type {
        Contact,
        ContactGroup,
        ContactDetail
    }

    /**
     * Each DAO is created on first request and reused afterwards; callers get a raw Dao and must
     * cast it to the entity type they asked for.
     */
    public Dao getDao(Type type) throws SQLException {
        switch (type) {
            case Contact:
                if (contactDao == null) {
                    contactDao = getDao(Contact.class);
                }
                return contactDao;
            case ContactDetail:
                if (contactDetailDao == null) {
                    contactDetailDao = getDao(ContactDetail.class);
                }
                return contactDetailDao;
            case ContactGroup:
                if (contactGroupDao == null) {
                    contactGroupDao = getDao(ContactGroup.class);
                }
                return contactGroupDao;
            default:
                return null;
        }
    }
}
