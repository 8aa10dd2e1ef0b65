/*
 * Tests the product search screen opened for a gear. The filter spinners load from the backend,
 * and keyword and filtered searches show their counts and rows. A tap on a row opens the product
 * detail with the product, the parent name and the gear. A search with no match hides the list. A
 * second test calls Filter.getFilterValueSiblings directly on a two-level filter built by value.
 * search, select, assertRows and text all use mActivity, which the first test sets.
 */
package com.beldavio.sound.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldavio.sound.Backend;
import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.data.model.Filter;
import com.beldavio.sound.data.model.FilterValue;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.Product;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductSearchActivityTest {

    private ProductSearchActivity mActivity;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Test
    public void keywordAndFilteredSearchesShowTheirResultsAndATapOpensTheDetail() throws Exception {
        // GearsActivity starts the search with the tapped gear as the backend gave it.
        Gear gear = new Gear();
        gear.setKey("microphones");
        gear.setLabel("Microphones");
        gear.setIcon("/images/gear/microphones.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductSearchActivity.class);
        intent.putExtra(ProductSearchActivity.SELECTED_GEAR, gear);
        mActivity = Robolectric.buildActivity(ProductSearchActivity.class, intent).setup().get();
        final LinearLayout filters = (LinearLayout) mActivity.findViewById(R.id.selection_container);
        // Two filter rows, manufacturer and category, exist once the filters have loaded.
        TestUtil.idleUntil(() -> filters.getChildCount() == 2);

        // The keyword "cardioid" matches three microphones.
        search("cardioid", "3 results");
        assertRows("CV-57 Instrument", "NF-58 Vocal", "NF-C1 Studio");

        // Manufacturer: All, Corvane, Northfield Audio; then category: All, Dynamic, Condenser.
        select(filters, 0, 2);
        select(filters, 1, 1);
        // The sub-category level follows the manufacturer: only Northfield's "Handheld vocal".
        assertEquals(3, filters.getChildCount());
        assertEquals(2, ((Spinner) filters.getChildAt(2).findViewById(R.id.selection)).getAdapter().getCount());
        // An empty keyword leaves only the filters; the singular count keeps its trailing space.
        search("", "1 result ");
        // The label joins the chosen filter names with ", ".
        assertEquals("Northfield Audio, Dynamic", text(R.id.label_selected_filter));
        assertRows("NF-58 Vocal");

        RecyclerView list = (RecyclerView) mActivity.findViewById(R.id.cardList);
        list.getChildAt(0).performClick();
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(501, ((Product) next.getParcelableExtra("selected-product")).getId());
        // The parent name is the gear's label, and the gear passes on with its key unchanged.
        assertEquals("Microphones", next.getStringExtra("parent-name"));
        assertEquals("microphones", ((Gear) next.getParcelableExtra("selected-gear")).getKey());

        search("theremin", "No results");
        // With "No results", the list itself is hidden.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void siblingsOfASubCategoryAreItsOwnLevel() {
        // Dynamic: Handheld vocal, Instrument; Condenser: Studio, Measurement.
        FilterValue dynamic = value(1, value(11), value(12));
        FilterValue condenser = value(2, value(21), value(22));
        Filter category = new Filter();
        category.setData(new ArrayList<>(Arrays.asList(dynamic, condenser)));

        // For a sub-value, the siblings are its parent's list, 21 and 22, not the top-level
        // categories; value(22) is a new object, not the one inside condenser.
        assertEquals(condenser.getMore(), Filter.getFilterValueSiblings(value(22), category));
    }

    private static FilterValue value(int id, FilterValue... more) {
        FilterValue value = new FilterValue();
        value.setId(id);
        // No children gives a null list, not an empty one, so the value is a leaf.
        value.setMore(more.length == 0 ? null : new ArrayList<>(Arrays.asList(more)));
        return value;
    }

    private void search(String keyword, final String expectedCount) throws Exception {
        ((TextView) mActivity.findViewById(R.id.input_search_key)).setText(keyword);
        mActivity.findViewById(R.id.button_search).performClick();
        // The summary stays visible from an earlier search, so the wait also needs the expected
        // count to know the new answer is shown.
        TestUtil.idleUntil(() -> mActivity.findViewById(R.id.view_number_of_results).getVisibility() == View.VISIBLE
                && text(R.id.text_number_of_results).equals(expectedCount));
    }

    private void select(LinearLayout filters, int filterIndex, int position) throws Exception {
        // The two-argument form: Robolectric's setSelection(int) calls the listener itself on top of
        // the one the spinner's layout makes, which a phone does not.
        ((Spinner) filters.getChildAt(filterIndex).findViewById(R.id.selection)).setSelection(position, false);
        TestUtil.idleUntil(() -> true);
    }

    private void assertRows(String... models) {
        RecyclerView list = (RecyclerView) mActivity.findViewById(R.id.cardList);
        // Laid out at a fixed size, so the rows are there whatever the filter panel takes.
        TestUtil.layOut(list);
        // The item count comes from the adapter, and each laid-out row is then matched against the
        // given models in order.
        assertEquals(models.length, list.getAdapter().getItemCount());
        for (int i = 0; i < models.length; i++) {
            assertEquals(models[i], ((TextView) list.getChildAt(i).findViewById(R.id.text_product_model)).getText().toString());
        }
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }
}
