/*
 * Plain holder that pairs a PageKey with a list of keyword strings; both are stored by reference
 * and may be null.
 */
package com.beldavio.sound.data.model;

import com.beldavio.sound.data.advertisement.PageKey;

import java.util.List;

public class ContentQueueModel {
    private PageKey pageKey;
    private List<String> keywords;

    /**
     * The no-argument form leaves both fields null until the setters are called.
     */
    public ContentQueueModel() {
        this(null, null);
    }

    public ContentQueueModel(PageKey pageKey, List<String> keywords) {
        this.pageKey = pageKey;
        this.keywords = keywords;
    }

    public PageKey getPageKey() {
        return pageKey;
    }

    public void setPageKey(PageKey pageKey) {
        this.pageKey = pageKey;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }
}
