/*
 * Plain holder for one glossary entry, filled field by field through setters; nothing here
 * converts or checks the values, so the HTML description stays exactly as received.
 */
package com.beldavio.sound.data.model;

/**
 * A glossary term and its definition; the description is HTML.
 */
public class Glossary {
    private int id;
    private String title;
    private String description;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
