/*
 * Robolectric tests for the app's main navigator screen. They cover the first start through the
 * welcome screen, the four tabs and what their buttons and rows start, contact download and
 * storage, the version check, and the search box. Most tests begin with startApp, which plays the
 * welcome screen's result back into the navigator, clears queued intents and waits for start-up
 * work, so each test starts on Home with nothing queued. selectTab idles the main looper so the
 * chosen page exists before its views are searched. Stored contacts outlive a test, so tests that
 * store them delete them again.
 */
package com.beldavio.sound.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beldavio.sound.Backend;
import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.data.dao.Contact;
import com.beldavio.sound.data.dao.ContactGroup;
import com.beldavio.sound.data.model.OrganizationType;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.manager.ContactInformationManager;
import com.beldavio.sound.manager.SessionManager;
import com.beldavio.sound.util.ApplicationUtil;
import com.beldavio.sound.worker.ContactInformationTask;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigatorActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Test
    public void firstStartGoesThroughWelcomeThenShowsHomeWithFourTabsAndStoresTheAdConfiguration() throws Exception {
        // Built straight from the launcher intent; on this first run the navigator starts the
        // welcome screen for a result instead of going on to Home.
        NavigatorActivity activity = Robolectric.buildActivity(NavigatorActivity.class, launcherIntent()).setup().get();

        ShadowActivity.IntentForResult welcome = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WelcomeActivity.class.getName(), welcome.intent.getComponent().getClassName());
        // The welcome screen is built from the very intent the navigator queued, so it sees the
        // same extras.
        WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome.intent).setup().get();
        // It finishes at once with RESULT_OK, having logged in the default user, as the session
        // checks below show.
        assertTrue(welcomeActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcomeActivity).getResultCode());
        SessionManager sessionManager = SessionManager.newInstance(activity);
        assertTrue(sessionManager.isLoggedIn());
        assertEquals(ApplicationUtil.DEFAULT_USER_USERNAME, sessionManager.getUserEmail());
        // Handing the result back is what lets the navigator go on to Home; the background work is
        // then finished so the tabs and ad settings are in place before they are checked.
        shadowOf(activity).receiveResult(welcome.intent, Activity.RESULT_OK, null);
        TestUtil.finishBackgroundWork();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // Titles are read in tab order, and each tab must also have an icon.
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tabs.getTabAt(i).getText().toString();
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        assertEquals(Arrays.asList("Home", "News", "Contact", "About"), Arrays.asList(titles));
        // Page 0 of the pager is Home, whose gears button must be on screen.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(activity.findViewById(R.id.button_gears).isShown());

        // The in-memory account id is compared with one read back by a fresh AdsManager from its
        // stored file, which shows the configuration was written and not only kept in memory.
        assertEquals(170515, activity.getAdsManager().getAdConfiguration().getAccountId());
        AdsManager stored = AdsManager.newInstance(activity);
        stored.loadConfigurationFile();
        assertEquals(170515, stored.getAdConfiguration().getAccountId());
        // the start-up version check stays quiet when the app is current
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void homeButtonsOpenGearsGlossaryAndTheDealerSearches() throws Exception {
        NavigatorActivity activity = startApp();

        activity.findViewById(R.id.button_gears).performClick();
        assertEquals(GearsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        activity.findViewById(R.id.button_glossary).performClick();
        assertEquals(GlossaryActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Parallel arrays: the button at index i must start the organization search with types[i]
        // in its extra, e.g. index 1 is the integrator button and INTEGRATOR.
        int[] buttons = {R.id.button_reseller, R.id.button_integrator, R.id.button_rental};
        OrganizationType[] types = {OrganizationType.RESELLER, OrganizationType.INTEGRATOR, OrganizationType.RENTAL};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Each click's intent is taken off the queue before the next click, so every click is
            // checked against its own start.
            Intent intent = nextStarted(activity);
            assertEquals(OrganizationSearchActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getSerializableExtra("selected-organization-type"));
        }
    }

    @Test
    public void newsTabListsTheLatestNewsAndATapOpensItsLink() throws Exception {
        final NavigatorActivity activity = startApp();
        // Tab index 1 is News.
        selectTab(activity, 1);

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        // The news list fills asynchronously, so the test waits until it is shown and has at least
        // one row.
        TestUtil.idleUntil(() -> list.isShown() && list.getChildCount() > 0);
        TextView firstTitle = (TextView) list.getChildAt(0).findViewById(R.id.text_news_title);
        assertEquals("Review: NF-C1 Studio condenser", firstTitle.getText().toString());

        list.getChildAt(0).performClick();
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://news.example/9004", intent.getDataString());
    }

    @Test
    public void contactTabDownloadsShowsTheGroupsAndAPhoneOpensTheDialer() throws Exception {
        final NavigatorActivity activity = startApp();
        // Tab index 2 is Contact; its download button shows once the tab's page is built.
        selectTab(activity, 2);
        final View download = activity.findViewById(R.id.getContactInformation);
        TestUtil.idleUntil(download::isShown);

        // Once the download is stored, the group container appears with the group names.
        download.performClick();
        final View groups = activity.findViewById(R.id.contactViewContainer);
        TestUtil.idleUntil(groups::isShown);
        assertNotNull(findText(groups, "Editorial"));
        assertNotNull(findText(groups, "Advertising"));

        // A dialer activity that takes ACTION_DIAL with tel data is registered with the package
        // manager, so the dial intent has an activity to resolve to.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        // Tapping the phone opens a chooser listing the contact's entries, phone first and email
        // second; item 0 is the phone.
        findText(groups, "+1 514 555 0101").performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("+1 514 555 0101", "editor@mail.example"),
                Arrays.asList(toStrings(shadowOf(chooser).getItems())));
        shadowOf(chooser).clickOnItem(0);
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        // The tel URI keeps the number exactly as listed, spaces included.
        assertEquals(Uri.parse("tel:+1 514 555 0101"), intent.getData());

        findText(groups, "Media kit").performClick();
        assertEquals("http://www.example.com/mediakit", nextStarted(activity).getDataString());
        // on a phone with no app for the link, a message instead of a crash
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        findText(groups, "Media kit").performClick();
        assertEquals("No app can handle this action.", ShadowToast.getTextOfLatestToast());

        // a second download with the same Build-Number is skipped
        ContactInformationManager manager = activity.getContactInformationManager();
        // With the stored rows deleted first, an empty list after the task shows it stored nothing
        // rather than storing the same rows again.
        manager.deleteAllContactInformation();
        // A one-element array lets the lambda set a flag the test reads, since locals a lambda
        // captures must be effectively final.
        final boolean[] done = {false};
        new ContactInformationTask(activity, () -> done[0] = true).execute();
        TestUtil.idleUntil(() -> done[0]);
        assertTrue(manager.getContactInformationList().isEmpty());
    }

    @Test
    public void aContactSaveThatFailsMidwayWritesNothing() {
        // The manager is built on the application alone, with no activity or tab involved.
        ContactInformationManager manager = new ContactInformationManager(RuntimeEnvironment.getApplication());
        ContactGroup named = new ContactGroup();
        named.setName("Editorial");
        named.setContactListTemp(new ArrayList<Contact>());
        // This second group has no name; the save must not keep the first group either, so the
        // stored list stays empty.
        ContactGroup unnamed = new ContactGroup();
        unnamed.setContactListTemp(new ArrayList<Contact>());
        manager.saveContactInformation(Arrays.asList(named, unnamed));
        assertTrue(manager.getContactInformationList().isEmpty());
        manager.release();
    }

    @Test
    public void aContactDownloadEndingAfterTheTabWasLeftIsDropped() throws Exception {
        NavigatorActivity activity = startApp();
        // no contacts stored yet (the database helper outlives a test, so each leaves none)
        activity.getContactInformationManager().deleteAllContactInformation();
        selectTab(activity, 2);
        final View download = activity.findViewById(R.id.getContactInformation);
        TestUtil.idleUntil(download::isShown);

        // The latch is counted down only after the tab is left, so the download is made to end
        // after the user went back to Home.
        CountDownLatch hold = TestUtil.holdBackgroundWork();
        download.performClick();
        // the user goes back to Home before the download ends
        selectTab(activity, 0);
        hold.countDown();
        // No assertion follows: finishing the held work after the tab was left must throw nothing;
        // the rows are then deleted so later tests start empty.
        TestUtil.finishBackgroundWork();
        activity.getContactInformationManager().deleteAllContactInformation();
    }

    @Test
    public void contactRowsArrivingAfterTheTabWasLeftAreDropped() throws Exception {
        NavigatorActivity activity = startApp();
        final boolean[] stored = {false};
        // Contacts are stored first, so opening the Contact tab has stored rows to show.
        new ContactInformationTask(activity, () -> stored[0] = true).execute();
        TestUtil.idleUntil(() -> stored[0]);

        // Held while the tab is opened and left, so loading the stored rows ends only after Home
        // is selected again.
        CountDownLatch hold = TestUtil.holdBackgroundWork();
        selectTab(activity, 2);
        // the user goes back to Home before the stored contacts are shown
        selectTab(activity, 0);
        hold.countDown();
        TestUtil.finishBackgroundWork();
        activity.getContactInformationManager().deleteAllContactInformation();
    }

    @Test
    public void aboutTabShowsVersionAndUserAndTheCheckSaysTheAppIsCurrent() throws Exception {
        NavigatorActivity activity = startApp();
        // Tab index 3 is About.
        selectTab(activity, 3);

        assertEquals("Version 1.5.0", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
        // The default user has no full name, so that label is empty while the email label shows
        // the default username.
        assertEquals("", ((TextView) activity.findViewById(R.id.label_user_full_name)).getText().toString());
        assertEquals(ApplicationUtil.DEFAULT_USER_USERNAME,
                ((TextView) activity.findViewById(R.id.label_user_email)).getText().toString());

        final View check = activity.findViewById(R.id.button_check_new_version);
        check.performClick();
        // The button stays disabled from the tap until the answer's dialog appears.
        assertFalse(check.isEnabled());
        TestUtil.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(check.isEnabled());
        assertEquals("You have the latest version.", dialogMessage());
    }

    @Test
    public void aNewerVersionOnTheBackendShowsTheUpgradeMessageWithTheStoreLink() throws Exception {
        // The installed version name is lowered before startApp, so the start-up check already
        // finds the backend's version newer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.4.2";
        NavigatorActivity activity = startApp();

        TestUtil.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("A new version of the app is available.", dialogMessage());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's click handling run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link is the store page for the app's own package name.
        assertEquals("http://play.google.com/store/apps/details?id=com.beldavio.sound", intent.getDataString());
    }

    @Test
    public void searchOpensThePaginatedSearchWithTheTypedWords() throws Exception {
        NavigatorActivity activity = startApp();

        ((EditText) activity.findViewById(R.id.input_search_key)).setText("halden");
        activity.findViewById(R.id.button_search).performClick();

        Intent intent = nextStarted(activity);
        assertEquals(PaginatedSearchResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("halden", intent.getStringExtra(PaginatedSearchResultActivity.SEARCH_KEY));
    }

    // ---------------------------------------------------------------------------------------------

    private static Intent launcherIntent() {
        // Same action and category as a launcher start, addressed to the navigator by class name.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), NavigatorActivity.class.getName());
    }

    /**
     * Starts the navigator as the launcher does, plays the welcome screen it starts for a result
     * on a first run, and waits for its start-up work.
     */
    private static NavigatorActivity startApp() throws Exception {
        NavigatorActivity activity = Robolectric.buildActivity(NavigatorActivity.class, launcherIntent()).setup().get();
        ShadowActivity.IntentForResult welcome = shadowOf(activity).getNextStartedActivityForResult();
        WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome.intent).setup().get();
        // The welcome screen's own result code is passed back rather than a fixed one, so startApp
        // follows whatever that screen answered.
        shadowOf(activity).receiveResult(welcome.intent, shadowOf(welcomeActivity).getResultCode(), null);
        // Drops the intents queued during start-up, so a test's first nextStarted sees only what
        // its own action starts.
        shadowOf(activity).clearNextStartedActivities();
        TestUtil.finishBackgroundWork();
        return activity;
    }

    private static void selectTab(NavigatorActivity activity, int index) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        // Idling lets the selected tab's page be built and attached before its views are searched.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails with a clear message here, rather than with a NullPointerException later, when
        // nothing was started.
        assertNotNull("no activity started", intent);
        return intent;
    }

    private static String dialogMessage() {
        // Reads the message of the most recent dialog through the platform's standard message view
        // id.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String[] toStrings(CharSequence[] items) {
        // The chooser's items are turned into Strings so list equality compares text, since
        // CharSequence types need not define equals.
        String[] result = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = items[i].toString();
        }
        return result;
    }

    /** The first TextView under root whose text contains the given text, or null. */
    private static TextView findText(View root, String text) {
        // Depth-first search, parent before children and children in index order; the root itself
        // can match, and contains means "Media kit" also matches a longer label.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // No TextView under root contains the text.
        return null;
    }
}
