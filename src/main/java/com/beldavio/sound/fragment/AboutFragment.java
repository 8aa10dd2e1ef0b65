/*
 * Shows the about tab: the version label, the signed-in account's name and username, outbound
 * links, a new-version check, and banner and popup ads. onCreateView inflates the layout, fills
 * the labels from the session's account, then wires the click listeners and requests banners.
 * setUserVisibleHint, which onResume calls again, logs the visit and asks AdsManager about a popup
 * only when the tab is both visible and resumed. The link handlers log an analytics event only
 * when the host is a BaseActivity, but start their view intent either way. The version check works
 * only inside a NavigatorActivity and toggles a spinner through that activity's callback.
 */
package com.beldavio.sound.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldavio.sound.R;
import com.beldavio.sound.activity.AccountActivity;
import com.beldavio.sound.activity.BaseActivity;
import com.beldavio.sound.activity.NavigatorActivity;
import com.beldavio.sound.analytic.ApplicationAnalytic;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.model.Account;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.manager.SessionManager;
import com.beldavio.sound.util.ApplicationUtil;
import com.beldavio.sound.view.TabIndicator;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class AboutFragment extends Fragment {

    private static final String LOG_TAG = "AboutFragment";

    /**
     * Identifies this page to AdsManager for both the banner lookup and the popup counter key.
     */
    public static final PageKey PAGE_KEY = PageKey.ABOUT;
    /**
     * Title string and icon drawable resources for this page's tab.
     */
    public static final TabIndicator INDICATOR = new TabIndicator(R.string.tab_about,
            R.drawable.ic_info);

    private TextView mAboutDeveloper;
    private TextView mVersionText;
    private TextView mUserFullname;
    private TextView mUserEmail;

    private ImageView mPoweredByLightshop;

    private View mButtonLoggedInAs;
    private View mButtonCheckForNewVersion;
    private View mButtonRateUs;

    private View mIconCheckNewVersion;
    /**
     * Spinner shown in place of mIconCheckNewVersion while a version check runs.
     */
    private ProgressBar mProgressDialog;

    /**
     * Ad image slots, keyed by Position.TOP and Position.BOTTOM in initBannerAdvertisement.
     */
    private SimpleDraweeView mImageAdsTopBanner;
    private SimpleDraweeView mImageAdsBottomBanner;

    private SessionManager mSessionManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        // Session Manager
        mSessionManager = SessionManager.newInstance(getActivity());
        // Precondition: getUserDetails must return an account, since its name and username are
        // read below with no null check.
        Account userDetails = mSessionManager.getUserDetails();

        // Views ---------------------------------------------------------------------------------
        mProgressDialog = (ProgressBar) rootView.findViewById(R.id.loader_check_new_version);
        mVersionText = (TextView) rootView.findViewById(R.id.textVersion);
        mPoweredByLightshop = (ImageView) rootView.findViewById(R.id.image_lightshop);
        mAboutDeveloper = (TextView) rootView.findViewById(R.id.about_developer);
        mButtonLoggedInAs = rootView.findViewById(R.id.button_logged_in_as);
        mButtonRateUs = rootView.findViewById(R.id.button_rate_us);
        mButtonCheckForNewVersion = rootView.findViewById(R.id.button_check_new_version);
        mIconCheckNewVersion = rootView.findViewById(R.id.button_icon_check_new_version);
        mUserFullname = (TextView) rootView.findViewById(R.id.label_user_full_name);
        mUserEmail = (TextView) rootView.findViewById(R.id.label_user_email);

        mImageAdsTopBanner = (SimpleDraweeView) rootView.findViewById(R.id.ad_space_top_banner);
        mImageAdsBottomBanner = (SimpleDraweeView) rootView.findViewById(R.id.ad_space_bottom_banner);

        // Build Values --------------------------------------------------------------------------
        String strVersionFormat = String.format(getResources().getString(R.string.about_version),
                "1.5.0");
        String fullName = userDetails.getFullName();

        // The version text comes from a literal passed into the about_version format string, so
        // the label changes only when that literal does.
        mVersionText.setText(strVersionFormat);
        mUserFullname.setText(fullName);
        mUserEmail.setText(userDetails.getUsername());

        initListeners();
        initBannerAdvertisement();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hint may have come before the fragment was resumed, and a return from another
        // screen sends none, so the visit is checked here too.
        setUserVisibleHint(getUserVisibleHint());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Requiring both flags means a visit is logged only once the tab is on screen and resumed;
        // a false hint only updates the stored flag.
        if (isVisibleToUser && isResumed()) {

            final Activity activity = getActivity();

            if(activity instanceof BaseActivity) {
                BaseActivity activityInstance = (BaseActivity) activity;

                // Track
                activityInstance.getApplicationAnalytic().logPresentedDisplay(
                        getString(R.string.tab_about)
                );

                // The counter key built from PAGE_KEY and the tab-title keyword go to AdsManager
                // together with the host activity.
                AdsManager.shouldShowPopupAd(
                        activityInstance,
                        PAGE_KEY,
                        PageKey.buildCounterKey(PAGE_KEY),
                        getKeywords()
                );
            }else{
                // Without a BaseActivity there is no analytics or ads host, so the visit is only
                // logged as an error.
                Timber.tag(LOG_TAG).e("[Unable to load ads]: Activity is not instance of BaseActivity");
            }
        }
    }

    // Initialize Listener -------------------------------------------------------------------------
    private void initListeners() {

        // Captured once during setup: the two link listeners below use this reference, while the
        // version and rate handlers call getActivity again at click time.
        final Activity activity = getActivity();

        // Powered-by link ------------------------------------------------------------------------
        mPoweredByLightshop.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Track
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).getApplicationAnalytic().logEvent(
                                    ApplicationAnalytic.Event.VIEW_LINK, new HashMap<String, String>() {
                                        {
                                            // The anonymous HashMap subclass fills in the link
                                            // type and URL from its instance initializer.
                                            put(ApplicationAnalytic.Param.LINK_TYPE, ApplicationAnalytic.LinkType.OTHER_LINK);
                                            put(ApplicationAnalytic.Param.URL, getString(R.string.url_beldavio));
                                        }
                                    }
                            );
                        }

                        // This intent sits outside the BaseActivity check, so the link opens
                        // whether or not analytics was logged.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.url_beldavio)));
                        startActivity(intent);
                    }
                }
        );

        // Developer link -------------------------------------------------------------------------
        mAboutDeveloper.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Track
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).getApplicationAnalytic().logEvent(
                                    ApplicationAnalytic.Event.VIEW_LINK, new HashMap<String, String>() {
                                        {
                                            put(ApplicationAnalytic.Param.LINK_TYPE, ApplicationAnalytic.LinkType.OTHER_LINK);
                                            put(ApplicationAnalytic.Param.URL, getString(R.string.url_beldavio_software));
                                        }
                                    }
                            );
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.url_beldavio_software)));
                        startActivity(intent);
                    }
                }
        );

        // Link Account --------------------------------------------------------------------------
        mButtonLoggedInAs.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the account screen with no extras; nothing is logged for this tap.
                        Intent intent = new Intent(getActivity(), AccountActivity.class);
                        startActivity(intent);
                    }
                }
        );

        mButtonCheckForNewVersion.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Activity activity = getActivity();
                        // Outside a NavigatorActivity the tap does nothing, because
                        // checkForNewVersion is only reached through that activity.
                        if (activity instanceof NavigatorActivity) {
                            NavigatorActivity navigatorActivity = (NavigatorActivity) activity;
                            navigatorActivity.checkForNewVersion(true, new NavigatorActivity.CheckNewVersionListener() {
                                @Override
                                public void onStart() {
                                    mProgressDialog.setVisibility(View.VISIBLE);
                                    mIconCheckNewVersion.setVisibility(View.GONE);
                                    // The button stays disabled until done() re-enables it, so a
                                    // second check cannot start while one is running.
                                    mButtonCheckForNewVersion.setEnabled(false);
                                }

                                @Override
                                public void done() {
                                    // Undoes exactly what onStart changed, so the spinner, icon
                                    // and button end up in their starting state.
                                    mProgressDialog.setVisibility(View.GONE);
                                    mIconCheckNewVersion.setVisibility(View.VISIBLE);
                                    mButtonCheckForNewVersion.setEnabled(true);
                                }
                            });
                        }
                    }
                }
        );

        mButtonRateUs.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The store URL is built once and used both as the logged URL and as the
                        // intent data, so the two always agree.
                        final String marketUri = ApplicationUtil.getGooglePlayStoreUrl(
                                getActivity(), getContext().getPackageName()
                        );

                        Activity activity = getActivity();

                        // Track
                        if (activity instanceof BaseActivity) {

                            ((BaseActivity) activity).getApplicationAnalytic().logEvent(
                                    ApplicationAnalytic.Event.VIEW_LINK, new HashMap<String, String>() {
                                        {
                                            put(ApplicationAnalytic.Param.LINK_TYPE, ApplicationAnalytic.LinkType.MARKET_LINK);
                                            put(ApplicationAnalytic.Param.URL, marketUri);
                                        }
                                    }
                            );
                        }

                        // Setting the data after construction gives the same intent as passing the
                        // Uri to the constructor, as the other links do.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(marketUri));
                        startActivity(intent);
                    }
                }
        );

    }

    /**
     * Returns a new one-item list holding the localized tab title, used as the keywords for both
     * the popup and banner requests.
     */
    private ArrayList<String> getKeywords() {
        ArrayList<String> keywords = new ArrayList<>();
        keywords.add(getString(R.string.tab_about));
        return keywords;
    }

    /**
     * Hands AdsManager both banner slots in one map keyed by position, so a single call covers the
     * top and bottom slots for this page.
     */
    private void initBannerAdvertisement() {

        Activity activity = getActivity();

        if (activity instanceof BaseActivity) {

            BaseActivity baseActivity = (BaseActivity) activity;

            HashMap<Position, SimpleDraweeView> bannerAds = new HashMap<>();
            bannerAds.put(Position.TOP, mImageAdsTopBanner);
            bannerAds.put(Position.BOTTOM, mImageAdsBottomBanner);

            AdsManager.showBannerAd(baseActivity, PAGE_KEY, getKeywords(), bannerAds);
        } else {
            Timber.tag(LOG_TAG).e("[Unable to load ads]: Activity is not instance of BaseActivity");
        }

    }
}
