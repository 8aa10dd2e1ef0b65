/*
 * Sets up the four tabs and the product search box, which opens PaginatedSearchResultActivity with
 * the typed text. In onCreate it opens WelcomeActivity for a user who is not logged in, fetches
 * the ad configuration into the ads manager and its file, and runs a version check that shows a
 * dialog only when a newer version exists. checkForNewVersion is public; with userAsked true it
 * also confirms an up-to-date app. isNewerVersion compares the backend's version with the
 * installed versionName.
 */
package com.beldavio.sound.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.beldavio.sound.R;
import com.beldavio.sound.adapter.ViewPagerAdapter;
import com.beldavio.sound.analytic.ApplicationAnalytic;
import com.beldavio.sound.data.model.VersionCheckInformation;
import com.beldavio.sound.fragment.AboutFragment;
import com.beldavio.sound.fragment.ContactFragment;
import com.beldavio.sound.fragment.HomeFragment;
import com.beldavio.sound.fragment.NewsFragment;
import com.beldavio.sound.manager.ContactInformationManager;
import com.beldavio.sound.manager.SessionManager;
import com.beldavio.sound.util.ApplicationUtil;
import com.beldavio.sound.view.TabIndicator;
import com.beldavio.sound.worker.AdConfigurationTask;
import com.beldavio.sound.worker.VersionCheckerTask;

import java.util.HashMap;

import timber.log.Timber;

/**
 * The launcher: the Home, News, Contact and About tabs under a toolbar with the global product
 * search. At start it sends a first-time user through the welcome screen, fetches the ad
 * configuration and checks quietly for a newer version.
 */
public class NavigatorActivity extends BaseActivity {

    private static final String LOG_TAG = NavigatorActivity.class.getSimpleName();
    private static final int REQUEST_CODE_WELCOME = 1001;

    private Toolbar mToolbar;
    private TextView mSearchKey;
    private ImageButton mButtonSearch;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private ViewPagerAdapter mViewPagerAdapter;
    private ContactInformationManager mContactInformationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigator);

        // Held for the activity's life: the Contact tab reads the stored contact information with it.
        mContactInformationManager = new ContactInformationManager(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mSearchKey = (TextView) findViewById(R.id.input_search_key);
        mButtonSearch = (ImageButton) findViewById(R.id.button_search);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);

        initViewPager();
        initSearchView();

        // Only the logged-in flag is checked; the welcome screen is started on top of tabs that
        // are already set up.
        if (!SessionManager.newInstance(this).isLoggedIn()) {
            startActivityForResult(new Intent(this, WelcomeActivity.class), REQUEST_CODE_WELCOME);
        }

        loadAdConfiguration();
        // Passing false keeps the check quiet unless a newer version is found, and no listener is
        // told.
        checkForNewVersion(false, null);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, balancing its creation at the start of onCreate.
        mContactInformationManager.release();
        super.onDestroy();
    }

    private void initViewPager() {
        // Tab order follows this array: Home, News, Contact, About.
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), new TabIndicator[]{
                HomeFragment.INDICATOR, NewsFragment.INDICATOR, ContactFragment.INDICATOR, AboutFragment.INDICATOR}, this);
        mViewPager.setAdapter(mViewPagerAdapter);

        // setupWithViewPager makes one tab per page with the page title; the icons are added after.
        mTabLayout.setupWithViewPager(mViewPager);
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            // getPageIcon is read by the same index, so the icons line up with the pages.
            mTabLayout.getTabAt(i).setIcon(mViewPagerAdapter.getPageIcon(i));
        }
    }

    private void initSearchView() {
        mSearchKey.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        mButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });
    }

    private void search() {
        Intent intent = new Intent(this, PaginatedSearchResultActivity.class);
        // The raw text is passed on, including an empty one.
        intent.putExtra(PaginatedSearchResultActivity.SEARCH_KEY, mSearchKey.getText().toString());
        startActivity(intent);
    }

    /**
     * Fetches the ad configuration and keeps it in the ads manager and its file; on failure the one
     * loaded from the file stays.
     */
    private void loadAdConfiguration() {
        new AdConfigurationTask(this, new AdConfigurationTask.AdConfigurationTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(AdConfigurationTask.Return done) {
                // Both a status of 1 and a non-null configuration are needed before the stored
                // file is overwritten.
                if (done.getStatus() == 1 && done.getAdConfiguration() != null) {
                    getAdsManager().setAdConfiguration(done.getAdConfiguration());
                    getAdsManager().saveConfigurationFile();
                } else {
                    Timber.tag(LOG_TAG).e("Ad configuration not loaded: %s", done.getMessage());
                }
            }
        }).execute();
    }

    /**
     * Valid between onCreate and onDestroy; after onDestroy the manager has been released.
     */
    public ContactInformationManager getContactInformationManager() {
        return mContactInformationManager;
    }

    /**
     * Asks the backend for the current version. A newer one brings a dialog with the backend's
     * upgrade message and a link to the store; when the user asked, an up-to-date app is told so too.
     *
     * @param userAsked true when the user asked for the check
     * @param listener  told when the check starts and ends, may be null
     */
    public void checkForNewVersion(final boolean userAsked, final CheckNewVersionListener listener) {
        new VersionCheckerTask(this, new VersionCheckerTask.DoneHandler() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void done(VersionCheckInformation versionCheckInformation) {
                // The listener is told the check ended before the answer is examined, so it hears
                // done even when there is no answer.
                if (listener != null) {
                    listener.done();
                }

                // No answer, or an activity already finishing, ends the check without a dialog.
                if (versionCheckInformation == null || isFinishing()) {
                    Timber.tag(LOG_TAG).e("Version check gave no answer");
                    return;
                }

                // Null when the package info cannot be found, which isNewerVersion treats as not
                // newer.
                String appVersion = getAppVersion();
                Timber.tag(LOG_TAG).d("Current version %s, app version %s", versionCheckInformation.getCurrentVersion(), appVersion);

                if (isNewerVersion(versionCheckInformation.getCurrentVersion(), appVersion)) {
                    showNewVersionDialog(versionCheckInformation.getUpgradeMessage());
                } else if (userAsked) {
                    // Only a check the user asked for reports that the app is current.
                    new AlertDialog.Builder(NavigatorActivity.this)
                            .setTitle(R.string.dialog_title_check_version)
                            .setMessage(R.string.dialog_message_version_current)
                            .setPositiveButton(R.string.button_text_ok, null)
                            .show();
                }
            }
        }).execute();
    }

    private void showNewVersionDialog(String upgradeMessage) {
        // Cancel only closes the dialog; Update opens the store.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_new_version)
                .setMessage(upgradeMessage)
                .setPositiveButton(R.string.button_text_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The store URL is built from this app's package name and logged as a
                        // market link before the viewer opens.
                        final String marketUri = ApplicationUtil.getGooglePlayStoreUrl(NavigatorActivity.this, getPackageName());
                        getApplicationAnalytic().logEvent(ApplicationAnalytic.Event.VIEW_LINK, new HashMap<String, String>() {{
                            put(ApplicationAnalytic.Param.LINK_TYPE, ApplicationAnalytic.LinkType.MARKET_LINK);
                            put(ApplicationAnalytic.Param.URL, marketUri);
                        }});
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
                    }
                })
                .setNegativeButton(R.string.button_text_cancel, null)
                .show();
    }

    private String getAppVersion() {
        try {
            // versionName is the dotted name that isNewerVersion compares, not the integer version
            // code.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.tag(LOG_TAG).e(e);
            return null;
        }
    }

    /**
     * Compares dotted versions number by number, a missing number counting as 0: "1.10" is newer
     * than "1.9.2".
     */
    private static boolean isNewerVersion(String currentVersion, String appVersion) {
        // A null on either side never counts as newer, so a failed lookup shows no dialog.
        if (currentVersion == null || appVersion == null) {
            return false;
        }
        // Each part must be a plain integer, or Integer.parseInt throws NumberFormatException.
        // Spaces around the whole string are trimmed, but not those around dots.
        String[] current = currentVersion.trim().split("\\.");
        String[] app = appVersion.trim().split("\\.");
        // Example: "2.0" against "2". At i = 0 both parts are 2; at i = 1 the 0 meets a padded 0,
        // so the loop ends and equal versions are not newer.
        for (int i = 0; i < Math.max(current.length, app.length); i++) {
            int currentPart = i < current.length ? Integer.parseInt(current[i]) : 0;
            int appPart = i < app.length ? Integer.parseInt(app[i]) : 0;
            if (currentPart != appPart) {
                // The first differing part decides: "1.2" against "1.10" stops at 2 against 10 and
                // returns false.
                return currentPart > appPart;
            }
        }
        return false;
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Told when a version check starts and when it has ended, whatever its answer.
     */
    public interface CheckNewVersionListener {
        /**
         * Called as the check begins.
         */
        void onStart();

        /**
         * Called when the answer arrives, before any dialog.
         */
        void done();
    }
}
