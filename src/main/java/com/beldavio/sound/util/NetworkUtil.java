package com.beldavio.sound.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network connectivity check.
 */
public class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when the active network is connected or connecting. Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Null means no active network. A network that is still connecting counts as connected, so
        // a request can still fail.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
