/*
 * Shows an advertisement page in a WebView inside a dialog and tells a listener when the page has
 * loaded and when the user closes it. newInstance stores page key, device access, resolution and
 * keywords in the arguments, and onCreate reads them back. onCreateView builds the ad URL from
 * these values through ServerRequest and loads it, and onResume logs the display with the same
 * values. MyWebViewClient keeps navigation to the ad URL inside the WebView, opens other links in
 * outside apps, and records load errors in mFailed so that onReady fires only for a page that
 * loaded without one. Closing is left to the listener.
 */
package com.beldavio.sound.fragment;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.beldavio.sound.R;
import com.beldavio.sound.activity.BaseActivity;
import com.beldavio.sound.analytic.ApplicationAnalytic;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.manager.ServerRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class InterstitialFragment extends DialogFragment {

    private static final String LOG_TAG = "InterstitialFragment";

    private static final String KEYWORDS = "keywords";

    private static final String PAGEKEY = "pagekey";

    private static final String DEVICEACCESS = "deviceaccess";

    private static final String RESOLUTION = "resolution";

    /**
     * Read from the arguments in onCreate; it may be null, which onResume logs as an empty string.
     */
    private List<String> mKeywords;

    private PageKey mPageKey;

    private String mDeviceAccess;

    private String mResolution;

    private View mInflatedView;

    private WebView mWebView;

    private ImageButton mCloseButton;

    /**
     * Set by the web client on a main-page load error and read in onPageFinished to hold back
     * onReady.
     */
    private boolean mFailed;

    /**
     * Optional; without one, the close button does nothing and readiness is not reported.
     */
    private InterstitialListener mInterstitialListener;

    /**
     * The values go into the arguments bundle rather than fields, so onCreate gets them back when
     * the system recreates the fragment.
     */
    public static InterstitialFragment newInstance(final PageKey pageKey, final String deviceAccess, final String resolution, final ArrayList<String> keywords) {
        InterstitialFragment instance = new InterstitialFragment();

        Bundle args = new Bundle();

        args.putStringArrayList(InterstitialFragment.KEYWORDS, keywords);
        args.putSerializable(InterstitialFragment.PAGEKEY, pageKey);
        args.putSerializable(InterstitialFragment.DEVICEACCESS, deviceAccess);
        args.putSerializable(InterstitialFragment.RESOLUTION, resolution);

        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without arguments every one of these fields stays null.
        Bundle args = getArguments();

        if (args != null) {
            mKeywords = args.getStringArrayList(InterstitialFragment.KEYWORDS);

            mPageKey = (PageKey) args.getSerializable(InterstitialFragment.PAGEKEY);

            mDeviceAccess = args.getString(InterstitialFragment.DEVICEACCESS);

            mResolution = args.getString(InterstitialFragment.RESOLUTION);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();

        // Keywords are joined with commas, so ["pa", "mixer"] gives "pa,mixer" and a null list
        // gives "".
        final String finalKeywordString = mKeywords != null ? TextUtils.join(",", mKeywords) : "";

        // Logged on each resume, only when the host is a BaseActivity, under the interstitial
        // title with the four ad parameters.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).getApplicationAnalytic().logPresentedDisplay(getString(R.string.fragment_title_interstitial), new HashMap<String, String>() {
                {
                    put(ApplicationAnalytic.Param.AD_PAGE_KEY, mPageKey.toString());
                    put(ApplicationAnalytic.Param.AD_KEYWORDS, finalKeywordString);
                    put(ApplicationAnalytic.Param.AD_DEVICE_ACCESS, mDeviceAccess);
                    put(ApplicationAnalytic.Param.AD_RESOLUTION, mResolution);
                }
            });
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View inflatedView = inflater.inflate(R.layout.fragment_interstitial, container, false);

        mWebView = (WebView) inflatedView.findViewById(R.id.webview);

        mCloseButton = (ImageButton) inflatedView.findViewById(R.id.button_close);

        ServerRequest serverRequest = ServerRequest.newInstance(getActivity());

        WebSettings settings = mWebView.getSettings();
        // JavaScript runs in the ad page, and the wide viewport with overview mode zooms out so
        // the page fits the view width.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        String advertisementUrl = null;

        try {
            // Builds the URL from the same four values; an encoding failure leaves it null.
            advertisementUrl = serverRequest.getGetAdvertisementUrl(mKeywords, mPageKey.toString(), mDeviceAccess, mResolution);
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();

            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        }

        if (advertisementUrl != null) {

            // The client gets the URL so that handleUrl can tell the ad page apart from links
            // inside it.
            mWebView.setWebViewClient(new MyWebViewClient(advertisementUrl));

            mWebView.loadUrl(advertisementUrl);

        } else {

            // With no URL nothing is loaded, and the failure is only logged.
            Timber.tag(LOG_TAG).e("Advertisement display Url is empty.");
        }

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The fragment does not dismiss itself; the listener decides what closing means.
                if (mInterstitialListener != null) {
                    mInterstitialListener.onClose();
                }
            }
        });

        return inflatedView;
    }

    public void setInterstitialListener(final InterstitialListener interstitialListener) {
        mInterstitialListener = interstitialListener;
    }

    /**
     * onReady follows a finished page load with no recorded error; onClose follows a tap on the
     * close button.
     */
    public interface InterstitialListener {
        void onReady();

        void onClose();

    }

    /**
     * As an inner class it reads the fragment's listener and mFailed directly and uses the
     * fragment's getActivity and startActivity.
     */
    private class MyWebViewClient extends WebViewClient {

        private String mAdvertisementUrl;

        public MyWebViewClient(final String advertisementUrl) {
            super();

            mAdvertisementUrl = advertisementUrl;

            Timber.tag(LOG_TAG).e("Loading mAdvertisementUrl : %s", mAdvertisementUrl);
        }

        /**
         * Newer platforms pass a request object, older ones a string; both overloads end in
         * handleUrl, so links behave the same on every version.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            final String url = request.getUrl().toString();
            return handleUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return handleUrl(view, url);
        }

        // Loads the advertisement itself in place; any other link opens externally
        private boolean handleUrl(final WebView webView, final String url) {

            // The match is an exact string match, so the same page with any extra query or
            // fragment counts as an outside link.
            if (url.equals(mAdvertisementUrl)) {
                webView.loadUrl(url);
            } else {

                FragmentActivity activity = getActivity();

                // Each outside link is logged as an ad link with its URL before it is opened.
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).getApplicationAnalytic().logEvent(ApplicationAnalytic.Event.VIEW_LINK, new HashMap<String, String>() {
                        {
                            put(ApplicationAnalytic.Param.LINK_TYPE, ApplicationAnalytic.LinkType.ADS_LINK);
                            put(ApplicationAnalytic.Param.URL, url);
                        }
                    });
                }

                // ACTION_VIEW lets the system pick an app that handles the link.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // A link that no installed app opens is left alone.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Timber.tag(LOG_TAG).e("No app to open %s", url);
                }
            }

            // Returning true tells the WebView not to load the URL itself; the ad URL was loaded
            // explicitly above.
            return true;
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // onPageFinished still runs for a load that failed, so this flag is what holds back
            // onReady.
            mFailed = true;

            Timber.tag(LOG_TAG).e("[%d][%s] %s", errorCode, failingUrl, description);
        }

        @Override
        @TargetApi(23)
        public void onReceivedError(final WebView view, final WebResourceRequest req, final WebResourceError rerr) {
            // Only the page itself counts, as with the deprecated method; a failed image or script
            // of the page does not.
            if (req.isForMainFrame()) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {

            super.onPageFinished(view, url);

            // onReady is sent only when no error was recorded and a listener is set.
            if (!mFailed) {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onReady();
                }
            }

        }

    }
}
