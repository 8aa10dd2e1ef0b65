/*
 * Builds a form-encoded POST body the way the search workers do, with three fixed parameters, then
 * the search filter's own parameters, then one with a null value. It compares the result with the
 * exact expected string.
 */
package com.beldavio.sound.data.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The form-encoded POST body as the search workers join it: fixed parameters, then the search
 * filter's own.
 */
public class ParameterTest {

    @Test
    public void postBodyHasOneSeparatorPerFollowingParameterAndEncodesKeysAndValues() throws Exception {
        SearchFilter searchFilter = new SearchFilter();
        SearchFilterData keyword = new SearchFilterData(SearchFilter.KEY_KEYWORD);
        keyword.addValue("Montr\u00e9al & co");
        searchFilter.addFilter(keyword);
        SearchFilterData manufacturer = new SearchFilterData("manufacturer");
        manufacturer.addValue("101");
        manufacturer.addValue("102");
        searchFilter.addFilter(manufacturer);

        // The third argument, true, marks the first parameter, which gets no leading "&". Every
        // later call starts with "&", and a null value yields "description=" with an empty value.
        String body = Parameter.parameterBuilder("datagroup", "product", true)
                + Parameter.parameterBuilder("action", "search")
                + Parameter.parameterBuilder("datatype", "microphones")
                + searchFilter.toPostString()
                + Parameter.parameterBuilder("description", null);

        // Brackets become %5B and %5D, é is sent as its UTF-8 bytes %C3%A9, a space becomes "+",
        // "&" becomes %26, and the filter's two values are joined by a comma encoded as %2C.
        assertEquals("datagroup=product&action=search&datatype=microphones"
                + "&filters%5Bkeyword%5D=Montr%C3%A9al+%26+co&filters%5Bmanufacturer%5D=101%2C102"
                + "&description=", body);
    }
}
