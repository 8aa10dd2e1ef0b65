/*
 * Describes one search filter: its key, display name, return type, optional default value, and a
 * tree of FilterValue choices held in data. A filter can list other filters it affects, and
 * equality is by key alone, so lists of filters are searched and de-duplicated by key. Static
 * helpers find filters by key in a list and hand value lookups on to FilterValue's tree search
 * over the filter's data.
 */
package com.beldavio.sound.data.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Filter {
    /**
     * getFilterReturnTypeForKey chooses between these two strings, and any other value falls back
     * to RETURN_TYPE_ID.
     */
    public static final String RETURN_TYPE_ID = "id";
    public static final String RETURN_TYPE_NAME = "name";

    private String key;
    private String name;
    private String returnType;
    private boolean displayAll;
    private String defaultValue;

    private List<String> filters;
    /**
     * Starts empty so addAffect can append without a null check.
     */
    private List<Filter> affects = new ArrayList<>();

    private ArrayList<FilterValue> data;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public boolean isDisplayAll() {
        return displayAll;
    }

    public void setDisplayAll(boolean displayAll) {
        this.displayAll = displayAll;
    }


    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getFilters() {
        return filters;
    }

    public void setFilters(List<String> filters) {
        this.filters = filters;
    }

    public List<Filter> getAffects() {
        return affects;
    }

    public ArrayList<FilterValue> getData() {
        // Returns a shallow copy, so callers can reorder or trim the list without changing this
        // filter, but the FilterValue objects are shared.
        return data != null ? (ArrayList<FilterValue>) data.clone() : data;
    }

    public void setData(ArrayList<FilterValue> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Filter[key:%s][name:%s][data:%s]",
                key, name, (data != null ? data.toString() : "(null)"));
    }

    public static Boolean getDisplayAllParameter(Filter filter) {
        return filter.isDisplayAll();
    }

    /**
     * Return type of given Filter for key
     *
     * @param filterKey key of the filter to which we want to get return type
     * @param filterList filter list
     * @return Value of the returnType field, or default (RETURN_TYPE_ID) is none found
     */
    public static String getFilterReturnTypeForKey(String filterKey, List<Filter> filterList) {
        // This default is kept when no filter has the key or when its return type is anything
        // other than "name". For example, returnType "name" yields "name", while "label" or no
        // match yields "id". The switch needs a non-null returnType on the matching filter.
        String returnType = RETURN_TYPE_ID;

        // Find filter in list
        for (Filter filter : filterList) {
            if (filter.getKey().equals(filterKey)) {
                String filterReturnType = filter.getReturnType();
                switch (filterReturnType) {
                    case RETURN_TYPE_NAME:
                        returnType = RETURN_TYPE_NAME;
                        break;
                }
                break;
            }
        }

        return returnType;
    }

    public static int getFilterIndexForKey(String filterKey, List<Filter> filterList) {
        int result = -1;

        int i = 0;
        // Counts positions in iteration order; for example key "city" in [keyword, city] gives 1,
        // and -1 means no filter has the key.
        for (Filter filter : filterList) {
            if (filter.getKey().equals(filterKey)) {
                result = i;
                break;
            }
            i++;
        }

        return result;
    }

    public static Filter getFilterForKey(String filterKey, List<Filter> filterList) {
        Filter result = null;

        for (Filter filter : filterList) {
            if (filter.getKey().equals(filterKey)) {
                result = filter;
                break;
            }
        }

        return result;
    }

    /**
     * Returns null when the filter has no data; otherwise it searches the whole tree, children
     * included.
     */
    public static FilterValue getFilterValueForId(int id, Filter filter) {
        ArrayList<FilterValue> data = filter.getData();
        return data != null ? FilterValue.getFilterValueForId(id, data) : null;
    }

    public static List<FilterValue> getFilterValueSiblings(FilterValue filterValue, Filter filter) {
        return filter.getData() == null ? null : FilterValue.findSiblings(filterValue, filter.getData());
    }

    public void addAffect(Filter filter) {
        // contains uses equals, which compares keys, so a second filter with the same key is not
        // added.
        if (!affects.contains(filter)) {
            affects.add(filter);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Null check
        if (null == o) {
            return false;
        }

        // Type check
        if (!(o instanceof Filter)) {
            return false;
        }

        Filter filter = (Filter) o;

        // Equality rests on key only, and key must be non-null on this object.
        return key.equals(filter.key);
    }
}
