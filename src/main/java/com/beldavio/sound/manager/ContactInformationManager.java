/*
 * Stores contact groups, their contacts and each contact's details through ORMLite DAOs from a
 * shared DatabaseHelper. The constructor acquires the helper and release gives it back, so release
 * must be the last call; afterwards the helper field is null. Saving walks the three-level tree in
 * one transaction, reading children from the temporary lists on each group and contact. Loading
 * returns the groups, and deletion clears all three tables.
 */
package com.beldavio.sound.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beldavio.sound.data.DatabaseHelper;
import com.beldavio.sound.data.dao.Contact;
import com.beldavio.sound.data.dao.ContactDetail;
import com.beldavio.sound.data.dao.ContactGroup;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.util.List;

import timber.log.Timber;

public class ContactInformationManager {
    private static final String LOG_TAG = "ContactInformationManager";

    private DatabaseHelper mDatabaseHelper;
    private Context mContext;

    /**
     * Instantiates a new {@link ContactInformationManager}.<br />
     *
     * @param context the context
     */
    public ContactInformationManager(Context context) {
        mContext = context;
        mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        // Logs the instance's hash so this creation can be matched with the release log for the
        // same object.
        Timber.tag(LOG_TAG).e("Create contact information manager(%d)", hashCode());
    }

    /**
     * Save contact information to the database, in one transaction: a failure writes nothing.
     *
     * @param contactGroups the contact information list
     * @return true when everything was saved
     */
    public boolean saveContactInformation(List<ContactGroup> contactGroups) {
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        // Everything below runs in one transaction: unless setTransactionSuccessful is reached,
        // endTransaction in finally rolls back every insert. For 2 groups with 3 contacts each and
        // 2 details per contact, all 2 + 6 + 12 = 20 rows are kept or none are.
        database.beginTransaction();
        try {
            Dao<ContactGroup, Long> groupDao = mDatabaseHelper.getDao(DatabaseHelper.Type.ContactGroup);
            Dao<Contact, Long> contactDao = mDatabaseHelper.getDao(DatabaseHelper.Type.Contact);
            Dao<ContactDetail, Long> contactDetailDao = mDatabaseHelper.getDao(DatabaseHelper.Type.ContactDetail);

            for (ContactGroup contactGroup : contactGroups) {
                Timber.tag(LOG_TAG).e("Save contact group...");
                groupDao.create(contactGroup);
                for (Contact contact : contactGroup.getContactListTemp()) {
                    // The parent link is set before create so each contact row is written with its
                    // group reference; that group was created just above.
                    contact.setGroup(contactGroup);

                    Timber.tag(LOG_TAG).e("Save contact...");
                    contactDao.create(contact);
                    for (ContactDetail contactDetail : contact.getContactDetailsTemp()) {
                        // The same order applies one level down: the contact is already created
                        // when its detail references it.
                        contactDetail.setContact(contact);

                        Timber.tag(LOG_TAG).e("Save contact details...");
                        contactDetailDao.create(contactDetail);
                    }
                }
            }
            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
            return false;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Gets the contact information from the database.
     *
     * @return the contact information list
     */
    public List<ContactGroup> getContactInformationList() {
        List<ContactGroup> contactGroups;

        try {
            Dao<ContactGroup, Long> groupDao = mDatabaseHelper.getDao(DatabaseHelper.Type.ContactGroup);
            contactGroups = groupDao.queryForAll();
        } catch (Exception e) {
            // A failure yields null, not an empty list, so callers must check for null.
            contactGroups = null;
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        }

        return contactGroups;
    }

    /**
     * Delete all contact information.
     */
    public void deleteAllContactInformation() {
        try {
            // Tables are cleared children first: details, then contacts, then groups. There is no
            // transaction, so an exception partway leaves the earlier tables empty and the later
            // ones untouched, and it is only logged.
            TableUtils.clearTable(mDatabaseHelper.getConnectionSource(), ContactDetail.class);
            TableUtils.clearTable(mDatabaseHelper.getConnectionSource(), Contact.class);
            TableUtils.clearTable(mDatabaseHelper.getConnectionSource(), ContactGroup.class);
        } catch (Exception e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        }
    }

    /**
     * Release all loaded resources.
     */
    public void release() {
        // Balances the getHelper call in the constructor.
        OpenHelperManager.releaseHelper();
        mDatabaseHelper = null;
        Timber.tag(LOG_TAG).e("Release contact information manager(%d)", hashCode());
    }
}
