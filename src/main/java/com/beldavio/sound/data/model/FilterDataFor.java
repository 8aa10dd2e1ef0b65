package com.beldavio.sound.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Says that a filter value is offered only for these ids of the parent filter named by key.
 * The id list is created here and filled by the parser.
 */
public class FilterDataFor {
    private String key;
    /**
     * It is created here and has no setter, so getData() never returns null and the parser can add
     * to it directly.
     */
    private List<Integer> data = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Integer> getData() {
        return data;
    }
}
