/*
 * Decides whether and where ads appear and fetches them from the AdButler service, using an
 * AdConfiguration held in memory and serialized to a private app file. Per-page zones come from
 * getAdZone and the instance zone, width and height helpers, which pick fixed sizes from the
 * screen density band and a tablet flag; showBannerAd and showContentAd turn them into
 * PlacementRequestConfig objects and pass results to a drawee view or a listener. Popups go
 * through PopupTask, which off the main thread reads, judges, advances and writes a PopupFrequency
 * visit counter, after which shouldShowPopupAd stages an InterstitialFragment with two delayed
 * fragment transactions. Listing and popup rules share getCurrentMultiples and
 * hasShownInPreviousMultiple to skip a slot when an earlier multiple in the same window is already
 * recorded as shown. The configuration must be set or loaded before the zone helpers run, since
 * they read it without a null check.
 */
package com.beldavio.sound.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;

import com.beldavio.sound.R;
import com.beldavio.sound.activity.BaseActivity;
import com.beldavio.sound.data.advertisement.AdConfiguration;
import com.beldavio.sound.data.advertisement.AdPage;
import com.beldavio.sound.data.advertisement.AdSize;
import com.beldavio.sound.data.advertisement.AdZone;
import com.beldavio.sound.data.advertisement.DensityRange;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.advertisement.Target;
import com.beldavio.sound.data.model.ContentQueueModel;
import com.beldavio.sound.data.model.PopupFrequency;
import com.beldavio.sound.fragment.InterstitialFragment;
import com.beldavio.sound.util.ContentQueue;
import com.beldavio.sound.view.CustomFrescoController;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sparklit.adbutler.AdButler;
import com.sparklit.adbutler.Placement;
import com.sparklit.adbutler.PlacementRequestConfig;
import com.sparklit.adbutler.PlacementResponse;
import com.sparklit.adbutler.PlacementResponseListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import timber.log.Timber;

/**
 * Outside this class, instances come only from newInstance, each wrapping one Activity; static
 * methods reach the instance through BaseActivity.getAdsManager. Synchronized static methods lock
 * the class and synchronized instance methods lock the instance, so calls within each group from
 * PopupTask's background thread and the main thread run one at a time.
 */
public class AdsManager {

    private static final String LOG_TAG = "AdsManager";

    /**
     * Shared by every instance: the constructor of the most recently created AdsManager overwrites
     * it with "standard" or "hd", and it stays null until one is constructed.
     */
    private static String adsResolution;
    /**
     * Set the same way to "tablet" or "phone" from the R.bool.isTablet resource; shouldShowPopupAd
     * passes both strings to InterstitialFragment.newInstance.
     */
    private static String adsDeviceAccess;
    /**
     * Banner sizes returned by getZoneWidth and getZoneHeight for TOP, BOTTOM and CONTENT zones;
     * the HD pair is exactly twice the standard pair, 640x100 against 320x50.
     */
    public static final int BANNER_DP_SIZE_WIDTH = 320;
    public static final int BANNER_DP_SIZE_HEIGHT = 50;
    public static final int BANNER_HD_SIZE_WIDTH = 640;
    public static final int BANNER_HD_SIZE_HEIGHT = 100;
    /**
     * Interstitial sizes for phones, again with the HD pair doubling the standard one, 640x960
     * against 320x480.
     */
    public static final int INTERSTITIAL_PHONE_DP_SIZE_WIDTH = 320;
    public static final int INTERSTITIAL_PHONE_DP_SIZE_HEIGHT = 480;
    public static final int INTERSTITIAL_PHONE_HD_SIZE_WIDTH = 640;
    public static final int INTERSTITIAL_PHONE_HD_SIZE_HEIGHT = 960;
    /**
     * Interstitial sizes for tablets, returned whenever R.bool.isTablet is true, even if the zone
     * only has a phone AdSize.
     */
    public static final int INTERSTITIAL_TABLET_DP_SIZE_WIDTH = 768;
    public static final int INTERSTITIAL_TABLET_DP_SIZE_HEIGHT = 1024;
    public static final int INTERSTITIAL_TABLET_HD_SIZE_WIDTH = 1536;
    public static final int INTERSTITIAL_TABLET_HD_SIZE_HEIGHT = 2048;
    /**
     * Name of the private file in the app's files directory holding the serialized
     * AdConfiguration; hasConfigurationFile only checks that it exists.
     */
    private static final String AD_CONFIGURATION_FILE = "com.beldavio.ad.configuration";
    /**
     * Name of the private file holding the serialized PopupFrequency, so visit counts and shown
     * records survive app restarts.
     */
    private static final String POPUP_COUNT_FILE = "com.beldavio.ad.popup.frequency";
    /**
     * Popup interval used when the interstitial zone has no frequency array or an empty one: with
     * 12, visit counts 0, 12, 24 and so on up to 96 show a popup.
     */
    public static final int POPUP_FREQUENCY_DEFAULT = 12;
    /**
     * Visit count at which PopupTask starts over: a counter at 100 is judged for that visit, then
     * stored as 0 with its shown record cleared, so each key cycles through 101 values.
     */
    public static final int POPUP_FREQUENCY_RESET_THRESHOLD = 100;
    /**
     * Values stored in adsDeviceAccess and adsResolution; they reach InterstitialFragment as plain
     * strings rather than enum values.
     */
    private static final String ADS_DEVICE_PHONE = "phone";
    private static final String ADS_DEVICE_TABLET = "tablet";
    private static final String ADS_RESOLUTION_STANDARD = "standard";
    private static final String ADS_RESOLUTION_HD = "hd";
    /**
     * Static guard so only one interstitial is active at a time. It is set when a popup is chosen
     * and cleared when it is closed, or when the activity was hidden before it could be shown.
     */
    private static boolean hasCurrentActivePopup = false;
    /**
     * Delay in milliseconds used both for staging and for showing the interstitial, so the
     * fragment becomes visible no sooner than 500 ms after its readiness callback.
     */
    private static final int SHOW_POP_UP_AFTER = 500;

    private enum ShowAdType {
        BANNER,
        CONTENT
    }

    /**
     * Returns null until the first AdsManager has been constructed.
     */
    public static String getAdsResolution() {
        return adsResolution;
    }

    /**
     * An instance method that writes a static field, so calling it on any instance changes what
     * getAdsResolution returns everywhere.
     */
    public void setAdsResolution(String adsResolution) {
        AdsManager.adsResolution = adsResolution;
    }

    public static String getAdsDeviceAccess() {
        return adsDeviceAccess;
    }

    /**
     * Writes the shared static field in the same way as setAdsResolution.
     */
    public void setAdsDeviceAccess(String adsDeviceAccess) {
        AdsManager.adsDeviceAccess = adsDeviceAccess;
    }

    /**
     * Visit counts and shown records for popups; filled by loadPopupCountFile or by
     * setPopupFrequency inside PopupTask and written back by savePopupFrequency, and null until
     * one of those runs.
     */
    private PopupFrequency mPopupFrequency;
    /**
     * Ad pages and zones for every PageKey; the zone, size and account helpers dereference it
     * directly, so it must be non-null before they run, which showBannerAd, showContentAd and
     * PopupTask check first.
     */
    private AdConfiguration mAdConfiguration;
    /**
     * Supplies the resources for the density and tablet checks, the context for zone id lookups
     * and access to the private files.
     */
    private Activity mActivity;

    /**
     * Works out the static resolution and device strings at once, so the Activity's resources must
     * be usable when the manager is created.
     */
    private AdsManager(Activity activity) {
        this.mActivity = activity;
        adsResolutionIdentifier();
        adsDeviceAccessIdentifier();
    }

    /**
     * Synchronized with setAdConfiguration on the same instance, so PopupTask's background thread
     * sees a configuration set on the main thread.
     */
    public synchronized AdConfiguration getAdConfiguration() {
        return mAdConfiguration;
    }

    public synchronized void setAdConfiguration(AdConfiguration adConfiguration) {
        this.mAdConfiguration = adConfiguration;
    }

    /**
     * Walks from the BaseActivity to its AdsManager, then to the page for pageKey and its zone at
     * position; returns null when the configuration, the page or the zone is missing, logging only
     * when the configuration is missing.
     */
    @Nullable
    public static synchronized AdZone getAdZone(@NonNull BaseActivity baseActivity, PageKey pageKey, Position position) {
        final AdConfiguration adConfiguration = baseActivity
                .getAdsManager()
                .getAdConfiguration();
        if (adConfiguration == null) {
            Timber.tag(LOG_TAG).e("AdConfiguration(null)");
            return null;
        }
        AdPage adPage = adConfiguration.getAdPage(pageKey);
        if (adPage == null) return null;
        return adPage.getZoneInPosition(position);
    }

    /**
     * Decides whether a list item at 0-based index shownCount gets a content ad. It mutates
     * hasShownRecord, which must persist across calls for the same list. A missing zone means no
     * ads. A null or empty frequency array means only index 0 gets an ad.
     */
    public static synchronized boolean hasToShowAdInListingIndex(@NonNull BaseActivity baseActivity, PageKey pageKey, SparseBooleanArray hasShownRecord, int shownCount) {
        AdZone adZone = getAdZone(baseActivity, pageKey, Position.CONTENT);
        if (adZone == null) return false;

        // The check below uses 1-based positions, shownCount + 1, so a frequency of 3 matches the
        // items at indexes 2, 5, 8 and so on.
        int[] frequencies = adZone.getFrequency();
        if (frequencies == null) {
            return (shownCount == 0);
        }
        if (frequencies.length == 0) {
            return (shownCount == 0);
        }

        // if list count is 0 always show ads for list count is 0
        if ((shownCount) == 0) {
            return true;
        }

        // The random index is drawn on every call past index 0, before the multiple check. With
        // frequencies {3, 5} and shownCount 4, getCurrentMultiples returns {3, 5}, and if position
        // 3 is already recorded this index gets no ad.
        final int RANDOM_FRQ_INDEX = getRandomNumberInRange(0, frequencies.length - 1);

        // check if appear in other multiple
        if (hasShownInPreviousMultiple(hasShownRecord, getCurrentMultiples(frequencies, shownCount + 1))) {
            // appeared in other multiple which is not allowed
            return false;
        }

        // check if equal to the last index of an array which is the highest value
        // that triggers the loop to show only highest value
        // if does not exist in other multiple then must always show (mandatory)
        if ((shownCount + 1) % frequencies[frequencies.length - 1] == 0) {
            // The last array entry is treated as mandatory: continuing the example, position 5 is
            // divisible by 5, so key 5 is recorded and the ad is shown. Because the key is
            // recorded, a repeat call for the same index finds 5 among the multiples and returns
            // false.
            hasShownRecord.put(shownCount + 1,true);
            return true;
        }
        // if no result and has no mandatory, by then must show ads base on random
        // index array value
        else if ((shownCount + 1) % frequencies[RANDOM_FRQ_INDEX] == 0) {
            hasShownRecord.put(shownCount + 1,true);
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as any of the given positions is marked true; SparseBooleanArray.get
     * gives false for absent keys, so an empty record returns false.
     */
    public static synchronized boolean hasShownInPreviousMultiple(SparseBooleanArray hasShownRecord, int[] multiples) {
        for (int multiple : multiples) {
            if (hasShownRecord.get(multiple)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check over a HashMap, the form in which PopupFrequency keeps its records for PopupTask.
     */
    public static synchronized boolean hasShownInPreviousMultiple(HashMap<Integer, Boolean> hasShownRecord, int[] multiples) {
        for (int multiple : multiples) {
            // Absent keys must be skipped, since unboxing the null that HashMap.get returns for
            // them would throw NullPointerException.
            if (hasShownRecord.get(multiple) == null) continue;
            if (hasShownRecord.get(multiple)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each frequency in array order, finds the largest p from count down to 0 that it divides,
     * and keeps p only while p / frequency does not drop below the last kept quotient. With {3, 5}
     * and count 10, 3 gives 9 with quotient 3, then 5 gives 10 with quotient 2, which is dropped,
     * so the result is {9}; with count 5 the quotients are 1 and 1, giving {3, 5}.
     */
    private static synchronized int[] getCurrentMultiples(int[] frequencies, int count) {
        ArrayList<Integer> multiples = new ArrayList<>();
        int prevQuotient = 0;

        for (int n = 0; n < frequencies.length; n++) {

            // This loop will search from main number(count) to zero to get the current
            // multiple
            for (int p = count; p >= 0; p--) {
                // The inner loop stops by p = 0 at the latest, since 0 is divisible by any
                // non-zero frequency; a zero entry would make % throw ArithmeticException.
                if (p % frequencies[n] == 0) {
                    // do the computation to see which most recent multiple of a specific
                    // module between the current count
                    // and the last saved frequency
                    if (prevQuotient == 0 || (p / frequencies[n]) >= prevQuotient) {
                        prevQuotient = p / frequencies[n];
                        multiples.add(p);
                    }
                    break;
                }
            }
        }
        return convertIntegers(multiples);
    }

    /**
     * Returns one content frequency picked at random, or -1 when the zone or array is missing or
     * empty, or when the picked value is not positive.
     */
    public static synchronized int getRandomFrequency(@NonNull BaseActivity baseActivity, PageKey pageKey) {
        AdZone adZone = getAdZone(baseActivity, pageKey, Position.CONTENT);
        if (adZone == null) return -1;

        int[] frequencies = adZone.getFrequency();
        if (frequencies == null) return -1;
        if (frequencies.length == 0) return -1;
        // A zero or negative entry is reported as -1, the same value as a missing zone or array,
        // so callers cannot tell these cases apart.
        int randomIndex = getRandomNumberInRange(0, frequencies.length - 1);
        if (frequencies[randomIndex] > 0) {
            return frequencies[randomIndex];
        }
        return -1;
    }

    /**
     * True when any frequency divides count; an empty array gives false, and a count of 0 gives
     * true for any non-empty array. Each entry must be non-zero, since % by zero throws
     * ArithmeticException.
     */
    public static synchronized boolean isCountInFrequency(int[] frequencies, int count) {
        boolean isInFrequency = false;
        for (int frequency : frequencies) {
            if ((count % frequency) == 0) {
                isInFrequency = true;
                break;
            }
        }
        return isInFrequency;
    }

    /**
     * Unboxes the list element by element into a new primitive array of the same length and order.
     */
    private static synchronized int[] convertIntegers(List<Integer> integers) {
        int[] ret = new int[integers.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = integers.get(i);
        }
        return ret;
    }

    /**
     * Both bounds are inclusive, and min must not be greater than max. A frequency array of
     * length 1 gives (0, 0), which returns 0.
     */
    private static synchronized int getRandomNumberInRange(int min, int max) {

        if (min > max) {
            throw new IllegalArgumentException("max must not be less than min");
        }

        // A fresh Random on each call; nextInt(n) returns 0 to n - 1, so adding min makes max
        // inclusive, and (0, 2) yields 0, 1 or 2.
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * Same as the five-argument form with no PopupShownListener.
     */
    public static synchronized void shouldShowPopupAd(final BaseActivity baseActivity, final PageKey pageKey, String counterId, final ArrayList<String> keywords) {
        shouldShowPopupAd(baseActivity, pageKey, counterId, keywords, null);
    }

    /**
     * Maps the band from getDensityRange onto the resolution string: LDPI and MDPI give
     * "standard", every other band gives "hd".
     */
    public void adsResolutionIdentifier() {
        switch (AdsManager.getDensityRange(mActivity)) {
            case LDPI:
            case MDPI:
                setAdsResolution(ADS_RESOLUTION_STANDARD);
                break;
            default:
                setAdsResolution(ADS_RESOLUTION_HD);
        }
    }

    /**
     * Reads the R.bool.isTablet resource, so the result follows whatever resource qualifiers the
     * app defines for that value.
     */
    public void adsDeviceAccessIdentifier() {
        if (mActivity.getResources().getBoolean(R.bool.isTablet)) {
            setAdsDeviceAccess(ADS_DEVICE_TABLET);
        } else {
            setAdsDeviceAccess(ADS_DEVICE_PHONE);
        }
    }

    /**
     * The guard is checked on the caller's thread, and PopupTask advances the stored visit count
     * whenever the interstitial zone exists, even when the answer is no. After a yes on the main
     * thread, the fragment is first placed hidden in the container, and only its onReady callback
     * schedules the visible transaction another 500 ms later.
     */
    public static synchronized void shouldShowPopupAd(final BaseActivity baseActivity, final PageKey pageKey, String counterId, final ArrayList<String> keywords, final PopupShownListener listener) {
        Timber.tag(LOG_TAG).e("Triggered shouldShowPopupAd");
        Timber.tag(LOG_TAG).e("hasCurrentActivePopup : %s", String.valueOf(hasCurrentActivePopup));

        // While a popup is staged or shown, calls return at once without starting PopupTask, so
        // those visits are not counted.
        if (!hasCurrentActivePopup) {
            // flag that indicates only one popup is accessible in one page which allows to
            // display one popup pertaining to multiple frequency record.

                new PopupTask(baseActivity, pageKey, counterId, new PopupTask.PopupTaskListener() {
                    // Runs on the main thread from onPostExecute, so the no-argument Handler
                    // instances created below post to the main looper.
                    @Override
                    public void shouldShow(boolean shouldShow) {
                        if (shouldShow) {
                            // Set before the fragment is even created, so a second call during the
                            // 500 ms staging delay is already turned away.
                            hasCurrentActivePopup = true;

                            // Read from the static fields written by the most recently constructed
                            // AdsManager.
                            String deviceTarget = AdsManager.getAdsDeviceAccess();
                            String resolutionTarget = AdsManager.getAdsResolution();

                            final InterstitialFragment interstitialFragment = InterstitialFragment.newInstance(pageKey, deviceTarget, resolutionTarget, keywords);
                            // Captured now and reused in both delayed runnables and in onClose.
                            final FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
                            // check if activity is still reachable after 500 ms
                            interstitialFragment.setInterstitialListener(new InterstitialFragment.InterstitialListener() {
                                // Called by InterstitialFragment when it reports readiness; the
                                // visible transaction is deferred by SHOW_POP_UP_AFTER.
                                @Override
                                public void onReady() {
                                    // show this interstitial fragment
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The activity can be hidden during the delay; then
                                            // nothing is committed and the guard is cleared so a
                                            // later call can try again.
                                            if (baseActivity.isVisible()) {
                                                // The toolbar is hidden while the interstitial
                                                // covers the page and made visible again in onClose.
                                                Toolbar toolbar = baseActivity.getToolbar();
                                                if (toolbar != null) {
                                                    toolbar.setVisibility(View.GONE);
                                                }
                                                // Replacing with the same fragment instance and then
                                                // showing it reveals the fragment staged hidden
                                                // earlier, with a fade in.
                                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                                fragmentTransaction.replace(R.id.fragment_pop_ad_container, interstitialFragment);
                                                fragmentTransaction.show(interstitialFragment);
                                                fragmentTransaction.commit();

                                                // The listener hears only about popups whose show
                                                // transaction was committed.
                                                if (listener != null) {
                                                    listener.onShow();
                                                }
                                            } else {
                                                hasCurrentActivePopup = false;
                                            }
                                        }
                                    }, SHOW_POP_UP_AFTER);
                                }

                                // Clears the guard first, so it is released even when the activity
                                // is not visible and no transaction runs.
                                @Override
                                public void onClose() {
                                    hasCurrentActivePopup = false;
                                    // hide this interstitial fragment
                                    if (baseActivity.isVisible()) {
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                        // An empty Fragment replaces the interstitial, which takes
                                        // the interstitial out of the container with a fade.
                                        fragmentTransaction.replace(R.id.fragment_pop_ad_container, new Fragment());
                                        fragmentTransaction.commit();

                                        Toolbar toolbar = baseActivity.getToolbar();
                                        if (toolbar != null) {
                                            toolbar.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });

                            // Stages the fragment after SHOW_POP_UP_AFTER: it is put into the
                            // container but hidden, so its lifecycle starts while it stays
                            // invisible.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (baseActivity.isVisible()) {
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.replace(R.id.fragment_pop_ad_container, interstitialFragment);
                                        fragmentTransaction.hide(interstitialFragment);
                                        fragmentTransaction.commit();
                                    } else {
                                        // If the activity is hidden before staging, the guard is
                                        // released and the fragment is never added.
                                        hasCurrentActivePopup = false;
                                    }
                                }
                            }, SHOW_POP_UP_AFTER);
                        }
                    }
                }).execute();

        }
    }

    /**
     * Reports placements with a starting index of 0.
     */
    public static synchronized void showContentAd(@NonNull final BaseActivity baseActivity, ContentQueue contentQueue, final AdShownListener shownListener) {
        showContentAd(baseActivity, contentQueue, 0, shownListener);
    }

    /**
     * Drains the whole queue, turning each entry whose page has a positive content zone into one
     * request config, then sends them as a single batch. On success the listener gets the response
     * placements together with startIndex, passed through unchanged; failures and null responses
     * end without calling it.
     */
    public static synchronized void showContentAd(@NonNull final BaseActivity activity, ContentQueue contentQueue, final int startIndex, final AdShownListener shownListener) {
        final AdsManager adsManager = activity.getAdsManager();
        List<PlacementRequestConfig> placementRequestConfigs = new ArrayList<>();

        // Each entry is dequeued before the configuration checks, so when a check fails the
        // current entry has already left the queue and the remaining entries stay queued.
        while (!contentQueue.isEmpty()) {
            ContentQueueModel contentQueueObj = contentQueue.dequeue();
            PageKey pageKey = contentQueueObj.getPageKey();
            List<String> keywords = contentQueueObj.getKeywords();

            // These checks sit inside the loop, so a missing file or configuration stops the whole
            // call and no request is sent, not even for configs already built.
            if (!adsManager.hasConfigurationFile(activity)) {
                // no ads configuration file.
                Timber.tag(LOG_TAG).e("showAd : unable to show ads. ads configuration file is not found");
                return;
            }

            if (adsManager.getAdConfiguration() == null) {
                // ads configuration data is null
                Timber.tag(LOG_TAG).e("showAd : unable to show ads. ads configuration file is null");
                return;
            }

            // getContentZone returns -1 for an unknown page, and any id of 0 or less is skipped
            // without building a request.
            int adZone = adsManager.getContentZone(pageKey); // get ad zone no. for content
            if (adZone > 0) {
                int accountId = adsManager.getAccountId();
                Position position = Position.CONTENT;

                // Both sizes come from the first AdSize of the CONTENT zone and the density band,
                // such as 320x50 on an MDPI screen whose AdSize reports STANDARD.
                int width = adsManager.getZoneWidth(pageKey, position);
                int height = adsManager.getZoneHeight(pageKey, position);

                PlacementRequestConfig.Builder contentAdRequestBuilder = new PlacementRequestConfig.Builder(accountId, adZone, width, height);

                // The entry's keywords are added to the request one by one; an empty list adds
                // none.
                for (String keyword : keywords) {
                    contentAdRequestBuilder.addKeyword(keyword);
                }
                PlacementRequestConfig placementRequestConfig = contentAdRequestBuilder.build();
                placementRequestConfigs.add(placementRequestConfig);
            }
        }


        // No request is made when every entry was skipped, so the listener is not called in that
        // case.
        if (!placementRequestConfigs.isEmpty()) {
            AdButler adButler = new AdButler();
            adButler.requestPlacements(placementRequestConfigs, new PlacementResponseListener() {
                @Override
                public void success(PlacementResponse placementResponse) {
                    // A null response ends here without calling the listener.
                    if (placementResponse == null) {
                        Timber.tag(LOG_TAG).e("PlacementResponse:(null)");
                        return;
                    }

                    if (activity != null) {
                        shownListener.adsCanBeShown(placementResponse.getPlacements(), startIndex);
                    }
                }

                // Errors are not logged, and the listener is never called for a failed batch.
                @Override
                public void error(Throwable error) {
                    // ads delivery failure, exception occurred internally.
                }
            });
        } else {
            Timber.tag(LOG_TAG).e("PlacementRequestConfigList is empty.");
        }
    }

    /**
     * Requests one banner for the page's top zone, or its bottom zone when top has no positive id,
     * and shows it in the matching SimpleDraweeView. The image load records an impression once the
     * final image is set, and a click records a click, logs an analytics event and opens the
     * redirect URL.
     */
    public static synchronized void showBannerAd(@NonNull final BaseActivity activity, PageKey pageKey, List<String> keywords, final HashMap<Position, SimpleDraweeView> adSpaces) {
        final AdsManager adsManager = activity.getAdsManager();

        // A null map is only logged and the request still goes out; with no view to fill, the
        // response is then ignored apart from the size log. An empty map stops here.
        if ((adSpaces == null)) {
            Timber.tag(LOG_TAG).e("adSpaces:(null)");
        } else if (adSpaces.isEmpty()) {
            Timber.tag(LOG_TAG).e("adSpaces:(empty)");
            return;
        }

        // 檢查是否有ads config
        if (!adsManager.hasConfigurationFile(activity)) {
            // no ads configuration file.
            Timber.tag(LOG_TAG).e("showAd : unable to show ads. ads configuration file is not found");
            return;
        }

        if (adsManager.getAdConfiguration() == null) {
            // ads configuration data is null
            Timber.tag(LOG_TAG).e("showAd : unable to show ads. ads configuration file is null");
            return;
        }

        // Top takes priority over bottom here and in getBannerZonePosition, so whenever the zone
        // id is positive it and the size position come from the same slot.
        int adZone = adsManager.getBannerZone(pageKey); // get ad zone no. for banner
        if (adZone > 0) {
            int accountId = adsManager.getAccountId();
            Position position =  adsManager.getBannerZonePosition(pageKey);

            // Width and height follow the banner rules of getZoneWidth and getZoneHeight, for
            // example 640x100 on an XHDPI screen whose AdSize reports HD.
            int width = adsManager.getZoneWidth(pageKey, position);
            int height = adsManager.getZoneHeight(pageKey, position);

            PlacementRequestConfig.Builder requestConfigBuilder = new PlacementRequestConfig.Builder(accountId, adZone, width, height);

            // keywords must be non-null for this loop; an empty list adds none.
            for (String keyword : keywords) {
                requestConfigBuilder.addKeyword(keyword);
            }

            PlacementRequestConfig placementRequestConfig = requestConfigBuilder.build();
            SimpleDraweeView adsSpace = null;
            // Prefers the view registered for the chosen position; if there is none, the first
            // entry in the HashMap's iteration is used, and HashMap iteration order is
            // unspecified.
            if (adSpaces != null) {
                adsSpace = adSpaces.get(position);
                if (adsSpace == null) {
                    adsSpace = adSpaces.entrySet().iterator().next().getValue();
                }
            }
            final SimpleDraweeView finalAdsSpace = adsSpace;

            AdButler adButler = new AdButler();

            // One placement is requested, and only the first placement of the response is used.
            adButler.requestPlacement(placementRequestConfig, new PlacementResponseListener() {
                @Override
                public void success(PlacementResponse placementResponse) {
                    if (placementResponse == null) {
                        Timber.tag(LOG_TAG).e("PlacementResponse:(null)");
                        return;
                    }

                    List<Placement> placements = placementResponse.getPlacements();

                    // An empty placement list is ignored without a log.
                    if (!placements.isEmpty()) {
                        Placement placement = placements.get(0);

                        if (placement != null) {
                            Timber.tag(LOG_TAG).e(String.format(Locale.US,"Placement Width:(%d) Height:(%d)", placement.getWidth(), placement.getHeight()));
                            if (finalAdsSpace != null) {
                                // A blank image URL shows the bundled image_not_found drawable
                                // instead, with no impression recorded, no click handler set and
                                // no visibility change.
                                if (placement.getImageUrl().trim().length() > 0) {
                                    Uri uri = Uri.parse(placement.getImageUrl());

                                    // Impressions are counted only when the controller's
                                    // onFinalImageSet fires; onFailure does nothing.
                                    CustomFrescoController frescoController = new CustomFrescoController(new CustomFrescoController.Listener() {
                                        @Override
                                        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                                            // register impression
                                            placement.recordImpression();
                                        }

                                        @Override
                                        public void onFailure(String id, Throwable throwable) {

                                        }
                                    });
                                    // The controller needs the target view and the URI before
                                    // createDraweeController builds the controller that the view
                                    // then uses.
                                    frescoController.setView(finalAdsSpace);
                                    frescoController.setUri(uri);
                                    DraweeController draweeController = frescoController.createDraweeController();

                                    finalAdsSpace.setController(draweeController);
                                    // Each click records a click on the placement, logs a
                                    // view_link event with link_type ads_link and the redirect
                                    // URL, then opens that URL with ACTION_VIEW.
                                    finalAdsSpace.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            placement.recordClick();

                                            activity.getApplicationAnalytic().logEvent("view_link", new HashMap<String, String>()
                                            {{ put("link_type", "ads_link");
                                                put("url", placement.getRedirectUrl()); }});

                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(placement.getRedirectUrl()));
                                            activity.startActivity(i);
                                        }
                                    });

                                    // The view is made visible only on this path, after a
                                    // non-blank image URL.
                                    finalAdsSpace.setVisibility(View.VISIBLE);
                                } else {
                                    // The drawable resource is turned into a URI through an
                                    // ImageRequest so it can be passed to setImageURI.
                                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.image_not_found).build();
                                    finalAdsSpace.setImageURI(imageRequest.getSourceUri());
                                }
                            }
                        } else {
                            Timber.tag(LOG_TAG).e("placement:(empty)");
                        }
                    }
                }

                @Override
                public void error(Throwable error) {
                    // ads delivery failure, exception occurred internally.
                    Timber.tag(LOG_TAG).e(Log.getStackTraceString(error));
                }
            });

        } else {
            Timber.tag(LOG_TAG).e("Unable to show ad. Empty zone id.");
        }
    }

    /**
     * Returns TOP when the page has a positive top zone id, else BOTTOM when the bottom one is
     * positive, and TOP when neither is or the page is missing.
     */
    public synchronized Position getBannerZonePosition(PageKey pageKey){
        AdPage adPage = mAdConfiguration.getAdPage(pageKey);
        if (adPage != null) {
            int topZoneId = adPage.getZoneId(mActivity, Position.TOP);
            int bottomZoneId = adPage.getZoneId(mActivity, Position.BOTTOM);
            if (topZoneId > 0) return Position.TOP;
            else if (bottomZoneId > 0) return Position.BOTTOM;
        }
        return Position.TOP;
    }

    /**
     * 依廣告位置取得廣告高度(要配合banner hd or standard)
     * @param pageKey
     * @param position
     * @return 高度
     */
    public synchronized int getZoneHeight(PageKey pageKey, Position position) {
        // Returns one of the fixed height constants, chosen by position, density band and the
        // resolution the zone's AdSize reports, or 0 when the page, zone or size list is missing
        // or empty. For example, an HDPI phone asking for an INTERSTITIAL height whose phone
        // AdSize reports HD for the HD preference gets 960.
        AdPage adPage = mAdConfiguration.getAdPage(pageKey);
        if (adPage == null) return 0;

        // Fragment page Ad
        AdZone zoneInPosition = adPage.getZoneInPosition(position);
        if (zoneInPosition != null) {
            List<AdSize> adSizes = zoneInPosition.getAdSizes();
            if (adSizes != null) {
                if (!adSizes.isEmpty()) {
                    // Banner and content positions share the first AdSize of the zone and the
                    // banner constants.
                    switch (position) {
                        case TOP:
                        case BOTTOM:
                        case CONTENT:
                            // LDPI and MDPI ask getAvailableZone with a STANDARD preference,
                            // higher bands with HD; the returned resolution, not the preference,
                            // picks the constant, so an MDPI screen gets 100 when getAvailableZone
                            // returns HD.
                            AdSize adSize = adSizes.get(0);
                            // if device density range under MDPI, then accept STANDARD AdSize.
                            switch (AdsManager.getDensityRange(mActivity)) {
                                case LDPI:
                                case MDPI:
                                    switch (adSize.getAvailableZone(AdSize.Preference.STANDARD)) {
                                        case STANDARD:
                                            return BANNER_DP_SIZE_HEIGHT;
                                        case HD:
                                            return BANNER_HD_SIZE_HEIGHT;
                                    }
                                    break;
                                default:
                                    // if device density range above MDPI, then accept HD AdSize resolution.
                                    switch (adSize.getAvailableZone(AdSize.Preference.HD)) {
                                        case STANDARD:
                                            return BANNER_DP_SIZE_HEIGHT;
                                        case HD:
                                            return BANNER_HD_SIZE_HEIGHT;
                                    }
                                    break;
                            }
                            break;
                        // Interstitials look up a size by target rather than by list position: the
                        // tablet size on a tablet, and the phone size otherwise or when no tablet
                        // size exists.
                        case INTERSTITIAL:
                            // if device is tablet, then check if have tablet adsize target to display ads
                            // otherwise, still display AdSize target phone.
                            boolean isTablet = mActivity.getResources().getBoolean(R.bool.isTablet);
                            AdSize adSizeSpecific = null;
                            if (isTablet) adSizeSpecific = zoneInPosition.getSizeOnTarget(Target.TABLET);
                            if (adSizeSpecific == null) adSizeSpecific = zoneInPosition.getSizeOnTarget(Target.PHONE);

                            // On tablets the tablet constants are returned whichever target the
                            // size came from. A STANDARD-preference result matching neither case
                            // falls into the default branch, and if that matches nothing too,
                            // control continues into the phone switch below.
                            if (isTablet) {
                                // if device density range under MDPI, then accept STANDARD AdSize.
                                switch (AdsManager.getDensityRange(mActivity)) {
                                    case LDPI:
                                    case MDPI:
                                        switch (adSizeSpecific.getAvailableZone(AdSize.Preference.STANDARD)) {
                                            case STANDARD:
                                                return AdsManager.INTERSTITIAL_TABLET_DP_SIZE_HEIGHT;
                                            case HD:
                                                return AdsManager.INTERSTITIAL_TABLET_HD_SIZE_HEIGHT;
                                        }
                                    default:
                                        // otherwise, accept HD AdSize resolution.
                                        switch (adSizeSpecific.getAvailableZone(AdSize.Preference.HD)) {
                                            case STANDARD:
                                                return AdsManager.INTERSTITIAL_TABLET_DP_SIZE_HEIGHT;
                                            case HD:
                                                return AdsManager.INTERSTITIAL_TABLET_HD_SIZE_HEIGHT;
                                        }
                                }
                            }

                            // if device density range under MDPI, then accept STANDARD AdSize.
                            switch (AdsManager.getDensityRange(mActivity)) {
                                // Same shape for phones: LDPI and MDPI fall through to the
                                // HD-preference lookup when the first one matches no case.
                                case LDPI:
                                case MDPI:
                                    switch (adSizeSpecific.getAvailableZone(AdSize.Preference.STANDARD)) {
                                        case STANDARD:
                                            return AdsManager.INTERSTITIAL_PHONE_DP_SIZE_HEIGHT;
                                        case HD:
                                            return AdsManager.INTERSTITIAL_PHONE_HD_SIZE_HEIGHT;
                                    }
                                default:
                                    // otherwise, accept HD AdSize resolution.
                                    switch (adSizeSpecific.getAvailableZone(AdSize.Preference.HD)) {
                                        case STANDARD:
                                            return AdsManager.INTERSTITIAL_PHONE_DP_SIZE_HEIGHT;
                                        case HD:
                                            return AdsManager.INTERSTITIAL_PHONE_HD_SIZE_HEIGHT;
                                    }
                                    break;
                            }
                            break;
                    }
                } else {
                    Timber.tag(LOG_TAG).e("zoneInPosition(" + position.toString() + ").adSizes:(empty)");
                }
            } else {
                Timber.tag(LOG_TAG).e("zoneInPosition(" + position.toString() + ").adSizes:(null)");
            }
        } else {
            Timber.tag(LOG_TAG).e("zoneInPosition(" + position.toString() + "):(null)");
        }
        // Also reached when the lookups match no case, so callers get 0 both for missing data and
        // for unmatched resolutions.
        return 0;
    }

    /**
     * Follows the same lookups as getZoneHeight but returns width constants, for example 320 for a
     * standard phone interstitial next to a height of 480.
     */
    public synchronized int getZoneWidth(PageKey pageKey, Position position) {
        AdPage adPage = mAdConfiguration.getAdPage(pageKey);
        if (adPage == null) return 0;

        // Fragment page Ad
        AdZone zoneInPosition = adPage.getZoneInPosition(position);
        if (zoneInPosition != null) {
            List<AdSize> adSizes = zoneInPosition.getAdSizes();
            if (adSizes != null) {
                if (!adSizes.isEmpty()) {
                    switch (position) {
                        case TOP:
                        case BOTTOM:
                        case CONTENT:
                            AdSize adSize = adSizes.get(0);
                            // if device density range under MDPI, then accept STANDARD AdSize.
                            switch (AdsManager.getDensityRange(mActivity)) {
                                case LDPI:
                                case MDPI:
                                    switch (adSize.getAvailableZone(AdSize.Preference.STANDARD)) {
                                        case STANDARD:
                                            return BANNER_DP_SIZE_WIDTH;
                                        case HD:
                                            return BANNER_HD_SIZE_WIDTH;
                                    }
                                // Unlike getZoneHeight, the LDPI and MDPI branch has no break, so
                                // a STANDARD-preference result matching no case goes on to the
                                // HD-preference lookup.
                                default:
                                    // otherwise, accept HD AdSize resolution.
                                    switch (adSize.getAvailableZone(AdSize.Preference.HD)) {
                                        case STANDARD:
                                            return BANNER_DP_SIZE_WIDTH;
                                        case HD:
                                            return BANNER_HD_SIZE_WIDTH;
                                    }
                                    break;
                            }
                            break;
                        // Interstitial widths use the same target choice as the heights: the
                        // tablet size first on tablets, the phone size otherwise.
                        case INTERSTITIAL:
                            // if device is tablet, then check if have tablet adsize target to display ads
                            // otherwise, still display AdSize target phone.
                            boolean isTablet = mActivity.getResources().getBoolean(R.bool.isTablet);
                            AdSize adSizeSpecific = null;
                            if (isTablet) adSizeSpecific = zoneInPosition.getSizeOnTarget(Target.TABLET);
                            if (adSizeSpecific == null) adSizeSpecific = zoneInPosition.getSizeOnTarget(Target.PHONE);

                            // Tablets get the tablet widths, 768 or 1536, even when only a phone
                            // size was found.
                            if (isTablet) {
                                // if device density range under MDPI, then accept STANDARD AdSize.
                                switch (AdsManager.getDensityRange(mActivity)) {
                                    case LDPI:
                                    case MDPI:
                                        switch (adSizeSpecific.getAvailableZone(AdSize.Preference.STANDARD)) {
                                            case STANDARD:
                                                return AdsManager.INTERSTITIAL_TABLET_DP_SIZE_WIDTH;
                                            case HD:
                                                return AdsManager.INTERSTITIAL_TABLET_HD_SIZE_WIDTH;
                                        }
                                    default:
                                        // otherwise, accept HD AdSize resolution.
                                        switch (adSizeSpecific.getAvailableZone(AdSize.Preference.HD)) {
                                            case STANDARD:
                                                return AdsManager.INTERSTITIAL_TABLET_DP_SIZE_WIDTH;
                                            case HD:
                                                return AdsManager.INTERSTITIAL_TABLET_HD_SIZE_WIDTH;
                                        }
                                }
                            }

                            // if device density range under MDPI, then accept STANDARD AdSize.
                            switch (AdsManager.getDensityRange(mActivity)) {
                                case LDPI:
                                case MDPI:
                                    switch (adSizeSpecific.getAvailableZone(AdSize.Preference.STANDARD)) {
                                        case STANDARD:
                                            return AdsManager.INTERSTITIAL_PHONE_DP_SIZE_WIDTH;
                                        case HD:
                                            return AdsManager.INTERSTITIAL_PHONE_HD_SIZE_WIDTH;
                                    }
                                default:
                                    // otherwise, accept HD AdSize resolution.
                                    switch (adSizeSpecific.getAvailableZone(AdSize.Preference.HD)) {
                                        case STANDARD:
                                            return AdsManager.INTERSTITIAL_PHONE_DP_SIZE_WIDTH;
                                        case HD:
                                            return AdsManager.INTERSTITIAL_PHONE_HD_SIZE_WIDTH;
                                    }
                                    break;
                            }
                            break;
                    }
                } else {
                    Timber.tag(LOG_TAG).e("zoneInPosition(" + position.toString() + ").adSizes:(empty)");
                }
            } else {
                Timber.tag(LOG_TAG).e("zoneInPosition(" + position.toString() + ").adSizes:(null)");
            }
        } else {
            Timber.tag(LOG_TAG).e("zoneInPosition(" + position.toString() + "):(null)");
        }
        return 0;
    }

    /**
     * Zone id for banners: the top id when positive, else the bottom id when positive, else -1,
     * which showBannerAd treats as no banner.
     */
    public synchronized int getBannerZone(PageKey pageKey) {
        AdPage adPage = mAdConfiguration.getAdPage(pageKey);
        if (adPage != null) {
            int topZoneId = adPage.getZoneId(mActivity, Position.TOP);
            int bottomZoneId = adPage.getZoneId(mActivity, Position.BOTTOM);
            if (topZoneId > 0) {
                return topZoneId;
            } else if (bottomZoneId > 0) {
                return bottomZoneId;
            }
        }
        return -1;
    }

    /**
     * Returns the page's CONTENT zone id unchanged; -1 means the page is missing, and
     * showContentAd skips any value of 0 or less.
     */
    public synchronized int getContentZone(PageKey pageKey) {
        AdPage adPage = mAdConfiguration.getAdPage(pageKey);
        if (adPage != null) {
            return adPage.getZoneId(mActivity, Position.CONTENT);
        }
        return -1;
    }

    /**
     * Same for INTERSTITIAL; PopupTask needs this id to be positive and also needs getAdZone to
     * find the zone.
     */
    public synchronized int getInterstitialZone(PageKey pageKey) {
        AdPage adPage = mAdConfiguration.getAdPage(pageKey);
        if (adPage != null) {
            return adPage.getZoneId(mActivity, Position.INTERSTITIAL);
        }
        return -1;
    }

    /**
     * Needs a loaded configuration; showBannerAd and showContentAd call it only after their null
     * checks.
     */
    public synchronized int getAccountId() {
        return mAdConfiguration.getAccountId();
    }

    /**
     * Converts dp to pixels with the display density: 320 dp at density 1.5 gives 480 px.
     */
    public static synchronized float dpToPixels(Context context, float dps) {
        Resources r = context.getResources();

        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dps,
                r.getDisplayMetrics()
        );
    }

    /**
     * Classifies the screen by the pixel width of 320 dp: 240 px or less is LDPI, up to 320 MDPI,
     * up to 480 HDPI, and anything above 480 is XHDPI. Density 3.0 gives 960 px and so lands in
     * XHDPI, the same band as density 2.0.
     */
    public static synchronized DensityRange getDensityRange(Context context) {
        final float PX_SIZE = dpToPixels(context, 320);
        if (PX_SIZE <= 240) {
            return DensityRange.LDPI;
        } else if (PX_SIZE > 240 && PX_SIZE <= 320) {
            return DensityRange.MDPI;
        } else if (PX_SIZE > 320 && PX_SIZE <= 480) {
            return DensityRange.HDPI;
        } else if (PX_SIZE > 480 && PX_SIZE <= 640) {
            return DensityRange.XHDPI;
        } else if (PX_SIZE > 640) {
            return DensityRange.XHDPI;
        }
        return DensityRange.XHDPI;
    }

    /**
     * Runs the constructor, so the density and tablet detection happens as soon as the manager is
     * created.
     */
    public static AdsManager newInstance(Activity activity) {
        return new AdsManager(activity);
    }

    /**
     * Checks only that the file exists in the app's files directory, not that it can be
     * deserialized.
     */
    public synchronized boolean hasConfigurationFile(Context context) {
        File f = context.getFileStreamPath(AD_CONFIGURATION_FILE);
        return f != null && f.exists();
    }

    /**
     * Same existence check for the popup counter file; PopupTask creates a fresh PopupFrequency
     * when it is missing.
     */
    public synchronized boolean hasPopupCountFile(Context context) {
        File f = context.getFileStreamPath(POPUP_COUNT_FILE);
        return f != null && f.exists();
    }

    //存ads設定的檔案
    public synchronized void saveConfigurationFile() {
        // Writes the in-memory configuration with Java object serialization into the private file,
        // replacing its earlier content; errors are logged and not rethrown.
        FileOutputStream fileOut = null;
        ObjectOutputStream objectOut = null;

        try {
            fileOut = mActivity.openFileOutput(AD_CONFIGURATION_FILE, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(mAdConfiguration); // 把mAdConfiguration寫進file

        } catch (FileNotFoundException fex) {
            fex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(fex));
        } catch (IOException ex) {
            ex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));
        } finally {
            // Each stream is closed in its own try block, so a failure closing one does not skip
            // the other.
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException iox) {
                    iox.printStackTrace();
                    Timber.tag(LOG_TAG).e(Log.getStackTraceString(iox));
                }
            }

            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException iox) {
                    iox.printStackTrace();
                    Timber.tag(LOG_TAG).e(Log.getStackTraceString(iox));
                }
            }
        }
    }

    /**
     * Replaces mAdConfiguration with the object read from the file; on a missing file, an I/O
     * error or an unknown class the field keeps its previous value.
     */
    public synchronized void loadConfigurationFile() {
        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;

        try {
            fileIn = mActivity.openFileInput(AD_CONFIGURATION_FILE); // 讀取file
            objectIn = new ObjectInputStream(fileIn);
            mAdConfiguration = (AdConfiguration) objectIn.readObject();
        } catch (FileNotFoundException fex) {
            fex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(fex));
        } catch (IOException ex) {
            ex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));
        } catch (ClassNotFoundException cnfex) {
            cnfex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(cnfex));
        } finally {
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (IOException iox) {
                    iox.printStackTrace();
                    Timber.tag(LOG_TAG).e(Log.getStackTraceString(iox));
                }
            }

            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException iox) {
                    iox.printStackTrace();
                    Timber.tag(LOG_TAG).e(Log.getStackTraceString(iox));
                }
            }
        }
    }

    /**
     * Private because only PopupTask saves the counter, right after updating it.
     */
    private synchronized void savePopupFrequency() {
        FileOutputStream fileOut = null;
        ObjectOutputStream objectOut = null;
        try {
            fileOut = mActivity.openFileOutput(POPUP_COUNT_FILE, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(mPopupFrequency);
        } catch (FileNotFoundException fex) {
            fex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(fex));
        } catch (IOException ex) {
            ex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));
        } finally {
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException iox) {
                    iox.printStackTrace();
                    Timber.tag(LOG_TAG).e(Log.getStackTraceString(iox));
                }
            }

            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException iox) {
                    iox.printStackTrace();
                    Timber.tag(LOG_TAG).e(Log.getStackTraceString(iox));
                }
            }
        }
    }

    /**
     * Same pattern as loadConfigurationFile for mPopupFrequency; after a failure the field keeps
     * its old value, which may be null, and PopupTask then builds a new PopupFrequency.
     */
    public synchronized void loadPopupCountFile() {
        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;

        try {
            fileIn = mActivity.openFileInput(POPUP_COUNT_FILE);
            objectIn = new ObjectInputStream(fileIn);
            mPopupFrequency = (PopupFrequency) objectIn.readObject();
        } catch (FileNotFoundException fex) {
            fex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(fex));
        } catch (IOException ex) {
            ex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));
        } catch (ClassNotFoundException cnfex) {
            cnfex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(cnfex));
        } finally {
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (IOException iox) {
                    iox.printStackTrace();
                    Timber.tag(LOG_TAG).e(Log.getStackTraceString(iox));
                }
            }

            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException iox) {
                    iox.printStackTrace();
                    Timber.tag(LOG_TAG).e(Log.getStackTraceString(iox));
                }
            }
        }
    }


    /**
     * Can be null before loadPopupCountFile or setPopupFrequency has run.
     */
    public PopupFrequency getPopupFrequency() {
        return mPopupFrequency;
    }

    public void setPopupFrequency(PopupFrequency popupFrequency) {
        this.mPopupFrequency = popupFrequency;
    }

    /**
     * Told once an interstitial's show transaction is committed; not told when it is skipped or
     * closed.
     */
    public interface PopupShownListener {
        void onShow();
    }

    /**
     * Gets the placements of one batched response and the startIndex given to showContentAd.
     */
    public interface AdShownListener {
        void adsCanBeShown(List<Placement> placements, int startIndex);
    }

    /**
     * Decides off the main thread whether this visit shows a popup, updating and saving the visit
     * counter for mCounterKey as it goes, and passes the answer to the listener on the main
     * thread.
     */
    private static class PopupTask extends AsyncTask<Void, Void, Boolean> {

        private PageKey mPageKey;
        private BaseActivity mBaseActivity;
        /**
         * Key into both maps of PopupFrequency, so each counter id keeps its own visit count and
         * shown record.
         */
        private String mCounterKey;
        private PopupTaskListener mPopupTaskListener;

        /**
         * The values are only stored here; the work starts when execute leads to doInBackground.
         */
        public PopupTask(BaseActivity baseActivity, PageKey pageKey, String counterId, PopupTaskListener listener) {
            this.mBaseActivity = baseActivity;
            this.mPageKey = pageKey;
            this.mCounterKey = counterId;
            this.mPopupTaskListener = listener;
        }

        /**
         * Receives the decision in onPostExecute on the main thread.
         */
        interface PopupTaskListener {
            void shouldShow(boolean shouldShow);
        }

        /**
         * Returns false without touching the counter when the configuration file or data is
         * missing, or when the page has no positive interstitial zone id or no INTERSTITIAL zone.
         * Otherwise the counter for this key is loaded, judged, advanced and saved in that order.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean shouldShow = false;
            AdsManager adsManager = mBaseActivity.getAdsManager();

            // hasConfigurationFile and getAdConfiguration are synchronized on the manager, so
            // these reads wait for a concurrent setAdConfiguration to finish.
            if (!adsManager.hasConfigurationFile(mBaseActivity)) {
                Timber.tag(LOG_TAG).e("showAd : unable to show ads. ads configuration file is not found");
            } else if (adsManager.getAdConfiguration() == null) {
                Timber.tag(LOG_TAG).e("showAd : unable to show ads. ads configuration file is null");
            } else {
                // get ad zone no. for interstitial
                int interstitialZoneId = adsManager.getInterstitialZone(mPageKey);
                // Both checks are needed: the id comes from getZoneId, while the frequency array
                // comes from the AdZone object.
                AdZone adZone = AdsManager.getAdZone(mBaseActivity, mPageKey, Position.INTERSTITIAL);

                if (interstitialZoneId > 0 && adZone != null) {
                    PopupFrequency popupFrequency;

                    Timber.tag(LOG_TAG).e("Checking frequency record file.");
                    // When the file exists it is read again on every visit, replacing the
                    // in-memory PopupFrequency before it is updated.
                    if (adsManager.hasPopupCountFile(mBaseActivity)) {
                        Timber.tag(LOG_TAG).e("Loading popup frequency record.");
                        adsManager.loadPopupCountFile();
                    } else {
                        Timber.tag(LOG_TAG).e("Not able to find frequency record file. Creating new frequency record instance.");
                        adsManager.setPopupFrequency(new PopupFrequency());
                    }

                    popupFrequency = adsManager.getPopupFrequency();
                    // Covers a load that left the field null; the new object is stored back later
                    // through setPopupFrequency.
                    if (popupFrequency == null) {
                        // something went wrong. create new PopupFrequency.
                        popupFrequency = new PopupFrequency();
                        Timber.tag(LOG_TAG).e("Has something wrong with PopupFrequency. Creating new PopupFrequency.");
                    }

                    // These maps are changed in place and set back on the PopupFrequency, so the
                    // same objects are what gets saved.
                    HashMap<String, Integer> currentVisitCount = popupFrequency.getPopupCount();
                    HashMap<String, HashMap<Integer, Boolean>> hasShownDetails = popupFrequency.getHasShownRecord();

                    Integer savedVisitCount = currentVisitCount.get(mCounterKey);
                    HashMap<Integer, Boolean> hasShownRecord = hasShownDetails.get(mCounterKey);

                    // check key if exist
                    int currentCount = savedVisitCount != null ? savedVisitCount : 0;
                    // A key seen for the first time starts at count 0 with an empty record, so its
                    // first visit shows a popup in both the default and the frequency path.
                    hasShownRecord = hasShownRecord != null ? hasShownRecord: new HashMap<Integer, Boolean>();

                    Timber.tag(LOG_TAG).e(String.format(Locale.US, "Current visit count (%s)(%d)", mCounterKey, currentCount));

                    // Unlike the listing rule, the popup rule judges the count as it was before
                    // this visit, starting at 0, not the count plus one.
                    int[] popUpAdsFrequencyArray = adZone.getFrequency();
                    // Without a frequency array POPUP_FREQUENCY_DEFAULT applies, so counts 0, 12,
                    // 24 and so on show.
                    if (popUpAdsFrequencyArray == null) {
                        shouldShow = (currentCount % POPUP_FREQUENCY_DEFAULT) == 0;
                    } else {
                        Timber.tag(LOG_TAG).e("Frequency : %s",Arrays.toString(popUpAdsFrequencyArray));
                        Timber.tag(LOG_TAG).e("HasShownRecord : %s",hasShownRecord.toString());

                        if (popUpAdsFrequencyArray.length == 0) {
                            shouldShow = (currentCount % POPUP_FREQUENCY_DEFAULT) == 0;
                        } else {
                            // The rule of hasToShowAdInListingIndex applied to the visit count:
                            // with {3, 5} and count 5 the multiples {3, 5} are checked, so a popup
                            // shown at count 3 blocks this visit; otherwise 5 is mandatory and
                            // gets recorded.
                            final int RANDOM_FRQ_INDEX = getRandomNumberInRange(0, popUpAdsFrequencyArray.length - 1);

                            // check if appear in other multiple
                            if (hasShownInPreviousMultiple(hasShownRecord, getCurrentMultiples(popUpAdsFrequencyArray, currentCount))) {
                                // appeared in other multiple which is not allowed
                                shouldShow = false;
                            } else if (currentCount % popUpAdsFrequencyArray[popUpAdsFrequencyArray.length - 1] == 0) {
                                // check if equal to the last index of an array which is the highest value
                                // that triggers the loop to show only highest value
                                // if does not exist in other multiple then must always show (mandatory)

                                hasShownRecord.put(currentCount, true);
                                shouldShow = true;
                            } else if (currentCount % popUpAdsFrequencyArray[RANDOM_FRQ_INDEX] == 0) {
                                // if no result and has no mandatory, by then must show ads base on random
                                // index array value

                                hasShownRecord.put(currentCount, true);
                                shouldShow = true;
                            }
                        }
                    }

                    // The counter advances after the decision: 0 becomes 1, and so on up to 100,
                    // which wraps to 0.
                    int newCount;
                    // reset counter
                    if (currentCount == POPUP_FREQUENCY_RESET_THRESHOLD) {
                        newCount = 0;
                        // The record is cleared with the wrap, so an entry made at count 100 is
                        // dropped and count 0 starts a clean cycle that shows again.
                        hasShownRecord = new HashMap<>();
                    } else {
                        newCount = currentCount + 1;
                    }

                    // The new count and record are written back under the same key before saving.
                    currentVisitCount.put(mCounterKey, newCount);
                    hasShownDetails.put(mCounterKey, hasShownRecord);
                    popupFrequency.setPopupCount(currentVisitCount);
                    popupFrequency.setHasShownRecord(hasShownDetails);

                    Timber.tag(LOG_TAG).e(popupFrequency.toString());
                    Timber.tag(LOG_TAG).e("Saving popup frequency record.");
                    adsManager.setPopupFrequency(popupFrequency);

                    // Saving also runs on the background thread, after setPopupFrequency, so the
                    // file holds the counter already advanced for this visit.
                    adsManager.savePopupFrequency();

                    Timber.tag(LOG_TAG).e("Should show popup : %s",String.valueOf(shouldShow));
                }
            }

            // False on every skipped or failed path, which leaves hasCurrentActivePopup untouched.
            return shouldShow;
        }

        @Override
        protected void onPostExecute(Boolean shouldShow) {
            super.onPostExecute(shouldShow);

            // With a null listener the decision is made and saved, but nothing is shown.
            if (mPopupTaskListener != null) mPopupTaskListener.shouldShow(shouldShow);
        }
    }
}
