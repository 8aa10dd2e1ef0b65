package com.beldavio.sound.data.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One line of a contact (a phone number, an e-mail address, a text or a "label {url}" link).
 * Each row belongs to one Contact through the contact_id column, and Contact sorts its details
 * by detail_order.
 */
@DatabaseTable(tableName = "contact_detail")
public class ContactDetail {
    /**
     * Queries should use these constants so they keep matching the column names below.
     */
    public static final String FIELD_NAME_ORDER = "detail_order";
    public static final String FIELD_NAME_CONTACT_ID = "contact_id";
    public static final String FIELD_NAME_VALUE = "detail_value";

    /**
     * This is null until the row is inserted. ORMLite then fills it from the generated key.
     */
    @DatabaseField(generatedId = true)
    private Long id;
    /**
     * Only the contact's id is stored in contact_id. A loaded detail gets a Contact with only its
     * id filled.
     */
    @DatabaseField(foreign = true, columnName = FIELD_NAME_CONTACT_ID)
    private Contact contact;
    @DatabaseField(columnName = FIELD_NAME_ORDER)
    private int order;
    @DatabaseField(columnName = FIELD_NAME_VALUE)
    private String value;

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
