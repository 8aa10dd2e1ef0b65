/*
 * Maps one row of the contact table through ORMLite annotations. Each contact points to a
 * ContactGroup through the group_id column and owns a collection of ContactDetail rows that are
 * read back in ascending detail_order. A separate in-memory detail list sits beside the stored
 * collection, so code can build or edit details without touching the database.
 */
package com.beldavio.sound.data.dao;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "contact")
public class Contact {
    /**
     * Column names are public constants so other classes can use them; ContactGroup sorts its
     * contact collection by FIELD_NAME_ORDER.
     */
    public static final String FIELD_NAME_ORDER = "contact_order";
    public static final String FIELD_NAME_GROUP_ID = "group_id";

    // @DatabseField() annotation must be declared before the declaration of each field
    @DatabaseField(generatedId = true)
    private Long id;
    /**
     * With foreignAutoRefresh, reading a contact also loads the fields of its group, not only the
     * group's id.
     */
    @DatabaseField(foreign = true, columnName = FIELD_NAME_GROUP_ID, foreignAutoRefresh = true)
    private ContactGroup group;
    @DatabaseField(columnName = FIELD_NAME_ORDER)
    private int order;

    /**
     * ORMLite fills this from ContactDetail rows whose foreign key points at this contact, sorted
     * ascending on detail_order.
     */
    @ForeignCollectionField(
            orderAscending = true,
            orderColumnName = "detail_order"
    )
    private ForeignCollection<ContactDetail> contactDetails;

    // Temporary contact details, not stored in the database
    private List<ContactDetail> contactDetailsTemp;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ContactGroup getGroup() {
        return group;
    }

    public void setGroup(ContactGroup group) {
        this.group = group;
    }

    public List<ContactDetail> getContactDetailsTemp() {
        return contactDetailsTemp;
    }

    public void setContactDetailsTemp(List<ContactDetail> contactDetailsTemp) {
        this.contactDetailsTemp = contactDetailsTemp;
    }

    public ForeignCollection<ContactDetail> getContactDetails() {
        return contactDetails;
    }

    public Long getId() {
        return id;
    }
}
