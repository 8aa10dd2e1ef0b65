package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.FilterCities;
import com.beldavio.sound.data.model.FilterCountries;
import com.beldavio.sound.data.model.FilterStates;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps a JSON array of countries, each holding optional states that hold optional cities, into
 * FilterCountries objects; all methods are static and consume tokens from the caller's reader.
 */
public class LocationFilterParser {

    /**
     * Constants
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Constants for integrity containers
     */
    private static final String COUNTRIES_NAME = "countriesName";
    private static final String STATES = "states";
    private static final String STATES_NAME = "statesName";
    private static final String CITIES = "cities";
    private static final String CITIES_NAME = "citiesName";


    /**
     * Function to read stream of JSON
     *
     * @param reader must be JSON reader
     * @return list of countries with associated states and cities
     */
    public static List<FilterCountries> readFilterList(JsonReader reader) throws IOException {
        // The reader must be positioned at the start of an array, otherwise beginArray throws; an
        // empty array yields an empty list.
        List<FilterCountries> countriesList = new ArrayList<FilterCountries>();
        reader.beginArray();
        while (reader.hasNext()) {
            countriesList.add(readFilter(reader));
        }
        reader.endArray();
        return countriesList;
    }


    /**
     * Function to read countries, states and cities respectively
     *
     * @param reader must be JSON reader
     * @return object of countries with associated state (list) and associated state's cities.
     */
    private static FilterCountries readFilter(JsonReader reader) throws IOException {

        FilterCountries countries = new FilterCountries();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            // Keys are matched exactly and case-sensitively; any other key is skipped so the
            // reader stays aligned with the next name.
            if (name.equals(COUNTRIES_NAME)) {
                countries.setCountriesName(readString(reader));
            } else if (name.equals(STATES)) {
                // A null states value is consumed and the states list is left unset, so callers
                // must allow for no states data rather than an empty list.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    countries.setStatesData(readFilterStatesList(reader));
                }
            } else {
                // skipValue discards a whole nested object or array, so unknown keys of any shape
                // are safe to ignore.
                reader.skipValue();
            }
        }
        reader.endObject();
        return countries;
    }


    /**
     * Function to read states list
     *
     * @param reader must be JSON reader
     * @return object of associated states
     */
    private static ArrayList<FilterStates> readFilterStatesList(JsonReader reader) throws IOException {
        ArrayList<FilterStates> statesList = new ArrayList<FilterStates>();
        reader.beginArray();
        while (reader.hasNext()) {
            statesList.add(readFilterState(reader));
        }
        reader.endArray();
        return statesList;
    }


    /**
     * Function to read state
     *
     * @param reader must be JSON reader
     * @return object of associated state
     */
    private static FilterStates readFilterState(JsonReader reader) throws IOException {
        FilterStates state = new FilterStates();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(STATES_NAME)) {
                state.setStatesName(readString(reader));

            } else if (name.equals(CITIES)) {

                // Same rule as for states: a null cities value is consumed and citiesData is not
                // set.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    state.setCitiesData(readFilterCitiesList(reader));
                }

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return state;
    }


    /**
     * Function to read Cities
     *
     * @param reader must be JSON reader
     * @return object of associated cities
     */
    private static ArrayList<FilterCities> readFilterCitiesList(JsonReader reader) throws IOException {
        ArrayList<FilterCities> citiesList = new ArrayList<FilterCities>();
        reader.beginArray();
        while (reader.hasNext()) {
            citiesList.add(readFilterCities(reader));
        }
        reader.endArray();
        return citiesList;
    }


    /**
     * Function to read city
     *
     * @param reader must be JSON reader
     * @return object of associated cities
     */
    private static FilterCities readFilterCities(JsonReader reader) throws IOException {
        FilterCities cities = new FilterCities();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Only citiesName is kept; every other key in a city object is skipped.
            if (name.equals(CITIES_NAME)) {
                cities.setCitiesName(readString(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return cities;
    }


    /**
     * Function to read string elements from JSON
     *
     * @param reader must be JSON reader
     * @return returns empty string if JsonToken.NULL otherwise returns the next element
     * @throws IOException
     */
    private static String readString(JsonReader reader) throws IOException {
        // A JSON null becomes an empty string, so a missing name and a null name look the same to
        // callers once set. nextString also accepts numbers, returning their text.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        } else {
            return reader.nextString();
        }
    }

}
