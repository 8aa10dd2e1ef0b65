/*
 * Robolectric tests that drive the product detail screen's "Where to buy" button through the
 * location permission flow. A denied permission still opens the where-to-buy page, while a granted
 * one first waits for the location settings answer. Each test starts with tapWhereToBuy, which
 * opens the detail screen, clicks the button and takes the permission dialog's intent off the
 * started-activity queue. The test then plays the system's answers by calling
 * onRequestPermissionsResult, and onActivityResult for the settings step, directly on the
 * activity. After that, the next started activity is either the where-to-buy page or nothing.
 */
package com.beldavio.sound.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.beldavio.sound.Backend;
import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.data.model.Product;
import com.beldavio.sound.manager.LocationServiceManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location permission request and its answer, through BaseActivity and LocationServiceManager.
 * (The location sent with a dealer search: OrganizationSearchActivityTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityLocationTest {

    /**
     * The one permission the request must carry; assertArrayEquals compares length and each
     * element in order. The same array is passed back as the permissions of the answer.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once before the first test of the class, so the backend is up before any screen is
        // built.
        Backend.start();
    }

    /** Product 501's detail, opened as the product search does, with "Where to buy" tapped. */
    private static ProductDetailActivity tapWhereToBuy() throws Exception {
        // Only the id and model are set; every other field keeps its default.
        Product product = new Product();
        product.setId(501);
        product.setModel("NF-58 Vocal");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class);
        intent.putExtra(ProductDetailActivity.SELECTED_PRODUCT, product);
        intent.putExtra(ProductDetailActivity.PARENT_NAME, "Microphones");
        final ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        // The container's visibility is set after setup() returns, so the test idles until it
        // shows before clicking the button inside it.
        TestUtil.idleUntil(() -> detail.findViewById(R.id.container_where_to_buy).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.button_where_to_buy).performClick();
        // Robolectric records the system's permission dialog as a started activity
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(detail).getNextStartedActivity().getAction());
        // The permission intent has already been taken off the queue, so a caller's next
        // getNextStartedActivity sees only what follows the permission answer.
        return detail;
    }

    private static void assertWhereToBuyOpened(ProductDetailActivity detail) {
        // getNextStartedActivity removes the oldest queued intent, so this must run after the
        // answer that starts the page, and only once per start.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(WhereToActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(WhereToActivity.Page.WHERE_TO_BUY, next.getSerializableExtra(WhereToActivity.SELECTED_PAGE));
    }

    @Test
    public void permissionDeniedIsAnsweredAsLocationCancelledAndWhereToBuyOpens() throws Exception {
        ProductDetailActivity detail = tapWhereToBuy();

        // The request recorded by the click in tapWhereToBuy; its code must be the manager's
        // enable-service request code, or the answer below would not be routed back to the
        // location flow.
        ShadowActivity.PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
        assertEquals(LocationServiceManager.REQUEST_CODE_ACCESS_LOCATION_FROM_ENABLE_SERVICE, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);

        // The system dialog never answers under Robolectric, so the result is fed in by hand; a
        // denial opens the page at once, without location.
        detail.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        assertWhereToBuyOpened(detail);
    }

    @Test
    public void permissionGrantedGoesOnToTheLocationSettingsWhoseAnswerOpensWhereToBuy() throws Exception {
        ProductDetailActivity detail = tapWhereToBuy();
        ShadowActivity.PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();

        // Granting on the application shadow makes later permission checks agree with the granted
        // result passed next; without it, a self-check would still report denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        detail.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        // the settings check (Play Services) follows, not a second permission request, and nothing opens yet
        assertSame(request, shadowOf(detail).getLastRequestedPermission());
        // An empty queue here shows that the page waits for the settings answer.
        assertEquals(null, shadowOf(detail).getNextStartedActivity());

        // Play Services has no answer here: play the result of its location settings dialog
        detail.onActivityResult(LocationServiceManager.REQUEST_CODE_ENABLE_LOCATION_SERVICE, Activity.RESULT_OK, null);
        // RESULT_OK on the settings request code ends the flow and the page opens.
        assertWhereToBuyOpened(detail);
    }
}
