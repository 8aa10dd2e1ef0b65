/*
 * Feeds fixed JSON answers through ResponseParser.parse and checks the model objects that the
 * parsers build from them. Each test writes its answer with single quotes, and the parse helper
 * turns those into double quotes and UTF-8 bytes before the envelope parser reads them. A parser's
 * static read method is passed as the DataReader, and it reads only the value under the data key.
 * The data helper then casts the envelope's data to whatever type the caller assigns it to. The
 * tests share no state, so each one stands on its own answer string.
 */
package com.beldavio.sound.parser;

import android.util.JsonReader;

import com.beldavio.sound.data.advertisement.AdConfiguration;
import com.beldavio.sound.data.advertisement.AdPage;
import com.beldavio.sound.data.advertisement.AdSize;
import com.beldavio.sound.data.advertisement.AdZone;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.advertisement.Target;
import com.beldavio.sound.data.model.Filter;
import com.beldavio.sound.data.model.FilterValue;
import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.OrganizationResult;
import com.beldavio.sound.data.model.PaginatedProduct;
import com.beldavio.sound.data.model.Product;
import com.beldavio.sound.data.model.ProductPaginatedSearch;
import com.beldavio.sound.data.model.Response;
import com.beldavio.sound.data.model.SpecificationGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The JSON parsers on answers of the backend stand-in (stubs/backend), trimmed, each read through
 * the ResponseParser envelope as the workers read them. JSON is written with ' for ".
 */
@RunWith(RobolectricTestRunner.class)
public class JsonParsersTest {

    /**
     * Lets a test pass a parser's read method as a method reference. Any IOException it throws is
     * turned into a test failure by the wrapper in parse.
     */
    private interface DataReader {
        Object read(JsonReader reader) throws IOException;
    }

    private static Response parse(String answer, final DataReader dataReader) throws IOException {
        // A null dataReader gives a null listener, and the first test relies on this to check that
        // the envelope then leaves the data null.
        ResponseParser.OnDataReadListener listener = dataReader == null ? null : reader -> {
            try {
                return dataReader.read(reader);
            } catch (IOException e) {
                // Rethrown unchecked, with the original exception as its cause, so a read failure
                // fails the test at this point.
                throw new AssertionError(e);
            }
        };
        // The replace runs on the whole text before encoding, so every apostrophe becomes a double
        // quote, and no answer here can hold a literal apostrophe.
        return ResponseParser.parse(new ByteArrayInputStream(answer.replace('\'', '"').getBytes("UTF-8")), listener);
    }

    /**
     * The cast is unchecked, and T is inferred from the assignment target, for example
     * List<Product> in productSearch. A reader that returns another type therefore fails with a
     * ClassCastException where the caller stores or uses the value, not here.
     */
    @SuppressWarnings("unchecked")
    private static <T> T data(String answer, DataReader dataReader) throws IOException {
        return (T) parse(answer, dataReader).getData();
    }

    /**
     * Keeps the list order, so assertions can check both which organizations came back and in what
     * order.
     */
    private static List<Integer> ids(List<Organization> organizations) {
        List<Integer> ids = new ArrayList<>();
        for (Organization organization : organizations) {
            ids.add(organization.getId());
        }
        return ids;
    }

    /**
     * The answer has status 'error' but still carries a data object, so it checks that the message
     * survives with and without a data reader.
     */
    @Test
    public void envelopeKeepsMessageAndTheListenersDataOrSkipsTheData() throws Exception {
        // product detail of an unknown id
        String answer = "{'status': 'error', 'message': 'Product not found', 'data': {'id': 0, 'model': '',"
                + " 'code': '', 'image': '', 'manual': '', 'description': '', 'media': [], 'manufacturer': {'id': 0,"
                + " 'name': '', 'website': ''}, 'haswheretobuy': false, 'haswheretorent': false, 'specifications': [],"
                + " 'product_type': '', 'is_active': '0', 'is_obsolete': '0'}}";

        // Even with the error status, the reader runs on the data object and yields the empty
        // product with id 0.
        Response response = parse(answer, ProductDetailParser::readProduct);
        assertEquals("Product not found", response.getMessage());
        assertEquals(0, ((Product) response.getData()).getId());

        // With no listener the data value is skipped, so getData is null while the message is
        // still read.
        response = parse(answer, null);
        assertEquals("Product not found", response.getMessage());
        assertNull(response.getData());
    }

    /**
     * Search entries lack code, manual, media, website and the where-to flags, so this also checks
     * that the array reader tolerates missing keys.
     */
    @Test
    public void productSearch() throws Exception {
        List<Product> products = data("{'status': 'success', 'message': '', 'data': [{'id': 503, 'model':"
                + " 'CV-57 Instrument', 'image': '/images/products/503.jpg', 'description': 'Cardioid dynamic instrument"
                + " microphone.', 'manufacturer': {'id': 102, 'name': 'Corvane'}, 'product_type': 'microphones',"
                + " 'is_active': '1', 'is_obsolete': '0'}, {'id': 504, 'model': 'CV-L2 Lavalier', 'image':"
                + " '/images/products/504.jpg', 'description': 'Omnidirectional lavalier condenser.', 'manufacturer':"
                + " {'id': 102, 'name': 'Corvane'}, 'product_type': 'microphones', 'is_active': '0', 'is_obsolete':"
                + " '1'}]}", ProductSearchParser::readProductArray);

        assertEquals(2, products.size());
        // The second entry is checked so that array order is proven and no values from the first
        // entry leak into it.
        Product lavalier = products.get(1);
        assertEquals(504, lavalier.getId());
        assertEquals("CV-L2 Lavalier", lavalier.getModel());
        assertEquals("/images/products/504.jpg", lavalier.getImage());
        assertEquals(102, lavalier.getManufacturer().getId());
        assertEquals("Corvane", lavalier.getManufacturer().getName());
        assertEquals("microphones", lavalier.getProduct_type());
        // is_active and is_obsolete stay the strings "0" and "1"; they are not turned into
        // booleans.
        assertEquals("0", lavalier.getIs_active());
        assertEquals("1", lavalier.getIs_obsolete());
    }

    /**
     * Detail answers nest manufacturer, media and specification groups, and each group holds its
     * own data array.
     */
    @Test
    public void productDetailWithSpecificationsAndMedia() throws Exception {
        Product product = data("{'status': 'success', 'message': '', 'data': {'id': 501, 'model': 'NF-58 Vocal',"
                + " 'image': '/images/products/501.jpg', 'description': '<p>Cardioid dynamic vocal microphone.</p>',"
                + " 'manufacturer': {'id': 101, 'name': 'Northfield Audio', 'website':"
                + " 'https://www.northfield-audio.example'}, 'product_type': 'microphones', 'is_active': '1',"
                + " 'is_obsolete': '0', 'code': 'NF58-V', 'manual': '/manuals/501.html', 'media': [{'text':"
                + " 'Product video', 'url': 'https://video.example/nf58'}], 'haswheretobuy': true, 'haswheretorent':"
                + " true, 'specifications': [{'id': 1, 'name': 'Acoustics', 'data': [{'id': 1, 'name': 'Polar"
                + " pattern', 'value': 'Cardioid'}, {'id': 2, 'name': 'Frequency response', 'value': '50 Hz &ndash;"
                + " 15 kHz'}]}, {'id': 2, 'name': 'Physical', 'data': [{'id': 3, 'name': 'Weight', 'value':"
                + " '298 g'}]}]}}", ProductDetailParser::readProduct);

        assertEquals(501, product.getId());
        assertEquals("NF58-V", product.getCode());
        assertEquals("/manuals/501.html", product.getManual());
        // The description keeps its HTML markup as raw text, so rendering it is left to the view.
        assertEquals("<p>Cardioid dynamic vocal microphone.</p>", product.getDescription());
        assertEquals("https://www.northfield-audio.example", product.getManufacturer().getWebsite());
        // The JSON booleans haswheretobuy and haswheretorent map to hasWhereToBuy and
        // hasWhereToRent.
        assertTrue(product.hasWhereToBuy());
        assertTrue(product.hasWhereToRent());
        assertEquals("Product video", product.getMedia().get(0).getText());
        assertEquals("https://video.example/nf58", product.getMedia().get(0).getUrl());

        List<SpecificationGroup> groups = product.getSpecificationGroupList();
        assertEquals(2, groups.size());
        assertEquals("Acoustics", groups.get(0).getName());
        assertEquals("Frequency response", groups.get(0).getSpecificationList().get(1).getName());
        // The entity &ndash; is kept literally, so the parser does not decode HTML entities in
        // values.
        assertEquals("50 Hz &ndash; 15 kHz", groups.get(0).getSpecificationList().get(1).getValue());
        assertEquals("298 g", groups.get(1).getSpecificationList().get(0).getValue());
    }

    /**
     * Filters carry dependencies. A value's 'for' lists the ids of another filter it applies to,
     * and 'more' holds child values with their own 'for'.
     */
    @Test
    public void filtersWithTheirDependencies() throws Exception {
        List<Filter> filters = data("{'status': 'success', 'message': '', 'data': [{'key': 'manufacturer', 'name':"
                + " 'Manufacturer', 'default': '', 'showall': 'true', 'returntype': 'id', 'filters': null, 'data':"
                + " [{'id': 102, 'name': 'Corvane', 'for': null, 'more': null}, {'id': 101, 'name': 'Northfield Audio',"
                + " 'for': null, 'more': null}]}, {'key': 'category', 'name': 'Category', 'default': '', 'showall':"
                + " 'true', 'returntype': 'id', 'filters': ['manufacturer'], 'data': [{'id': 1, 'name': 'Dynamic',"
                + " 'for': [{'key': 'manufacturer', 'data': ['101', '102']}], 'more': [{'id': 11, 'name': 'Handheld"
                + " vocal', 'for': [{'key': 'manufacturer', 'data': ['101']}], 'more': null}, {'id': 12, 'name':"
                + " 'Instrument', 'for': [{'key': 'manufacturer', 'data': ['102']}], 'more': null}]}]}]}",
                FilterListParser::readFilterList);

        Filter manufacturer = filters.get(0);
        assertEquals("Manufacturer", manufacturer.getName());
        // 'showall' arrives as the string 'true', yet isDisplayAll is true; 'returntype' 'id' maps
        // to Filter.RETURN_TYPE_ID.
        assertTrue(manufacturer.isDisplayAll());
        assertEquals(Filter.RETURN_TYPE_ID, manufacturer.getReturnType());
        // A JSON null for 'filters' gives a null list, not an empty one.
        assertNull(manufacturer.getFilters());
        assertEquals(2, manufacturer.getData().size());
        assertNull(manufacturer.getData().get(0).getDataFor());

        Filter category = Filter.getFilterForKey("category", filters);
        assertEquals(Arrays.asList("manufacturer"), category.getFilters());
        FilterValue dynamic = category.getData().get(0);
        assertEquals("manufacturer", dynamic.getDataFor().get(0).getKey());
        // The ids in 'for' are the JSON strings '101' and '102', yet they come back as Integers.
        assertEquals(Arrays.asList(101, 102), dynamic.getDataFor().get(0).getData());

        // Id 12 exists only under the 'more' of value 1, so the lookup must descend into child
        // values.
        FilterValue instrument = Filter.getFilterValueForId(12, category);
        assertEquals("Instrument", instrument.getName());
        // assertSame requires the child to point at the very parent object in the list, not at a
        // copy.
        assertSame(dynamic, instrument.getParent());
        assertEquals(Arrays.asList(102), instrument.getDataFor().get(0).getData());
    }

    @Test
    public void organizationResultWithAndWithoutNearbyStores() throws Exception {
        // Each template ends with %s after the address, so String.format adds either a distance
        // field or nothing.
        String harbour = "{'id': 301, 'name': 'Harbour Pro Audio', 'shortname': 'HPA', 'image': '/images/org/301.png',"
                + " 'website': 'https://www.harbourproaudio.example', 'producttypes': ['microphones', 'loudspeakers'],"
                + " 'address': {'address': '123 Rue Sainte-Catherine', 'city': 'Montr\u00e9al', 'state': 'Quebec',"
                + " 'country': 'Canada'}%s}";
        String bayline = "{'id': 304, 'name': 'Bayline Systems', 'shortname': 'Bayline', 'image': '/images/org/304.png',"
                + " 'website': 'https://www.baylinesystems.example', 'producttypes': ['amplifier', 'microphones'],"
                + " 'address': {'address': '88 Atlantic Avenue', 'city': 'Boston', 'state': 'Massachusetts',"
                + " 'country': 'United States'}%s}";

        // where to buy 501 without a location
        OrganizationResult result = data("{'status': 'success', 'message': '', 'data': {'organizations': ["
                + String.format(bayline, "") + ", " + String.format(harbour, "") + "]}}",
                OrganizationResultParser::readResult);
        // An answer with no 'nearby' key gives a null nearby result, not an empty one.
        assertNull(result.getNearbyOrganization());
        // The organizations come back in the order listed: the Boston entry (304) first, then the
        // Montreal one (301).
        assertEquals(Arrays.asList(304, 301), ids(result.getOrganizationList()));
        Organization montreal = result.getOrganizationList().get(1);
        assertEquals("https://www.harbourproaudio.example", montreal.getWebsite());
        assertEquals(Arrays.asList("microphones", "loudspeakers"), montreal.getProductTypes());
        // Address toString joins address, city, state and country with ", ", and the escaped é
        // survives the parse.
        assertEquals("123 Rue Sainte-Catherine, Montr\u00e9al, Quebec, Canada", montreal.getAddress().toString());
        assertEquals(2, result.size());

        // the same near Montreal: Harbour is within the radius
        result = data("{'status': 'success', 'message': '', 'data': {'nearby': {'radius': 50, 'organizations': ["
                + String.format(harbour, ", 'distance': 0.0") + "]}, 'organizations': ["
                + String.format(bayline, ", 'distance': 250.4") + "]}}", OrganizationResultParser::readResult);
        // The numeric radius 50 and distance 0.0 are read back as the strings "50" and "0.0".
        assertEquals("50", result.getNearbyOrganization().getRadius());
        assertEquals("0.0", result.getNearbyOrganization().getOrganizationList().get(0).getDistance());
        assertEquals("250.4", result.getOrganizationList().get(0).getDistance());
        // getAllOrganizations puts the main list (304) before the nearby list (301).
        assertEquals(Arrays.asList(304, 301), ids(result.getAllOrganizations()));
        // size counts both lists together: one nearby plus one other gives 2.
        assertEquals(2, result.size());
        assertFalse(result.isEmpty());

        // where to buy 504, which no store carries
        result = data("{'status': 'success', 'message': '', 'data': {'organizations': []}}",
                OrganizationResultParser::readResult);
        // An empty organizations array with no nearby key makes isEmpty true.
        assertTrue(result.isEmpty());
    }

    /**
     * Page 3 of 12 results at 5 per page holds results 11 and 12, so two items carry their gear
     * objects.
     */
    @Test
    public void paginatedSearchKeepsEachProductsGear() throws Exception {
        // keyword "a", 5 per page, page 3
        ProductPaginatedSearch page = data("{'status': 'success', 'message': '', 'data': {'total': 12, 'per_page': 5,"
                + " 'current_page': 3, 'last_page': 3, 'from': 11, 'to': 12, 'items': [{'id': 508, 'model': 'TP-M120',"
                + " 'image': '/images/products/508.jpg', 'description': 'Mixer amplifier.', 'manufacturer': {'id':"
                + " 104, 'name': 'Tessaro Pro'}, 'product_type': 'amplifier', 'is_active': '0', 'is_obsolete': '1',"
                + " 'gear': {'key': 'amplifier', 'label': 'Amplifiers', 'icon': '/images/gear/amplifier.png'}},"
                + " {'id': 507, 'model': 'TP-X4', 'image': '/images/products/507.jpg', 'description': 'Four-channel"
                + " amplifier.', 'manufacturer': {'id': 104, 'name': 'Tessaro Pro'}, 'product_type': 'amplifier',"
                + " 'is_active': '1', 'is_obsolete': '0', 'gear': {'key': 'amplifier', 'label': 'Amplifiers',"
                + " 'icon': '/images/gear/amplifier.png'}}]}}", ProductPaginatedSearchParser::readProductPaginatedSearch);

        assertEquals(12, page.getTotal());
        assertEquals(3, page.getLastPage());
        assertEquals(2, page.getItems().size());
        // The second item is checked to confirm that items keep their order and that each item
        // keeps its own manufacturer and gear.
        PaginatedProduct product = page.getItems().get(1);
        assertEquals(507, product.getId());
        assertEquals("Tessaro Pro", product.getManufacturer().getName());
        assertEquals("Amplifiers", product.getGear().getLabel());

        // keyword "zzz": no page, from and to are null
        page = data("{'status': 'success', 'message': '', 'data': {'total': 0, 'per_page': 100, 'current_page': 1,"
                + " 'last_page': 0, 'from': null, 'to': null, 'items': []}}",
                ProductPaginatedSearchParser::readProductPaginatedSearch);
        // from and to arrive as JSON null, and the reader must accept them while still giving an
        // empty item list.
        assertEquals(0, page.getTotal());
        assertTrue(page.getItems().isEmpty());
    }

    @Test
    public void adConfiguration() throws Exception {
        // The ad answer groups zones by page key. Each zone has a position, an optional pair of
        // frequency numbers and sizes that may be tied to a target.
        AdConfiguration configuration = data("{'status': 'success', 'message': '', 'data': {'application':"
                + " 'tfwsound', 'accountId': 170515, 'adSpaces': [{'pageKey': 'gear-listing', 'zones': [{'position':"
                + " 'TOP', 'frequency': null, 'sizes': [{'target': null, 'standard': 270001, 'hd': 270002}]},"
                + " {'position': 'CONTENT', 'frequency': [4, 6], 'sizes': [{'target': null, 'standard': 270003, 'hd':"
                + " 270004}]}, {'position': 'INTERSTITIAL', 'frequency': [2, 3], 'sizes': [{'target': 'PHONE',"
                + " 'standard': 270005, 'hd': 270006}, {'target': 'TABLET', 'standard': 270007, 'hd': 270008}]}]},"
                + " {'pageKey': 'general-search', 'zones': [{'position': 'TOP', 'frequency': null, 'sizes': [{'target':"
                + " null, 'standard': 270011, 'hd': 270012}]}]}]}}", AdConfigurationParser::readAdConfiguration);

        assertEquals(170515, configuration.getAccountId());
        // The page key 'gear-listing' resolves to PageKey.GEAR_LISTING, and the position strings
        // resolve to Position constants.
        AdPage gearListing = configuration.getAdPage(PageKey.GEAR_LISTING);
        AdZone top = gearListing.getZoneInPosition(Position.TOP);
        // A null frequency stays null, not an empty array.
        assertNull(top.getFrequency());
        assertNull(top.getAdSizes().get(0).getTarget());
        // Each size holds two zone numbers, and getZone picks one by Preference: 'standard' for
        // STANDARD, 'hd' for HD.
        assertEquals(270001, top.getAdSizes().get(0).getZone(AdSize.Preference.STANDARD));
        assertEquals(270002, top.getAdSizes().get(0).getZone(AdSize.Preference.HD));
        // A frequency array [4, 6] becomes an int[] in the same order.
        assertArrayEquals(new int[]{4, 6}, gearListing.getZoneInPosition(Position.CONTENT).getFrequency());
        AdZone interstitial = gearListing.getZoneInPosition(Position.INTERSTITIAL);
        assertArrayEquals(new int[]{2, 3}, interstitial.getFrequency());
        // getSizeOnTarget picks the TABLET entry out of the two interstitial sizes, so its HD zone
        // is 270008.
        assertEquals(270008, interstitial.getSizeOnTarget(Target.TABLET).getZone(AdSize.Preference.HD));

        assertNull(configuration.getAdPage(PageKey.GENERAL_SEARCH).getZoneInPosition(Position.CONTENT));
        assertNull(configuration.getAdPage(PageKey.ABOUT));
    }
}
