/*
 * Plain stand-in for the outside Firebase Analytics SDK (com.google.firebase.analytics), which no
 * package registry serves. Written from the app's own calls; it holds only the members the app uses.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs each event with its parameters to the Android log instead of sending it.
 */
public class FirebaseAnalytics {
    private static final String LOG_TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance(Context context) {
        // Returns a new object on every call, unlike Firebase, which returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i(LOG_TAG, name + " " + params);
    }
}
