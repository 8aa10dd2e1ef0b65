package com.beldavio.sound.data.model;

/**
 * A news category; its id selects the category's news listing.
 */
public class NewsCategory {
    private int id;
    private String name;

    /**
     * Used to request this category's news, so it must be the server's id.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
