/*
 * Opens the organization detail screen with a reseller that carries only an id and a name, the way
 * the dealer search hands it over, and checks that the other fields shown come from the Backend
 * answer. A package is installed first, so that the first social link opens as an app-specific URI
 * instead of a web page. The test then clicks the social icons, the website and the phone. It
 * reads each intent the activity starts from Robolectric's shadow, in click order.
 */
package com.beldavio.sound.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrganizationDetailActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once before any test of the class, so the detail screen's fetch has a backend to
        // answer it.
        Backend.start();
    }

    /**
     * Trims the text so that padding in the shown text does not break the equality checks; a
     * non-TextView id throws ClassCastException.
     */
    private static String text(OrganizationDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void showsTheBackendDetailOfAResellerOpenedFromTheDealerSearch() throws Exception {
        // A recent Facebook app is installed, so the Facebook link opens in it.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        // The package is registered before the activity is built, so it is already installed when
        // the activity decides how to open the social link.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);

        // The search list's organization carries only what the search answer holds.
        Organization fromSearch = new Organization();
        fromSearch.setId(301);
        fromSearch.setName("Harbour Pro Audio");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationDetailActivity.class);
        intent.putExtra("selected-organization-type", OrganizationType.RESELLER);
        intent.putExtra("selected-organization", fromSearch);
        intent.putExtra("parent-name", "Resellers");
        final OrganizationDetailActivity activity =
                Robolectric.buildActivity(OrganizationDetailActivity.class, intent).setup().get();

        // The title comes from the intent's organization name right after setup, before any
        // backend answer.
        assertEquals("Harbour Pro Audio", activity.getSupportActionBar().getTitle());
        // The details container turns visible once the backend answer is bound; reading the fields
        // before that would find only the search's id and name.
        TestUtil.idleUntil(() -> activity.findViewById(R.id.container_organization_details).getVisibility() == View.VISIBLE);

        assertEquals("Harbour Pro Audio", text(activity, R.id.text_organization_name));
        assertEquals("123 Rue Sainte-Catherine, Montréal, Quebec, Canada", text(activity, R.id.text_organization_address));
        assertEquals("+1 514 555 0100", text(activity, R.id.text_organization_phone));
        assertEquals("https://www.harbourproaudio.example", text(activity, R.id.text_organization_website));
        assertEquals("Pro audio sales and service in the heart of Montréal.", text(activity, R.id.text_organization_description));
        assertEquals("microphones, loudspeakers", text(activity, R.id.text_organization_product_types));
        assertEquals("Northfield Audio, Corvane", text(activity, R.id.text_organization_product_lines));
        assertEquals("Showroom tour", text(activity, R.id.text_label_media_link));

        ViewGroup social = (ViewGroup) activity.findViewById(R.id.container_social);
        // The three icons are checked in the order the children sit in the container.
        assertEquals(3, social.getChildCount());
        int[] icons = {R.drawable.social_media_facebook, R.drawable.social_media_twitter, R.drawable.social_media_instagram};
        for (int i = 0; i < icons.length; i++) {
            // getCreatedFromResId compares the resource the drawable was made from, not its
            // pixels.
            assertEquals(icons[i], shadowOf(((ImageView) social.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }

        // getNextStartedActivity returns the oldest started intent not yet read, so each click's
        // intent must be read right after that click.
        social.getChildAt(0).performClick();
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/harbourproaudio",
                shadowOf(activity).getNextStartedActivity().getDataString());
        social.getChildAt(1).performClick();
        assertEquals("https://twitter.com/harbourproaudio", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.text_organization_website).performClick();
        assertEquals("https://www.harbourproaudio.example", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.text_organization_phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer, and the tel: data keeps the spaces of the shown
        // number.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 514 555 0100", dial.getDataString());
    }
}
