/*
 * Tests the news categories screen, which reuses one list for two levels. The first level lists
 * the categories; after a tap, the same list shows that category's news, with the category name as
 * the screen title, and back returns to the categories. The test tells the two levels apart by the
 * list's adapter class and checks the rows, the title and the started intents at each step. rows()
 * lays out the list and reads one text view from each row, top to bottom.
 */
package com.beldavio.sound.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.beldavio.sound.Backend;
import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.adapter.NewsCategoryAdapter;
import com.beldavio.sound.adapter.NewsListAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsCategoryActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /** The text of the view with the given id in each row of the list, top to bottom. */
    private static List<String> rows(RecyclerView list, int textId) {
        // Layout comes first so the list's child rows exist to be read.
        TestUtil.layOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must contain a TextView with the given id, or the cast or read fails.
            rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    @Test
    public void listsTheCategoriesAndACategorysNews() throws Exception {
        // The News tab's categories button starts the screen with no extras.
        final NewsCategoryActivity activity = Robolectric.buildActivity(NewsCategoryActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        // Two categories are bound once the backend answers.
        TestUtil.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("News Categories", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Industry", "Reviews"), rows(list, R.id.text_category_title));

        // Child 0 is "Industry"; the tap swaps the adapter in the same list, so the wait checks
        // for a NewsListAdapter holding three items.
        list.getChildAt(0).performClick();
        TestUtil.idleUntil(() -> list.getAdapter() instanceof NewsListAdapter && list.getAdapter().getItemCount() == 3);
        assertEquals("Industry", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Northfield Audio opens a new factory", "Corvane acquires a speaker plant",
                "Trade show dates announced"), rows(list, R.id.text_news_title));

        // The first news item starts ACTION_VIEW on its link.
        list.getChildAt(0).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://news.example/9001", link.getDataString());
        // A news item without a link opens nothing.
        list.getChildAt(2).performClick();
        // Index 2 is the news item without a link, so the queue stays empty and null comes back.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Back while the news is shown returns the same activity to its categories, restoring both
        // the title and the category adapter.
        activity.onBackPressed();
        assertEquals("News Categories", activity.getSupportActionBar().getTitle());
        assertEquals(true, list.getAdapter() instanceof NewsCategoryAdapter);
        // The rows are read again after back, so the category list is rebuilt in the same order,
        // not only its adapter type.
        assertEquals(Arrays.asList("Industry", "Reviews"), rows(list, R.id.text_category_title));
    }
}
