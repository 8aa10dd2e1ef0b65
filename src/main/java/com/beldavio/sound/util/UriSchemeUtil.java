/*
 * Adjusts social media links so they can open in an installed app. It prefixes or rewrites links
 * according to the installed version of the package com.facebook.katana, swaps an http or https
 * scheme for a custom one, and rebuilds page URLs segment by segment. Each version check asks the
 * PackageManager again. When the package is missing, the methods fall back to the unchanged link
 * or an empty prefix.
 */
package com.beldavio.sound.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

public class UriSchemeUtil {

    public static final String SCHEME_TAG_HTTP = "http://";
    public static final String SCHEME_TAG_HTTPS = "https://";
    public static final String SCHEME_TAG_FB = "fb://";

    public static final String URL_TAG_FB = "fb";
    public static final String URL_TAG_FACEBOOK = "facebook";
    public static final String URL_TAG_FACEBOOK_PAGE = "facewebmodal/f?href=";
    public static final String URL_TAG_PAGE = "page/";

    /**
     * Returns "" for any label that does not contain the lowercase text "facebook", because the
     * match is case-sensitive. In that case callers get an empty string rather than the original
     * url.
     */
    public static String CustomizedScheme(PackageManager packageManager, String label, String url) {
        String webUrl = "";
        if (label.contains(URL_TAG_FACEBOOK)) {
            webUrl = checkFacebookAppVersion(url, packageManager);
        }
        return webUrl;
    }

    /**
     * When the package is missing or older than the threshold version code, the url comes back
     * unchanged.
     */
    public static String checkFacebookAppVersion(String url, PackageManager packageManager) {
        try {
            PackageInfo fbPackageInfo = packageManager.getPackageInfo("com.facebook.katana", 0);
            // Facebook app versions from this code on can open web URLs through a facewebmodal link
            if (fbPackageInfo.versionCode >= 3002850) {
                url = SCHEME_TAG_FB + URL_TAG_FACEBOOK_PAGE + url;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return url;
    }

    public static String ReplaceCustomizedScheme(String url, String scheme) {
        if (url.contains(SCHEME_TAG_HTTPS)) {
            return url.replace(SCHEME_TAG_HTTPS, scheme);
        } else if (url.contains(SCHEME_TAG_HTTP)) {
            return url.replace(SCHEME_TAG_HTTP, scheme);
        } else {
            return scheme + url;
        }
    }

    public static String getFacebookPageUrl(PackageManager packageManager, String url) {
        String facebookUrl = "";
        List<String> items = Arrays.asList(url.split("/"));
        for (int i = 0; i < items.size(); i++) {
            String urlPart = items.get(i);
            boolean isFacebookTag = false;
            if (urlPart.contains(URL_TAG_FACEBOOK)) {
                if (checkFacebookAppVersionCode(packageManager) == "")
                    facebookUrl += urlPart;
                else {
                    facebookUrl += checkFacebookAppVersionCode(packageManager);
                    isFacebookTag = true;
                }
            } else if (urlPart.contains(URL_TAG_FB)) {
                if (checkFacebookAppVersionCode(packageManager) == "")
                    facebookUrl += urlPart;
                else {
                    facebookUrl += checkFacebookAppVersionCode(packageManager);
                    isFacebookTag = true;
                }
            } else {
                facebookUrl += urlPart;
            }
            // A slash is added between segments, but not after the last segment and not after a
            // replaced one.
            if (!(i >= (items.size() - 1))) {
                if (!isFacebookTag)
                    facebookUrl += "/";
            }
        }
        return facebookUrl;
    }

    /**
     * Returns the facewebmodal prefix for versions at or above the threshold and "page/" for older
     * versions. It returns "" when the package is not installed.
     */
    public static String checkFacebookAppVersionCode(PackageManager packageManager) {
        String scheme = "";
        try {
            PackageInfo fbPackageInfo = packageManager.getPackageInfo("com.facebook.katana", 0);
            if (fbPackageInfo.versionCode >= 3002850) {
                scheme = URL_TAG_FACEBOOK_PAGE;
            } else {
                scheme = URL_TAG_PAGE;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return scheme;
    }
}
