package com.beldavio.sound;

import android.app.Application;

import com.beldavio.sound.data.model.Filter;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Sets up Fresco and Timber, and keeps the search filters fetched in this process, keyed by gear key
 * or organisation data type, so the filter panels load them once.
 */
public class TurnItUpApplication extends Application {

    /**
     * Lives as long as the process and is a plain HashMap with no synchronization, so every screen
     * reading a key shares the same filter list.
     */
    private final Map<String, List<Filter>> mSearchFilters = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        Timber.plant(new Timber.DebugTree());
        Fresco.initialize(this);
    }

    public Map<String, List<Filter>> getSearchFilters() {
        return mSearchFilters;
    }
}
