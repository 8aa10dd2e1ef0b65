/*
 * Follows the where-to-buy path from a product detail to the store list and on to one store's
 * detail. Location is switched off in secure settings, and the permission request the detail makes
 * is answered as denied. The detail then starts WhereToActivity, whose intent the test builds into
 * a second activity. detailIntent builds the intent that the microphone search would use for
 * product 501.
 */
package com.beldavio.sound.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldavio.sound.Backend;
import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.OrganizationType;
import com.beldavio.sound.data.model.Product;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhereToActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Test
    public void whereToBuyListsTheProductsStoresAndATapOpensTheStore() throws Exception {
        // The device's location is off, and the user denies the permission when asked.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

        final ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, detailIntent()).setup().get();
        // The where-to-buy section shows only after the product details have loaded.
        TestUtil.idleUntil(() -> detail.findViewById(R.id.container_where_to_buy).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.button_where_to_buy).performClick();
        // The click asks for a permission before opening the list, and the test answers that
        // request.
        ShadowActivity.PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
        // The request's code and permissions are passed back unchanged with a single denied
        // result, so the activity can match the answer to its own request.
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // Even with the permission denied, the detail still starts WhereToActivity.
        Intent whereTo = shadowOf(detail).getNextStartedActivity();
        assertEquals(WhereToActivity.class.getName(), whereTo.getComponent().getClassName());
        WhereToActivity activity = Robolectric.buildActivity(WhereToActivity.class, whereTo).setup().get();
        // The title is "Where to buy " followed by the product's model.
        assertEquals("Where to buy NF-58 Vocal", activity.getSupportActionBar().getTitle().toString());

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        // The list is read only once the backend's three stores are in the adapter.
        TestUtil.idleUntil(() -> list.getAdapter().getItemCount() == 3);
        TestUtil.layOut(list);
        String[] stores = {"Bayline Systems", "Harbour Pro Audio", "Lakeshore Sound Supply"};
        for (int i = 0; i < stores.length; i++) {
            assertEquals(stores[i], ((TextView) list.getChildAt(i).findViewById(R.id.text_organization_name)).getText().toString());
        }

        // Child 1 is Harbour Pro Audio, the organization with id 301.
        list.getChildAt(1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrganizationDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(301, ((Organization) next.getParcelableExtra("selected-organization")).getId());
        // Here the type is RESELLER_INTEGRATOR, not RESELLER as in the dealer search.
        assertEquals(OrganizationType.RESELLER_INTEGRATOR, next.getSerializableExtra("selected-organization-type"));
    }

    /** Product 501 as the microphone search opens its detail. */
    private static Intent detailIntent() {
        Organization manufacturer = new Organization();
        manufacturer.setId(101);
        manufacturer.setName("Northfield Audio");
        Product product = new Product();
        product.setId(501);
        product.setModel("NF-58 Vocal");
        product.setManufacturer(manufacturer);
        product.setProduct_type("microphones");
        product.setIs_active("1");
        product.setIs_obsolete("0");
        Gear gear = new Gear();
        gear.setKey("microphones");
        gear.setLabel("Microphones");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class);
        intent.putExtra("selected-product", product);
        intent.putExtra("parent-name", "Microphones");
        intent.putExtra("selected-gear", gear);
        return intent;
    }
}
