/*
 * Top level of a country, state and city hierarchy: each country holds a name and its
 * FilterStates, and each state holds FilterCities. Countries are looked up and compared by name
 * only.
 */
package com.beldavio.sound.data.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilterCountries {
    private String countriesName;
    private ArrayList<FilterStates> statesData;

    public String getCountriesName() {
        return countriesName;
    }

    public void setCountriesName(String countriesName) {
        this.countriesName = countriesName;
    }

    public ArrayList<FilterStates> getStatesData() {
        return statesData;
    }

    public void setStatesData(ArrayList<FilterStates> statesData) {
        this.statesData = statesData;
    }

    /**
     * Returns the first entry whose name equals key exactly, with case counted, or null when
     * nothing matches or the list is empty; every entry needs a non-null name.
     */
    public static FilterCountries getFilterCountriesForKey(String key, List<FilterCountries> filterCountriesList) {
        FilterCountries result = null;

        for (FilterCountries filter : filterCountriesList) {
            if (filter.getCountriesName().equals(key)) {
                result = filter;
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Nested lists print through their own toString, so the output includes each state and its
        // cities.
        return String.format(Locale.US, "Filter[Countries name:%s][%s]",
                countriesName, (statesData != null ? statesData.toString() : "(null)"));
    }

    @Override
    public boolean equals(Object o) {
        // Null check
        if (null == o) {
            return false;
        }

        // Type check
        if (!(o instanceof FilterCountries)) {
            return false;
        }

        FilterCountries country = (FilterCountries) o;

        // Two countries are equal when their names match, whatever their states hold.
        return countriesName.equals(country.countriesName);
    }


}
