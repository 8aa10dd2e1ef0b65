/*
 * Tests the paginated global search screen: product pages loaded on demand through a load-more
 * button, five at a time as the counts show, content ads mixed into the list, and how its adapter
 * rebinds a row. open starts the activity with a search key and keeps the activity and its list in
 * fields that count and model read, so each test calls open before them. storeAdConfiguration runs
 * the ad configuration task from a launcher activity and saves the result first. The count label
 * is what the tests wait on between steps.
 */
package com.beldavio.sound.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldavio.sound.Backend;
import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.adapter.GlobalSearchAdapter;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.PaginatedProduct;
import com.beldavio.sound.data.model.Product;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.worker.AdConfigurationTask;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaginatedSearchResultActivityTest {

    /**
     * Set by open; it stays null until then, as does mList.
     */
    private PaginatedSearchResultActivity mActivity;
    private RecyclerView mList;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Test
    public void showsPageOneThenLoadsMoreAtTheEndCountingProductsOnly() throws Exception {
        // Stored before the screen opens, so the ad configuration is already saved when the search
        // list is built.
        storeAdConfiguration();
        open("a");
        // For the key "a", the first page shows five of the twelve matches.
        TestUtil.idleUntil(() -> count().equals("Showing 5 of 12"));
        TestUtil.layOut(mList);
        // The first laid-out row is a product, model CV-12A, not an ad.
        assertEquals("CV-12A", model(0));

        // The end of the list is on screen, so the button offers page two.
        View loadMore = mActivity.findViewById(R.id.button_load_more);
        // After layout the end of the list is on screen, so the button is shown.
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        TestUtil.idleUntil(() -> count().equals("Showing 10 of 12"));
        // Content ads (frequency 4 or 6) sit among the ten products by now.
        TestUtil.idleUntil(() -> mList.getAdapter().getItemCount() > 10);

        TestUtil.layOut(mList);
        loadMore.performClick();
        TestUtil.idleUntil(() -> count().equals("Showing 12 of 12"));
        TestUtil.layOut(mList);
        // With 12 of 12 shown there is nothing left to load, so the button is gone.
        assertEquals(View.GONE, loadMore.getVisibility());

        // Row 0 is product 509 in gear "loudspeakers", and the click passes both as parcelable
        // extras.
        mList.getChildAt(0).performClick();
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(509, ((Product) next.getParcelableExtra("selected-product")).getId());
        assertEquals("loudspeakers", ((Gear) next.getParcelableExtra("selected-gear")).getKey());
    }

    @Test
    public void scrollingWhileTheNextPageLoadsLeavesLoadMoreOff() throws Exception {
        open("a");
        TestUtil.idleUntil(() -> count().equals("Showing 5 of 12"));
        TestUtil.layOut(mList);
        View loadMore = mActivity.findViewById(R.id.button_load_more);
        loadMore.performClick();

        // On a short screen the user scrolls down to the end of the list while page two loads.
        mList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        mList.layout(0, 0, 480, 200);
        mList.scrollBy(0, 8000);
        // Reaching the end during a load must leave the button disabled; page two still arrives
        // afterwards.
        assertFalse(loadMore.isEnabled());
        TestUtil.idleUntil(() -> count().equals("Showing 10 of 12"));
    }

    @Test
    public void aRecycledRowDropsTheEarlierProductsStatus() throws Exception {
        // The key "halden" matches three products, all on one page.
        open("halden");
        TestUtil.idleUntil(() -> count().equals("Showing 3 of 3"));
        GlobalSearchAdapter adapter = (GlobalSearchAdapter) mList.getAdapter();
        // The row is created and bound through the adapter directly, so the same holder can be
        // bound twice.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(mList, SearchListViewModel.ViewType.CONTENT.getInt());
        adapter.onBindViewHolder(row, 0);
        TextView status = (TextView) row.itemView.findViewById(R.id.text_product_status);
        assertEquals("Status: Current", status.getText().toString());

        // The same row bound again to a product with no status flags.
        List<SearchListViewModel> rows = new ArrayList<>();
        // A PaginatedProduct with no fields set is the product with no status flags.
        rows.add(new SearchListViewModel(SearchListViewModel.ViewType.CONTENT, new PaginatedProduct()));
        adapter.setSearchListViewModels(rows);
        adapter.onBindViewHolder(row, 0);
        // Without this, the rebound row would still show the first product's "Status: Current".
        assertEquals(View.GONE, status.getVisibility());
    }

    /** What the launcher does at start: fetch the ad configuration and keep it in its file. */
    private void storeAdConfiguration() throws Exception {
        // Only create runs, because the task needs a BaseActivity and its ads manager, not a
        // visible screen.
        final BaseActivity launcher = Robolectric.buildActivity(WelcomeActivity.class).create().get();
        // A one-element array lets the anonymous listener set a flag that the lambda below reads,
        // since captured locals must be effectively final.
        final boolean[] stored = new boolean[1];
        new AdConfigurationTask(launcher, new AdConfigurationTask.AdConfigurationTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(AdConfigurationTask.Return done) {
                // The configuration is set before the file is saved, so the saved file holds the
                // fetched configuration.
                launcher.getAdsManager().setAdConfiguration(done.getAdConfiguration());
                launcher.getAdsManager().saveConfigurationFile();
                stored[0] = true;
            }
        }).execute();
        TestUtil.idleUntil(() -> stored[0]);
    }

    /** The Navigator's search starts the screen with the typed key. */
    private void open(String searchKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaginatedSearchResultActivity.class);
        intent.putExtra(PaginatedSearchResultActivity.SEARCH_KEY, searchKey);
        mActivity = Robolectric.buildActivity(PaginatedSearchResultActivity.class, intent).setup().get();
        mList = (RecyclerView) mActivity.findViewById(R.id.card_list_search);
    }

    private String count() {
        return ((TextView) mActivity.findViewById(R.id.label_search_count)).getText().toString();
    }

    private String model(int row) {
        // Reads a laid-out child, so layOut must have run since the list last changed.
        return ((TextView) mList.getChildAt(row).findViewById(R.id.text_product_model)).getText().toString();
    }
}
