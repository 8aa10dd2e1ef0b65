/*
 * Collects search filter entries, at most one per key, and turns them into a request string in
 * which each key is wrapped as filters[key]. Entries keep their insertion order, which is also the
 * order they appear in the output.
 */
package com.beldavio.sound.data.model;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchFilter {
    public static final String KEY_KEYWORD = "keyword";
    public static final String KEY_COUNTRIES = "countries";
    public static final String KEY_STATES = "state";
    public static final String KEY_CITY = "city";

    private static final String SERVER_FILTER_KEY_PATTERN = "filters[%s]";

    private List<SearchFilterData> searchFilterDataList;

    public SearchFilter() {
        searchFilterDataList = new ArrayList<>();
    }

    /**
     * Returns false and leaves the list unchanged when the key is already present.
     */
    public boolean addFilter(SearchFilterData filter) {
        // If the key already exists in the list, do not insert
        if (!isKeyUsed(filter.getKey())) {
            searchFilterDataList.add(filter);
        } else {
            return false;
        }

        return true;
    }

    public List<SearchFilterData> getSearchFilterDataList() {
        return searchFilterDataList;
    }

    public boolean isKeyUsed(String strKey) {
        boolean isUsed = false;

        for (SearchFilterData filter : searchFilterDataList) {
            // Keys match after trimming and ignoring case, so " City" and "city" count as the same
            // key; a null key on either side throws.
            if (filter.getKey().trim().equalsIgnoreCase(strKey.trim())) {
                isUsed = true;
                break;
            }
        }

        return isUsed;
    }

    public String toPostString() throws UnsupportedEncodingException {
        return toPostString(false);
    }

    public String toPostString(boolean includeInitialAmpersand) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        int i = 0;
        for (SearchFilterData searchFilterData : searchFilterDataList) {
            // Get parameter then configure key following server's specification
            Parameter parameter = searchFilterData.toParameter();
            // The key is rewritten on the new Parameter; for example key "city" with values A and
            // B becomes filters[city] with the value "A,B".
            parameter.setKey(String.format(Locale.US, SERVER_FILTER_KEY_PATTERN, parameter.getKey()));

            // Only the first parameter gets true, and only when includeInitialAmpersand is set.
            result.append(parameter.build(((i == 0) && (includeInitialAmpersand))));

            i++;
        }

        return result.toString();
    }
}
