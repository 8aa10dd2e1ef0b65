/*
 * Middle level of the location hierarchy: a named state that holds its FilterCities and is found
 * and compared by name, in the same way as countries.
 */
package com.beldavio.sound.data.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilterStates {
    private String statesName;
    private ArrayList<FilterCities> citiesData;

    public String getStatesName() {
        return statesName;
    }

    public void setStatesName(String statesName) {
        this.statesName = statesName;
    }

    public ArrayList<FilterCities> getCitiesData() {
        return citiesData;
    }

    public void setCitiesData(ArrayList<FilterCities> citiesData) {
        this.citiesData = citiesData;
    }


    /**
     * The first exact, case-sensitive name match wins, and null comes back when nothing matches.
     */
    public static FilterStates getFilterStatesForKey(String key, List<FilterStates> filterStatesList) {
        FilterStates result = null;

        for (FilterStates filter : filterStatesList) {
            if (filter.getStatesName().equals(key)) {
                result = filter;
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // A missing city list prints as "(null)" instead of throwing.
        return String.format(Locale.US, "States name:%s[%s]",
                statesName, (citiesData != null ? citiesData.toString() : "(null)"));
    }

    @Override
    public boolean equals(Object o) {
        // Null check
        if (null == o) {
            return false;
        }

        // Type check
        if (!(o instanceof FilterStates)) {
            return false;
        }

        FilterStates state = (FilterStates) o;

        // Equality is by state name alone, and the name must be non-null on this object.
        return statesName.equals(state.statesName);
    }
}
