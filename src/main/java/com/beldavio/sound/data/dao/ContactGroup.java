/*
 * Maps one row of the contact_group table: a required name, a sort position, and the contacts that
 * refer to it through their group_id column. ORMLite fills the contact collection sorted ascending
 * by each contact's order column. A plain list field holds contacts that are kept in memory only.
 */
package com.beldavio.sound.data.dao;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "contact_group")
public class ContactGroup {
    public static final String FIELD_NAME_GROUP_ORDER = "group_order";
    public static final String FIELD_NAME_GROUP_NAME = "group_name";

    @DatabaseField(generatedId = true)
    private Long id;
    @DatabaseField(columnName = FIELD_NAME_GROUP_ORDER)
    private int order;
    /**
     * canBeNull=false makes the column NOT NULL, so inserting a group whose name is null fails in
     * the database.
     */
    @DatabaseField(columnName = FIELD_NAME_GROUP_NAME, canBeNull = false)
    private String name;

    /**
     * Sorts on the column-name constant from Contact, so changing that constant's value changes
     * which column orders this collection.
     */
    @ForeignCollectionField(
            orderAscending = true,
            orderColumnName = Contact.FIELD_NAME_ORDER
    )
    private ForeignCollection<Contact> contactList;

    // Temporary contact list, not stored in the database
    private List<Contact> contactListTemp;

    public ForeignCollection<Contact> getContactList() {
        return contactList;
    }

    public List<Contact> getContactListTemp() {
        return contactListTemp;
    }

    public void setContactListTemp(List<Contact> contactListTemp) {
        this.contactListTemp = contactListTemp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Long getId() {
        return id;
    }
}
