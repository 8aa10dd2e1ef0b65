/*
 * Drives the dealer search screen through its intent, keyword field, search button and filter
 * spinners, then reads the result count and the list rows. open builds the activity as the Home
 * buttons would. search types a key and clicks the button. rows lays out the list and collects
 * each row's header or organization name. The tests cover three cases: a keyword and a state
 * filter with no location, a granted location with a mocked GPS fix that splits stores by
 * distance, and the rental type.
 */
package com.beldavio.sound.activity;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldavio.sound.Backend;
import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.OrganizationType;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrganizationSearchActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Once per class, before any test, so every search has a backend to answer it.
        Backend.start();
    }

    /** Opens the dealer search the way the Home tab's buttons do. */
    private static OrganizationSearchActivity open(OrganizationType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationSearchActivity.class);
        // The type extra sets the title and the kind of organization searched for, for example
        // "Resellers" for RESELLER and "Rental" for RENTAL below.
        intent.putExtra("selected-organization-type", type);
        return Robolectric.buildActivity(OrganizationSearchActivity.class, intent).setup().get();
    }

    private static void search(final OrganizationSearchActivity activity, String keyword) throws Exception {
        ((TextView) activity.findViewById(R.id.input_search_key)).setText(keyword);
        activity.findViewById(R.id.button_search).performClick();
        // The results summary turning visible is the sign that an answer has been shown.
        TestUtil.idleUntil(() -> activity.findViewById(R.id.view_number_of_results).getVisibility() == View.VISIBLE);
    }

    private static String count(OrganizationSearchActivity activity) {
        // Not trimmed, because the singular count keeps a trailing space, as in "1 result ".
        return ((TextView) activity.findViewById(R.id.text_number_of_results)).getText().toString();
    }

    /** The headers and organization names in the list, top to bottom. */
    private static List<String> rows(OrganizationSearchActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        // A RecyclerView makes no child views until it is laid out, so the rows are read only
        // after layOut.
        TestUtil.layOut(list);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are visited, so the list holds the rows that fit in the laid-out
        // area.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A header row has text_title, and an organization row has text_organization_name; the
            // header id is tried first.
            TextView text = (TextView) (row.findViewById(R.id.text_title) != null
                    ? row.findViewById(R.id.text_title) : row.findViewById(R.id.text_organization_name));
            rows.add(text.getText().toString());
        }
        return rows;
    }

    @Test
    public void resellerSearchByKeywordAndByStateFilterWithoutLocation() throws Exception {
        OrganizationSearchActivity activity = open(OrganizationType.RESELLER);
        assertEquals("Resellers", activity.getSupportActionBar().getTitle());

        search(activity, "montreal");
        assertEquals("1 result ", count(activity));
        assertEquals(Arrays.asList("Harbour Pro Audio"), rows(activity));

        // The state filter returns names: "Ontario" goes to the backend, not its id.
        final ViewGroup filters = (ViewGroup) activity.findViewById(R.id.selection_container);
        // Four filter rows exist once the filter lists have loaded, and the state spinner is the
        // second of them.
        TestUtil.idleUntil(() -> filters.getChildCount() == 4);
        Spinner state = (Spinner) filters.getChildAt(1).findViewById(R.id.selection);
        // The spinner's items are name strings, so selecting position 1 sends "Ontario" itself.
        assertEquals("Ontario", state.getAdapter().getItem(1));
        state.setSelection(1);
        // An empty keyword leaves only the state filter to narrow the search.
        search(activity, "");
        assertEquals("Ontario", ((TextView) activity.findViewById(R.id.label_selected_filter)).getText().toString());
        assertEquals("1 result ", count(activity));
        assertEquals(Arrays.asList("Lakeshore Sound Supply"), rows(activity));

        ((RecyclerView) activity.findViewById(R.id.cardList)).getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrganizationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(OrganizationType.RESELLER, detail.getSerializableExtra("selected-organization-type"));
        assertEquals(302, ((Organization) detail.getParcelableExtra("selected-organization")).getId());
        assertEquals("Resellers", detail.getStringExtra("parent-name"));
    }

    @Test
    public void resellerSearchWithTheDeviceLocationShowsTheNearbyStoresFirst() throws Exception {
        // The permission and a last-known GPS fix at Montréal are set before the activity opens,
        // so the location is there when the search runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location montreal = new Location(LocationManager.GPS_PROVIDER);
        montreal.setLatitude(45.5017);
        montreal.setLongitude(-73.5673);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, montreal);

        OrganizationSearchActivity activity = open(OrganizationType.RESELLER);
        search(activity, "");

        // The count is of organizations only: the list holds four rows, but two of them are
        // headers.
        assertEquals("2 results", count(activity));
        // Harbour Pro Audio lies within 50 miles of the fix, and Lakeshore Sound Supply falls
        // under the other stores.
        assertEquals(Arrays.asList("Stores within 50 miles", "Harbour Pro Audio", "Other stores", "Lakeshore Sound Supply"),
                rows(activity));
    }

    @Test
    public void rentalSearchListsTheRentalCompanies() throws Exception {
        OrganizationSearchActivity activity = open(OrganizationType.RENTAL);
        assertEquals("Rental", activity.getSupportActionBar().getTitle());

        // An empty keyword lists every rental company, and these rows come without headers.
        search(activity, "");

        assertEquals("2 results", count(activity));
        assertEquals(Arrays.asList("Empire Backline", "Stagecraft Rentals"), rows(activity));
    }
}
