/*
 * Checks that the gears screen loads its gears from the backend and shows them as labelled cards
 * in backend order. Tapping a card must start the product search with that gear as a parcelable
 * extra. The test waits on the adapter's count, then lays out the list so its child rows exist
 * before they are read and clicked.
 */
package com.beldavio.sound.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.beldavio.sound.Backend;
import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.data.model.Gear;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GearsActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Test
    public void listsTheBackendGearsAndATapOpensTheProductSearchForThatGear() throws Exception {
        // Home's Gears button starts the screen with no extras.
        GearsActivity activity = Robolectric.buildActivity(GearsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GearsActivity.class)).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        // The count reaches three only once the backend answer is bound; idleUntil keeps running
        // queued work until then.
        TestUtil.idleUntil(() -> list.getAdapter().getItemCount() == 3);

        // Rows are read from the list's child views, which exist only after a layout pass, so
        // getChildAt would return null without it.
        TestUtil.layOut(list);
        assertEquals("Microphones", ((TextView) list.getChildAt(0).findViewById(R.id.button_label)).getText().toString());
        assertEquals("Amplifiers", ((TextView) list.getChildAt(1).findViewById(R.id.button_label)).getText().toString());
        assertEquals("Loudspeakers", ((TextView) list.getChildAt(2).findViewById(R.id.button_label)).getText().toString());

        // Child 1 is the second card, Amplifiers; its gear's key is "amplifier" and its label is
        // the card text.
        list.getChildAt(1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductSearchActivity.class.getName(), next.getComponent().getClassName());
        // The gear comes back from the intent extra, so its key and label are checked as they were
        // passed, not as they are shown on the card.
        Gear gear = next.getParcelableExtra(ProductSearchActivity.SELECTED_GEAR);
        assertEquals("amplifier", gear.getKey());
        assertEquals("Amplifiers", gear.getLabel());
    }
}
