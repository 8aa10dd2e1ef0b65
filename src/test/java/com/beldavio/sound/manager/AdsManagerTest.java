/*
 * Checks AdsManager's content ad and popup rules on a parsed ad configuration. Before each test, a
 * first screen confirms that nothing is stored yet, sets the configuration parsed from
 * AD_CONFIGURATION and saves it to a file. A second screen is then built, and its manager holds
 * the loaded copy. The tests read zones and frequencies through PageKey, decide per list index
 * whether a content ad shows, and check the frequency helpers directly. Two tests replace the
 * loaded configuration with a smaller one.
 */
package com.beldavio.sound.manager;

import android.util.JsonReader;
import android.util.SparseBooleanArray;

import com.beldavio.sound.activity.BaseActivity;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.parser.AdConfigurationParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The content ad frequencies on the configuration a screen stored (as NavigatorActivity does) and
 * the next screen loaded (as every BaseActivity does in onCreate).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    /** The data of the backend stand-in's ad configuration answer, two of its pages. */
    private static final String AD_CONFIGURATION = ("{'application': 'tfwsound', 'accountId': 170515, 'adSpaces':"
            + " [{'pageKey': 'gear-listing', 'zones': [{'position': 'TOP', 'frequency': null, 'sizes': [{'target':"
            + " null, 'standard': 270001, 'hd': 270002}]}, {'position': 'CONTENT', 'frequency': [4, 6], 'sizes':"
            + " [{'target': null, 'standard': 270003, 'hd': 270004}]}, {'position': 'INTERSTITIAL', 'frequency':"
            + " [2, 3], 'sizes': [{'target': 'PHONE', 'standard': 270005, 'hd': 270006}, {'target': 'TABLET',"
            + " 'standard': 270007, 'hd': 270008}]}]}, {'pageKey': 'general-search', 'zones': [{'position': 'TOP',"
            + " 'frequency': null, 'sizes': [{'target': null, 'standard': 270011, 'hd': 270012}]}]}]}")
            .replace('\'', '"');

    /** A page whose content zone has a single frequency and whose popup has a tablet size only. */
    private static final String ONE_FREQUENCY_AND_TABLET_POPUP = ("{'accountId': 170515, 'adSpaces': [{'pageKey':"
            + " 'product-search', 'zones': [{'position': 'CONTENT', 'frequency': [5], 'sizes': [{'target': null,"
            + " 'standard': 270021, 'hd': 270022}]}, {'position': 'INTERSTITIAL', 'frequency': [3], 'sizes':"
            + " [{'target': 'TABLET', 'standard': 270027, 'hd': 270028}]}]}]}").replace('\'', '"');

    /** A screen with nothing of its own. */
    public static class ScreenActivity extends BaseActivity {
    }

    /**
     * The second screen, built after the configuration file was saved; every test reads through
     * it.
     */
    private BaseActivity mScreen;

    @Before
    public void storeConfigurationAndOpenAScreen() throws Exception {
        // Before anything is saved there is no configuration, and a page's frequency is -1.
        BaseActivity first = Robolectric.buildActivity(ScreenActivity.class).create().get();
        assertNull(first.getAdsManager().getAdConfiguration());
        assertEquals(-1, AdsManager.getRandomFrequency(first, PageKey.GEAR_LISTING));

        first.getAdsManager().setAdConfiguration(
                AdConfigurationParser.readAdConfiguration(new JsonReader(new StringReader(AD_CONFIGURATION))));
        // The first screen's manager writes the configuration to the file the next screen reads.
        first.getAdsManager().saveConfigurationFile();

        mScreen = Robolectric.buildActivity(ScreenActivity.class).create().get();
    }

    @Test
    public void loadedConfigurationGivesZonesAndContentFrequencies() {
        AdsManager adsManager = mScreen.getAdsManager();
        assertEquals(170515, adsManager.getAccountId());
        // a phone at mdpi takes the standard phone zone
        assertEquals(270005, adsManager.getInterstitialZone(PageKey.GEAR_LISTING));
        // general-search has no INTERSTITIAL zone, so the answer is -1.
        assertEquals(-1, adsManager.getInterstitialZone(PageKey.GENERAL_SEARCH));

        // The frequency is drawn at random, so twenty draws can only show that each result is one
        // of the listed values, not that both appear.
        for (int i = 0; i < 20; i++) {
            int frequency = AdsManager.getRandomFrequency(mScreen, PageKey.GEAR_LISTING);
            assertTrue(String.valueOf(frequency), frequency == 4 || frequency == 6);
        }
        // No CONTENT zone on general-search gives -1.
        assertEquals(-1, AdsManager.getRandomFrequency(mScreen, PageKey.GENERAL_SEARCH));
    }

    @Test
    public void listingShowsAnAdFirstAndOnceOnEachMultipleOfTheHighestFrequency() {
        // Records the row counts at which an ad was placed, so the same count is not used twice.
        SparseBooleanArray shown = new SparseBooleanArray();
        // Index 0 shows an ad, so a listing starts with one.
        assertTrue(AdsManager.hasToShowAdInListingIndex(mScreen, PageKey.GEAR_LISTING, shown, 0));
        // Index 4 is the fifth row, and 5 is a multiple of neither 4 nor 6.
        assertFalse(AdsManager.hasToShowAdInListingIndex(mScreen, PageKey.GEAR_LISTING, shown, 4));
        // Index 11 is the twelfth row; 12 is a multiple of 6, so an ad shows and 12 is recorded.
        assertTrue(AdsManager.hasToShowAdInListingIndex(mScreen, PageKey.GEAR_LISTING, shown, 11));
        assertTrue(shown.get(12));
        // The same index again is refused because 12 is already recorded.
        assertFalse(AdsManager.hasToShowAdInListingIndex(mScreen, PageKey.GEAR_LISTING, shown, 11));
        // A page with no content zone never shows an ad, even at index 0.
        assertFalse(AdsManager.hasToShowAdInListingIndex(mScreen, PageKey.GENERAL_SEARCH, shown, 0));
    }

    @Test
    public void frequencyChecks() {
        // 8 is a multiple of 4; 9 is a multiple of neither 4 nor 6.
        assertTrue(AdsManager.isCountInFrequency(new int[]{4, 6}, 8));
        assertFalse(AdsManager.isCountInFrequency(new int[]{4, 6}, 9));

        SparseBooleanArray shown = new SparseBooleanArray();
        shown.put(4, true);
        // A recorded 4 matches the frequency 4; with only 6 listed, nothing matches.
        assertTrue(AdsManager.hasShownInPreviousMultiple(shown, new int[]{4, 6}));
        assertFalse(AdsManager.hasShownInPreviousMultiple(shown, new int[]{6}));

        // the popup record: a missing multiple counts as not shown
        HashMap<Integer, Boolean> record = new HashMap<>();
        record.put(2, true);
        record.put(3, false);
        // 3 is recorded as false and 4 is missing, so neither counts as shown.
        assertFalse(AdsManager.hasShownInPreviousMultiple(record, new int[]{3, 4}));
        // 2 is recorded as true, so the result holds whatever the order of the frequencies.
        assertTrue(AdsManager.hasShownInPreviousMultiple(record, new int[]{4, 2}));
    }

    @Test
    public void aSingleContentFrequencyPlacesAnAdOnEachOfItsMultiples() throws Exception {
        mScreen.getAdsManager().setAdConfiguration(
                AdConfigurationParser.readAdConfiguration(new JsonReader(new StringReader(ONE_FREQUENCY_AND_TABLET_POPUP))));
        // A single frequency is always the one drawn.
        assertEquals(5, AdsManager.getRandomFrequency(mScreen, PageKey.PRODUCT_SEARCH));
        SparseBooleanArray shown = new SparseBooleanArray();
        // Index 3 is the fourth row, which is not a multiple of 5; index 4 is the fifth row, which
        // is.
        assertFalse(AdsManager.hasToShowAdInListingIndex(mScreen, PageKey.PRODUCT_SEARCH, shown, 3));
        assertTrue(AdsManager.hasToShowAdInListingIndex(mScreen, PageKey.PRODUCT_SEARCH, shown, 4));
    }

    @Test
    public void aPopupWithATabletSizeOnlyHasNoZoneOnAPhone() throws Exception {
        mScreen.getAdsManager().setAdConfiguration(
                AdConfigurationParser.readAdConfiguration(new JsonReader(new StringReader(ONE_FREQUENCY_AND_TABLET_POPUP))));
        // A phone finds no size targeted at it, so the zone is -1.
        assertEquals(-1, mScreen.getAdsManager().getInterstitialZone(PageKey.PRODUCT_SEARCH));
    }
}
