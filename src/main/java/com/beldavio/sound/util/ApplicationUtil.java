/*
 * Provides app-wide static helpers: choosing a store link for a package, seeding the session with
 * a fixed default account when nobody is logged in, and supplying a built-in ad configuration in
 * JSON. The private constructor prevents instantiation.
 */
package com.beldavio.sound.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.beldavio.sound.data.model.Account;
import com.beldavio.sound.manager.SessionManager;

public class ApplicationUtil {
    public static final String DEFAULT_USER_USERNAME = "default.user@mail.example";
    public static final String DEFAULT_USER_PASSWORD = "DEFAULT_USER_PASSWORD_PLACEHOLDER";
    public static final int DEFAULT_USER_ID = 35313932;

    private ApplicationUtil() {

    }

    public static String getGooglePlayStoreUrl(Activity activity, String appPackageName) {
        PackageManager packageManager = activity.getApplicationContext().getPackageManager();
        Uri uri = Uri.parse(StringUtil.INTENT_DATA_MARKET + appPackageName);
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);

        if (intent.resolveActivity(packageManager) != null) {
            return StringUtil.INTENT_DATA_MARKET + appPackageName;
        } else {
            return StringUtil.INTENT_DATA_MARKET_URL + appPackageName;
        }
    }

    public static void loadDefaultApplicationUser(Activity activity) {
        SessionManager sessionManager = SessionManager.newInstance(activity);
        // An existing session is left alone, so the default account never replaces a signed-in
        // user.
        if (!sessionManager.isLoggedIn()) {
            Account account = new Account();
            account.setUserId(DEFAULT_USER_ID);
            account.setUsername(DEFAULT_USER_USERNAME);
            account.setPassword(DEFAULT_USER_PASSWORD);

            sessionManager.createSession(true, account);
        }
    }

    /**
     * Returns fixed JSON text in the same status/data envelope that ResponseParser reads. It
     * describes one page key with a CONTENT zone and an INTERSTITIAL zone, each with a two-number
     * frequency array and sizes per target; the content zone's single size has a null target. Each
     * call returns the same text.
     */
    public static String getSampleAdsConfiguration() {
        return "{" +
                "    \"status\" : \"success\"," +
                "    \"data\" : {" +
                "        \"application\" : \"tfwsound\"," +
                "        \"accountId\" : 170515," +
                "        \"adSpaces\" : [{" +
                "            \"pageKey\" : \"gear-listing\"," +
                "            \"zones\" : [{" +
                "                \"position\" : \"CONTENT\"," +
                "                \"frequency\" : [6, 7]," +
                "                \"sizes\" : [{" +
                "                    \"target\" : null," +
                "                    \"standard\" : 276116," +
                "                    \"hd\" : 276116" +
                "                }]" +
                "            },{" +
                "                \"position\" : \"INTERSTITIAL\"," +
                "                \"frequency\" : [2, 3]," +
                "                \"sizes\" : [{" +
                "                    \"target\" : \"PHONE\"," +
                "                    \"hd\" : 273944," +
                "                    \"standard\" : 273944" +
                "                },{" +
                "                    \"target\" : \"TABLET\"," +
                "                    \"standard\" : 273944," +
                "                    \"hd\" : 273944" +
                "                }]" +
                "            }]" +
                "        }]" +
                "    }" +
                "}";
    }
}
