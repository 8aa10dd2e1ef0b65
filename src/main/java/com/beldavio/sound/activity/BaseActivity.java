/*
 * Every screen builds on this: onCreate makes the analytics helper, the ads manager and the
 * location manager, and loads the saved ad configuration when its file exists. Location updates
 * run between onStart and onStop, and mVisible is true only between onResume and onPause. Answers
 * to the location permission and settings requests end in onEnableLocationResponse, which starts
 * the updates on RESULT_OK. Subclasses may override that method and getToolbar, which returns null
 * here.
 */
package com.beldavio.sound.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldavio.sound.analytic.ApplicationAnalytic;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.manager.LocationServiceManager;

import timber.log.Timber;

/**
 * Gives every screen its analytics, its ads manager with the stored ad configuration and its location
 * manager, and hands the location permission and settings answers on to
 * {@link #onEnableLocationResponse(int, Intent)}. Subclasses set their own content view.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String LOG_TAG = BaseActivity.class.getSimpleName();

    private ApplicationAnalytic mApplicationAnalytic;
    private AdsManager mAdsManager;
    private LocationServiceManager mLocationServiceManager;
    private boolean mVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplicationAnalytic = new ApplicationAnalytic(this);
        mAdsManager = AdsManager.newInstance(this);
        if (mAdsManager.hasConfigurationFile(this)) {
            // Read only when the file is present, so the first run starts without a stored
            // configuration.
            mAdsManager.loadConfigurationFile();
        }
        mLocationServiceManager = LocationServiceManager.newInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopLocationUpdates in onStop, so updates run only while the screen is
        // started.
        mLocationServiceManager.startLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVisible = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so nothing treats the screen as visible while it pauses.
        mVisible = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        mLocationServiceManager.stopLocationUpdates();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are not handled here.
        if (requestCode == LocationServiceManager.REQUEST_CODE_ENABLE_LOCATION_SERVICE) {
            onEnableLocationResponse(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Timber.tag(LOG_TAG).d("Permission request %d granted: %b", requestCode, granted);

        // A grant on the way to enabling the service goes on to the settings request. A denial
        // there, or any answer to the plain access request, is passed on as RESULT_OK or
        // RESULT_CANCELED with no data. Example: REQUEST_CODE_ACCESS_LOCATION granted gives
        // RESULT_OK, and the updates start.
        if (requestCode == LocationServiceManager.REQUEST_CODE_ACCESS_LOCATION_FROM_ENABLE_SERVICE && granted) {
            mLocationServiceManager.requestToUpdateLocationSettings();
        } else if (requestCode == LocationServiceManager.REQUEST_CODE_ACCESS_LOCATION_FROM_ENABLE_SERVICE
                || requestCode == LocationServiceManager.REQUEST_CODE_ACCESS_LOCATION) {
            onEnableLocationResponse(granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Called with the answer of the location permission or settings request; on RESULT_OK the
     * location updates start.
     */
    public void onEnableLocationResponse(int resultCode, Intent data) {
        Timber.tag(LOG_TAG).d("Location enabled response: %d", resultCode);
        if (resultCode == Activity.RESULT_OK) {
            mLocationServiceManager.startLocationUpdates();
        }
    }

    public ApplicationAnalytic getApplicationAnalytic() {
        return mApplicationAnalytic;
    }

    public AdsManager getAdsManager() {
        return mAdsManager;
    }

    public LocationServiceManager getLocationServiceManager() {
        return mLocationServiceManager;
    }

    /**
     * @return true while the activity is resumed, so fragments are committed only then
     */
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Null unless a subclass overrides it to return its own toolbar.
     */
    public Toolbar getToolbar() {
        return null;
    }
}
