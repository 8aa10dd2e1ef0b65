/*
 * Tests the glossary screen's search: a search with matches lists each matching term with a result
 * count, and a search with none says so and hides the list. search() fills the field, clicks the
 * search button and waits for the result count to be visible. terms() lays out the list and reads
 * each row as "title: definition", so the assertions compare plain strings in display order.
 */
package com.beldavio.sound.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldavio.sound.Backend;
import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GlossaryActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    private static void search(final GlossaryActivity activity, String words) throws Exception {
        ((TextView) activity.findViewById(R.id.input_search_key)).setText(words);
        activity.findViewById(R.id.button_search).performClick();
        TestUtil.idleUntil(() -> activity.findViewById(R.id.view_number_of_results).getVisibility() == View.VISIBLE);
    }

    /** Each listed term as "term: definition". */
    private static List<String> terms(GlossaryActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        TestUtil.layOut(list);
        List<String> terms = new ArrayList<>();
        // Only rows currently laid out as children are read, so terms scrolled out of view would
        // not be listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only the definition is trimmed, so whitespace around it does not fail the
            // comparison; the title is compared exactly as shown.
            terms.add(((TextView) row.findViewById(R.id.text_glossary_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.text_glossary_description)).getText().toString().trim());
        }
        return terms;
    }

    @Test
    public void searchListsTheMatchingTermsOrSaysNoResults() throws Exception {
        // Home's Glossary button starts the screen with no extras.
        GlossaryActivity activity = Robolectric.buildActivity(GlossaryActivity.class).setup().get();
        // Opened with no extras, the screen still titles itself "Glossary".
        assertEquals("Glossary", activity.getSupportActionBar().getTitle());

        search(activity, "microphone");
        TextView count = (TextView) activity.findViewById(R.id.text_number_of_results);
        // The count text and the rows are checked together: "2 results" must match the two terms
        // listed below.
        assertEquals("2 results", count.getText().toString());
        assertEquals(Arrays.asList(
                "Feedback: The howl produced when a microphone picks up its own loudspeaker.",
                "Phantom power: DC voltage (usually 48 V) sent down a microphone cable to power a condenser microphone."),
                terms(activity));

        // The same activity and the same count view are reused, so this checks that a new search
        // replaces the earlier answer.
        search(activity, "theremin");
        assertEquals("No results", count.getText().toString());
        // With no match the list is GONE, not merely empty.
        assertEquals(View.GONE, activity.findViewById(R.id.cardList).getVisibility());
    }
}
