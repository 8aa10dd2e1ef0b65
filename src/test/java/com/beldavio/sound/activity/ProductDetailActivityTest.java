/*
 * Tests the product detail screen against the Backend. It covers the fields, specification groups
 * and link sections of a known product, the report-an-issue flow with its two toasts, opening a
 * report while the details still load for a product with no manufacturer, and an id the backend no
 * longer has. product builds the product as a search answer would carry it. start puts it, with a
 * gear and a parent name, into the intent and builds the activity into mActivity. open also waits
 * for the progress bar to go. openReportForm clicks the menu item, confirms, and returns the
 * second dialog once its send button is enabled.
 */
package com.beldavio.sound.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldavio.sound.Backend;
import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.Product;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {

    /**
     * Set by start and read by text; each test calls start, directly or through open, first.
     */
    private ProductDetailActivity mActivity;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Test
    public void showsTheBackendFieldsSpecificationsAndStatus() throws Exception {
        open(501, "NF-58 Vocal");

        assertEquals("NF-58 Vocal", text(R.id.text_product_model));
        assertEquals("Northfield Audio", text(R.id.text_product_manufacturer));
        assertEquals("Status: Current", text(R.id.text_product_status));
        assertEquals("NF58-V", text(R.id.text_product_code));
        assertEquals("Cardioid dynamic vocal microphone built for the stage.", text(R.id.text_product_description));
        LinearLayout media = (LinearLayout) mActivity.findViewById(R.id.container_media);
        assertEquals("Product video", ((TextView) media.getChildAt(0).findViewById(R.id.text_label_media_link)).getText().toString());

        // Two groups: Acoustics (2 rows) and Physical (1 row).
        LinearLayout specifications = (LinearLayout) mActivity.findViewById(R.id.specification_listing);
        // Each group is a header followed by its rows, so 1 + 2 + 1 + 1 = 5 children; child 2 is
        // the second Acoustics row, and child 3 is the Physical header.
        assertEquals(5, specifications.getChildCount());
        assertEquals("Acoustics", ((TextView) specifications.getChildAt(0).findViewById(R.id.text_specification_header)).getText().toString());
        assertEquals("50 Hz \u2013 15 kHz", ((TextView) specifications.getChildAt(2).findViewById(R.id.text_value)).getText().toString());
        assertEquals("Physical", ((TextView) specifications.getChildAt(3).findViewById(R.id.text_specification_header)).getText().toString());

        // For a product the backend knows, all five sections are visible.
        for (int id : new int[]{R.id.button_view_manual, R.id.container_visit_website, R.id.container_where_to_buy,
                R.id.container_where_to_rent, R.id.container_specification}) {
            assertEquals(View.VISIBLE, mActivity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void submitsAReportAndShowsTheSuccessToast() throws Exception {
        open(501, "NF-58 Vocal");
        AlertDialog form = openReportForm();
        ((Spinner) form.findViewById(R.id.report_type)).setSelection(1, false);
        ((EditText) form.findViewById(R.id.report_content)).setText("The weight is 300 g.");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The success toast appears only after the send has gone through, so the test waits for
        // its text.
        TestUtil.idleUntil(() -> "Thank you, your report was sent.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anEmptyReportGivesTheMissingDetailToast() throws Exception {
        open(501, "NF-58 Vocal");
        AlertDialog form = openReportForm();
        // No type is chosen and no text is typed before sending.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestUtil.idleUntil(() -> "Please select a type or describe the issue.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aProductWithNoManufacturerCanBeReportedWhileItsDetailsLoad() throws Exception {
        // Background work is held behind the returned latch, so the details are still loading when
        // the menu item is clicked.
        CountDownLatch hold = TestUtil.holdBackgroundWork();
        Product product = product(501, "NF-58 Vocal");
        // The null manufacturer is the case under test.
        product.setManufacturer(null);
        start(product);

        shadowOf(mActivity).clickMenuItem(R.id.report_issue);
        // The latch is released only after the click, so the click has already happened while
        // loading was held.
        hold.countDown();
        // The report dialog opened even though the product has no manufacturer.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestUtil.finishBackgroundWork();
    }

    @Test
    public void aProductTheBackendNoLongerHasShowsNoDetailsOrButtons() throws Exception {
        // The backend has no product with id 999.
        open(999, "Retired model");

        // The model still shows, because it comes from the intent's product.
        assertEquals("Retired model", text(R.id.text_product_model));
        for (int id : new int[]{R.id.container_product_code, R.id.container_media, R.id.button_view_manual,
                R.id.container_visit_website, R.id.container_where_to_buy, R.id.container_where_to_rent,
                R.id.container_specification}) {
            assertEquals(View.GONE, mActivity.findViewById(id).getVisibility());
        }
    }

    /** Opens the detail as ProductSearchActivity does, with the product its search answer gave. */
    private void open(int id, String model) throws Exception {
        start(product(id, model));
        // The progress bar goes away once loading has ended, whether or not the backend found the
        // product.
        TestUtil.idleUntil(() -> mActivity.findViewById(R.id.container_progress_bar).getVisibility() == View.GONE);
    }

    private static Product product(int id, String model) {
        Organization manufacturer = new Organization();
        manufacturer.setId(101);
        manufacturer.setName("Northfield Audio");
        Product product = new Product();
        product.setId(id);
        product.setModel(model);
        // The image path is built from the id; for example, 501 gives "/images/products/501.jpg".
        product.setImage("/images/products/" + id + ".jpg");
        product.setManufacturer(manufacturer);
        product.setProduct_type("microphones");
        // The active and obsolete flags are strings, "1" and "0", the form these setters take.
        product.setIs_active("1");
        product.setIs_obsolete("0");
        return product;
    }

    private void start(Product product) {
        Gear gear = new Gear();
        gear.setKey("microphones");
        gear.setLabel("Microphones");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class);
        intent.putExtra("selected-product", product);
        intent.putExtra("parent-name", "Microphones");
        intent.putExtra("selected-gear", gear);
        // setup runs the activity through create, start and resume, so the menu and views exist
        // afterwards.
        mActivity = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
    }

    /** The menu's "Report an issue", confirmed; returns the form once its types are loaded. */
    private AlertDialog openReportForm() throws Exception {
        // The first dialog is only a confirmation; the form comes after it is accepted.
        shadowOf(mActivity).clickMenuItem(R.id.report_issue);
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The form is the latest dialog once it is no longer the confirmation and its send button
        // is enabled.
        TestUtil.idleUntil(() -> ShadowDialog.getLatestDialog() != confirm
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }
}
