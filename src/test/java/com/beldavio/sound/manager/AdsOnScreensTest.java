/*
 * Starts the app as a first launch before each test, runs the welcome screen and the navigator,
 * and waits until the ad configuration file exists. The tests then open screens that read that
 * configuration. On the search results screen, they check the top banner and count content rows
 * between ad rows after two pages load. On the dealer search screen, visit() builds the activity,
 * lets the delayed popup be added, and returns it. The popup tests drive its WebViewClient
 * directly: page finished, a failing sub-resource, a link no app opens. They also check the close
 * button, the visit counts on which a popup appears, and the count stored on disk.
 */
package com.beldavio.sound.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.beldavio.sound.Backend;
import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.activity.NavigatorActivity;
import com.beldavio.sound.activity.OrganizationSearchActivity;
import com.beldavio.sound.activity.PaginatedSearchResultActivity;
import com.beldavio.sound.activity.WelcomeActivity;
import com.beldavio.sound.data.model.OrganizationType;
import com.beldavio.sound.data.model.PopupFrequency;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.fragment.InterstitialFragment;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Banners, content ads and the popup on the screens, with the ad configuration the start stored.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsOnScreensTest {

    /**
     * Started once for the class, before any app start or screen.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * The first start: the welcome screen sets the session, the navigator fetches and stores the ad
     * configuration. AdsManager allows one popup per process until it is closed; a popup an earlier
     * test left open is forgotten, since Robolectric gives each test a new application.
     */
    @Before
    public void startTheApp() throws Exception {
        // The field is static, so null is passed as the target when it is reset.
        Field popup = AdsManager.class.getDeclaredField("hasCurrentActivePopup");
        popup.setAccessible(true);
        popup.set(null, false);

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        final NavigatorActivity navigator = Robolectric.buildActivity(NavigatorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NavigatorActivity.class)).setup().get();
        // The screens below read the configuration only from the file, so the wait is for the
        // file, not for the fetch.
        TestUtil.idleUntil(() -> navigator.getAdsManager().hasConfigurationFile(navigator));
    }

    @Test
    public void bannerIsRequestedForThePageAndContentAdsArePlacedAtTheConfiguredFrequencies() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaginatedSearchResultActivity.class);
        // A short keyword that returns several pages of results.
        intent.putExtra(PaginatedSearchResultActivity.SEARCH_KEY, "a");
        PaginatedSearchResultActivity activity = Robolectric.buildActivity(PaginatedSearchResultActivity.class, intent)
                .setup().get();

        // the stand-in's placement has no image, so the banner shows the app's image-not-found
        assertTrue(((SimpleDraweeView) activity.findViewById(R.id.ad_space_top_banner)).hasController());

        // the backend pages by five: the second page brings the list to ten products
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.card_list_search);
        final TextView count = (TextView) activity.findViewById(R.id.label_search_count);
        // Waits for the first page before asking for the second.
        TestUtil.idleUntil(() -> count.getText().toString().equals("Showing 5 of 12"));
        TestUtil.layOut(list);
        activity.findViewById(R.id.button_load_more).performClick();
        // Both conditions are needed: the count text can change before the ad rows are inserted.
        TestUtil.idleUntil(() -> count.getText().toString().equals("Showing 10 of 12")
                && !contentRowsBeforeEachAd(list).isEmpty());

        // content frequency [4, 6]: the first ad after four or six products, the next as many after it
        List<Integer> contentRows = contentRowsBeforeEachAd(list);
        // Each run of products between ads must be 4 or 6; products after the last ad are not
        // counted.
        for (int rows : contentRows) {
            assertTrue(contentRows.toString(), rows == 4 || rows == 6);
        }
    }

    /**
     * Counts non-ad rows since the previous ad and resets at each ad. For the types P P P P A P P
     * P P P P A P, the result is [4, 6], and the trailing P is dropped.
     */
    private static List<Integer> contentRowsBeforeEachAd(RecyclerView list) {
        List<Integer> result = new ArrayList<>();
        int contentRows = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == SearchListViewModel.ViewType.ADS.getInt()) {
                result.add(contentRows);
                contentRows = 0;
            } else {
                contentRows++;
            }
        }
        return result;
    }

    /** One visit of the dealer search; returns its popup, once its delay has passed, or null. */
    private static InterstitialFragment visit() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationSearchActivity.class);
        // The popup page key for this screen is checked later as organization-search.
        intent.putExtra(OrganizationSearchActivity.SELECTED_ORGANIZATION_TYPE, OrganizationType.RESELLER);
        OrganizationSearchActivity activity = Robolectric.buildActivity(OrganizationSearchActivity.class, intent)
                .setup().get();
        // Lets the screen's background requests finish, then advances the main looper by 500 ms so
        // a delayed popup can be added.
        TestUtil.finishBackgroundWork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Fragment popup = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_pop_ad_container);
        // Null when no fragment occupies the popup container or it is of another type.
        return popup instanceof InterstitialFragment ? (InterstitialFragment) popup : null;
    }

    @Test
    public void aPopupWhoseImageFailsToLoadIsStillShownOnceItsPageLoaded() throws Exception {
        InterstitialFragment popup = visit();
        WebView webView = (WebView) popup.getView().findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // isForMainFrame is false, so this is the failure of one part of the page, not of the page
        // itself.
        client.onReceivedError(webView, subResource(ServerRequest.SERVER_HOST + "/images/ads/missing.png"), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_FILE_NOT_FOUND;
            }

            @Override
            public CharSequence getDescription() {
                return "not found";
            }
        });
        // The finished page, not the failed image, is what reveals the popup.
        client.onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Not hidden means the image failure did not keep the popup back.
        assertFalse(popup.isHidden());
    }

    @Test
    public void aPopupLinkThatNoAppOpensLeavesThePopupUp() throws Exception {
        InterstitialFragment popup = visit();
        WebView webView = (WebView) popup.getView().findViewById(R.id.webview);

        // Makes startActivity throw ActivityNotFoundException when no activity resolves the
        // intent, as on a device without the app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A market link that nothing in the test environment handles.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example.sponsor");
        // The popup remains attached after the failed link.
        assertTrue(popup.isAdded());
    }

    /** A request the ad page makes for one of its parts, such as an image. */
    private static WebResourceRequest subResource(final String url) {
        // Only the URL varies; every other answer describes a plain GET for part of the page.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void popupIsShownOnTheConfiguredVisitsOnceItsPageLoadedAndClosedByItsButton() throws Exception {
        // The first visit has count 0, which shows a popup that stays hidden until its page
        // finishes loading.
        InterstitialFragment popup = visit();
        OrganizationSearchActivity activity = (OrganizationSearchActivity) popup.getActivity();
        assertTrue(popup.isHidden());

        WebView webView = (WebView) popup.getView().findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The ad page is loaded from the backend's advertisement endpoint with the screen's page
        // key.
        assertTrue(url, url.startsWith(ServerRequest.SERVER_HOST + "/apipt.jsp?disp=advertisement&"));
        assertTrue(url, url.contains("&pagekey=organization-search&"));

        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(popup.isHidden());
        // The toolbar is hidden while the popup shows and comes back when it closes.
        assertEquals(View.GONE, activity.getToolbar().getVisibility());

        popup.getView().findViewById(R.id.button_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing removes the fragment, which also lets a later visit show a new popup.
        assertFalse(popup.isAdded());
        assertEquals(View.VISIBLE, activity.getToolbar().getVisibility());

        // interstitial frequency [2, 3]: shown on the first visit (count 0), then on count 2 or 3
        assertNull(visit());
        // The third visit (count 2) shows a popup only if 2 was drawn; closing it lets the fourth
        // visit show one if due.
        InterstitialFragment third = visit();
        if (third != null) {
            third.getView().findViewById(R.id.button_close).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        InterstitialFragment fourth = visit();
        // Exactly one of the third and fourth visits shows a popup, because a popup shown on count
        // 2 makes count 3 refuse one.
        assertTrue((third == null) != (fourth == null));

        // The visit counter is stored as a serialized PopupFrequency in this file; four visits
        // leave the count at 4.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                RuntimeEnvironment.getApplication().getFileStreamPath("com.beldavio.ad.popup.frequency")))) {
            PopupFrequency frequency = (PopupFrequency) in.readObject();
            assertEquals(Integer.valueOf(4), frequency.getPopupCount().get("organization-search"));
        }
    }
}
