package com.beldavio.sound.analytic;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldavio.sound.Backend;
import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.activity.ProductSearchActivity;
import com.beldavio.sound.data.model.Gear;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the screens log reaches the Firebase Analytics stand-in, which writes each event to the log.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationAnalyticTest {

    /**
     * Runs once for the whole class, before any activity is built, so every screen under test has
     * a backend to call.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * Matches on the event name followed by a space, so "search" picks messages named exactly
     * search and not ones such as "search_x ...". Results keep the log's order, and an empty list
     * means the event was never logged.
     */
    private static List<String> events(String name) {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith(name + " ")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    @Test
    public void theProductSearchScreenAndAFilteredSearchWithTheFilterValueNamesAreLogged() throws Exception {
        // GearsActivity opens the search with the tapped gear
        Gear gear = new Gear();
        gear.setKey("microphones");
        gear.setLabel("Microphones");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductSearchActivity.class);
        intent.putExtra(ProductSearchActivity.SELECTED_GEAR, gear);
        // setup() drives the activity through create, start and resume, so the screen event is
        // already logged when it returns.
        final ProductSearchActivity activity = Robolectric.buildActivity(ProductSearchActivity.class, intent).setup().get();

        // Exactly one screen event; a second one would mean the screen logged itself twice during
        // setup.
        assertEquals(1, events("display_presented").size());
        assertTrue(events("display_presented").get(0), events("display_presented").get(0).contains("view_name=Product Search"));

        final LinearLayout filters = (LinearLayout) activity.findViewById(R.id.selection_container);
        // The two filter rows appear only after the filter data has been loaded, so the selections
        // below must wait for them.
        TestUtil.idleUntil(() -> filters.getChildCount() == 2);
        // manufacturer: All, Corvane, Northfield Audio (id 101); category: All, Dynamic, Condenser
        ((Spinner) filters.getChildAt(0).findViewById(R.id.selection)).setSelection(2, false);
        TestUtil.idleUntil(() -> true);
        ((Spinner) filters.getChildAt(1).findViewById(R.id.selection)).setSelection(1, false);
        TestUtil.idleUntil(() -> true);

        // Only once the result count view is visible has the search answered and its event been
        // logged.
        activity.findViewById(R.id.button_search).performClick();
        TestUtil.idleUntil(() -> activity.findViewById(R.id.view_number_of_results).getVisibility() == View.VISIBLE);
        // The expected text keeps the trailing space the screen writes after the count.
        assertEquals("1 result ", ((TextView) activity.findViewById(R.id.text_number_of_results)).getText().toString());

        List<String> searches = events("search");
        // One search produces exactly one search event.
        assertEquals(1, searches.size());
        String search = searches.get(0);
        // The view name is the gear's label, not its key "microphones".
        assertTrue(search, search.contains("view_name=Microphones"));
        // The manufacturer is logged by its name, not by the id 101 the filter sends.
        assertTrue(search, search.contains("manufacturer=Northfield Audio"));
        assertTrue(search, search.contains("category=Dynamic"));
    }
}
