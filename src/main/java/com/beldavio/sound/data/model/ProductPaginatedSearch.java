/*
 * Holds one page of search results as a reader fills it through the setters; only total, lastPage
 * and items can be read back.
 */
package com.beldavio.sound.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of global search results with its paging numbers. Keys missing from the answer keep
 * these defaults: 0 and an empty list.
 */
public class ProductPaginatedSearch {
    private int total;
    private int perPage;
    private int currentPage;
    private int lastPage;
    private int from;
    private int to;
    /**
     * Starts empty so getItems gives a list even when no items were set; setItems stores the very
     * list passed in, so the caller and this object share it.
     */
    private List<PaginatedProduct> items = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public List<PaginatedProduct> getItems() {
        return items;
    }

    public void setItems(List<PaginatedProduct> items) {
        this.items = items;
    }
}
