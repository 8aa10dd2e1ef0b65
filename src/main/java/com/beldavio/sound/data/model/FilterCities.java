package com.beldavio.sound.data.model;

import java.util.Locale;

/**
 * A city of a state in the location filter.
 */
public class FilterCities {
    private String citiesName;

    public void setCitiesName(String citiesName) {
        this.citiesName = citiesName;
    }

    @Override
    public String toString() {
        // Gives a labelled debug string, not the bare city name.
        return String.format(Locale.US, "Cities name:%s", citiesName);
    }
}
