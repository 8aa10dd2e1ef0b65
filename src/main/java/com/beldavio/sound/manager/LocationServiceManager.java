package com.beldavio.sound.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.activity.BaseActivity;
import com.beldavio.sound.data.model.LocationInformation;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * This class handles every tasks about Google Services "Location Service Task"
 * For Android 6.0 and higher, take attention to the permission "ACCESS_FINE_LOCATION".
 * On Android 5.0 and lower, there is no need for specific permission but declare the permission in manifest file.
 */
public class LocationServiceManager {
    private static final String LOG_TAG = "LocationServiceManager";

    private static final long LOCATION_REQUEST_UPDATE_INTERVAL = 1000 * 60 * 5; // 5 minutes
    private static final long LOCATION_REQUEST_FASTEST_INTERVAL = 1000 * 60; // 1 minutes

    public static final int REQUEST_CODE_ACCESS_LOCATION_FROM_ENABLE_SERVICE = 194;
    public static final int REQUEST_CODE_ENABLE_LOCATION_SERVICE = 503;
    public static final int REQUEST_CODE_ACCESS_LOCATION = 1201;

    // Used in checking for runtime permissions.
    private static final String[] REQUIRED_PERMISSIONS_LOCATION = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Constructor of {@link LocationServiceManager}.
     * @param activity the activity object
     */
    private LocationServiceManager(Activity activity) {
        this.mActivity = activity;

        // Create the LocationRequest object
        mLocationRequest = new LocationRequest();
        // Set the update interval in milliseconds.
        mLocationRequest.setInterval(LOCATION_REQUEST_UPDATE_INTERVAL);
        // Sets the fastest rate for active location updates.
        // This interval is exact, and the app will never receive updates more frequently.
        mLocationRequest.setFastestInterval(LOCATION_REQUEST_FASTEST_INTERVAL);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        mSessionManager = SessionManager.newInstance(mActivity);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                List<Location> locationList = locationResult.getLocations();
                if (!locationList.isEmpty()) {
                    Location location = locationList.get(locationList.size() - 1);
                    Timber.tag(LOG_TAG).e("Location from onLocationChanged : %s", location.toString());
                    mLocation = location;
                    updateLocationInformation();
                }

                // No location received yet, request updates again.
                if (locationList.isEmpty() && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                }

                if (mLocationServiceManagerListeners != null) {
                    for (LocationServiceManagerListener listener : mLocationServiceManagerListeners) {
                        if (listener != null) {
                            listener.onHasLocationOnChanged(getLocationInformation());
                        }
                    }
                }
            }
        };

        // Seeds mLocation, its coordinates and city from the last cached fix so that
        // getLocationInformation has a value before the first update arrives. A null result leaves
        // it unset.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(mActivity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        mLocation = location;
                        updateLocationInformation();
                    }
                    }
                });
        }

        // Coordinates stay 0 and the city stays empty until a location has been processed.
        longitude = 0;
        latitude = 0;
        currentCity = "";
    }

    /**
     * This function will ask user to confirm location permission if user did not proceed before.
     */
    public void requestLocationPermission() {
        requestLocationPermission(false);
    }

    /**
     * This function will ask user to confirm location permission.
     *
     * @param forceRequest - true : ask for user permission everytime
     *                       false : ask for permission only if haven't asked before.
     */
    public void requestLocationPermission(boolean forceRequest) {
        if (ContextCompat.checkSelfPermission(mActivity, REQUIRED_PERMISSIONS_LOCATION[0]) != PackageManager.PERMISSION_GRANTED &&
                (!mSessionManager.haveAskedLocationPermission() || forceRequest)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.dialog_title_location);
            String feature =  mActivity.getString(R.string.app_name);
            builder.setMessage(String.format(Locale.US, mActivity.getString(R.string.dialog_message_location), feature));
            builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(mActivity, REQUIRED_PERMISSIONS_LOCATION, REQUEST_CODE_ACCESS_LOCATION);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg) {
                    // Cancelling the dialog is reported to a BaseActivity as RESULT_CANCELED. The
                    // OK button instead starts the system request with
                    // REQUEST_CODE_ACCESS_LOCATION.
                    if (mActivity instanceof BaseActivity) {
                        // Return denied response.
                        ((BaseActivity)mActivity).onEnableLocationResponse(Activity.RESULT_CANCELED, null);
                    }
                }
            });
            builder.show();

            // Store that user is asked for permission.
            mSessionManager.setHaveAskedLocationPermission(true);
        }
    }

    /**
     * This is the method for requesting for user permission and request if they willing to update location settings.
     * If permission is not granted yet, it requests the permission instead.
     */
    public void requestToUpdateLocationSettings() {
        int permissionState = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            startLocationPermissionRequest();
        } else {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);
            SettingsClient client = LocationServices.getSettingsClient(mActivity);
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {

                @Override
                public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                    try {
                        LocationSettingsResponse response = task.getResult(ApiException.class);
                        // Settings were satisfied. You can get the current location.
                        if (mActivity instanceof BaseActivity) {
                            ((BaseActivity)mActivity).onEnableLocationResponse(Activity.RESULT_OK, null);
                        }
                    } catch (ApiException exception) {
                        switch (exception.getStatusCode()) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied. But could be fixed by showing the user
                                // a dialog.
                                try {
                                    // Cast the exception to a resolvable exception.
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                                    // Show the dialog by calling startResolutionForResult(),
                                    // and check the result in on ActivityResult().
                                    resolvable.startResolutionForResult(mActivity, REQUEST_CODE_ENABLE_LOCATION_SERVICE); // Show the dialog.
                                } catch (IntentSender.SendIntentException | ClassCastException e) {
                                    e.printStackTrace();
                                    Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
                                    if (mActivity instanceof BaseActivity) {
                                        ((BaseActivity)mActivity).onEnableLocationResponse(Activity.RESULT_CANCELED, null);
                                    }
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied. However, we have not way
                                // to fix the settings so we won't show the dialog.
                                if (mActivity instanceof BaseActivity) {
                                    ((BaseActivity)mActivity).onEnableLocationResponse(Activity.RESULT_CANCELED, null);
                                }
                                break;
                            default:
                                if (mActivity instanceof BaseActivity) {
                                    ((BaseActivity)mActivity).onEnableLocationResponse(Activity.RESULT_CANCELED, null);
                                }
                                break;
                        }
                    }
                }

            });
        }
    }

    /**
     * This function make sure user grant permission to us.
     */
    private void startLocationPermissionRequest() {
        ActivityCompat.requestPermissions(mActivity, REQUIRED_PERMISSIONS_LOCATION, REQUEST_CODE_ACCESS_LOCATION_FROM_ENABLE_SERVICE);
    }

    /**
     * Update GeoCoder from latitude and longitude.
     */
    private void updateLocationInformation() {
        // With no location, the stored coordinates and city are left as they were.
        if (mLocation != null) {
            longitude = mLocation.getLongitude();
            latitude = mLocation.getLatitude();
            // The city is filled in later on a background thread. Readers may still get the old or
            // empty city until that work finishes.
            new GeoCoderTask().execute();
        }
    }

    /**
     * Gets the android last best known location.
     *
     * @return the android last best known location
     */
    private Location getAndroidLastBestKnownLocation() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        Location locationGps = null;
        Location locationNet = null;

        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gpsProviderEnabled && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (networkProviderEnabled) {
            locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // Accuracy is a radius in metres, so the smaller value wins. For example, GPS at 20 m and
        // network at 50 m returns GPS. On a tie, GPS is returned.
        if (locationGps != null && locationNet != null) {
            if (locationGps.getAccuracy() > locationNet.getAccuracy()) {
                return locationNet;
            } else {
                return locationGps;
            }
        }
        else {
            if (locationGps != null) {
                return locationGps;
            }
            if (locationNet != null) {
                return locationNet;
            }
        }

        return null;
    }

    /**
     * Return current location services status
     *
     * @param context the context
     *
     * @return the boolean
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e){
                e.printStackTrace();
                return false;
            }
        }
        else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Create a new instance of it the {@link LocationServiceManager} class
     *
     * @param activity The activity object
     *
     * @return the {@link LocationServiceManager}
     */
    public static LocationServiceManager newInstance(Activity activity) {
        return new LocationServiceManager(activity);
    }

    /**
     * Start update location service
     */
    public void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        }
    }

    /**
     * Stop update location service
     */
    public void stopLocationUpdates() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * Get appropriate Location object,
     * currently it was depend on the last known location object.
     * Also this function will return current location services status.
     *
     * @return the {@link LocationInformation}
     */
    public LocationInformation getLocationInformation() {
        if (mLocation == null) {
            mLocation = getAndroidLastBestKnownLocation();
            Timber.tag(LOG_TAG).e("getLocationInformation getAndroidLastBestKnownLocation : %s", mLocation != null ? mLocation.toString() : "(null)");
            updateLocationInformation();
        }

        boolean isLocationService = isLocationEnabled(mActivity);

        LocationInformation locationInformation = new LocationInformation();
        locationInformation.setLongitude(longitude);
        locationInformation.setLatitude(latitude);
        locationInformation.setCurrentCity(currentCity);
        locationInformation.setLocationService(isLocationService);

        return locationInformation;
    }

    /**
     * This function add a {@link LocationServiceManagerListener}.
     *
     * @param listener The {@link LocationServiceManagerListener}
     */
    public void addLocationServiceManagerListener(LocationServiceManagerListener listener) {
        mLocationServiceManagerListeners.add(listener);
    }

    /**
     * This function remove a {@link LocationServiceManagerListener}.
     *
     * @param listener The {@link LocationServiceManagerListener}
     */
    public void removeLocationServiceManagerListener(LocationServiceManagerListener listener) {
        mLocationServiceManagerListeners.remove(listener);
    }

    /**
     * The interface Location service manager listener.
     */
    public interface LocationServiceManagerListener {

        /**
         * On location changed.
         *
         * @param locationInformation the location information that was changed.
         */
        void onHasLocationOnChanged(LocationInformation locationInformation);
    }

    private class GeoCoderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if(mActivity != null) {
                Geocoder gCoder = new Geocoder(mActivity, Locale.getDefault());
                try {
                    List<Address> addresses = gCoder.getFromLocation(mLocation.getLatitude(),
                            mLocation.getLongitude(), 1);
                    if(addresses.size() > 0) {
                        currentCity = addresses.get(0).getLocality();
                    }
                } catch (Exception e) {
                    Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
                }
            }

            return null;
        }
    }

    private Activity mActivity;
    private SessionManager mSessionManager;
    private List<LocationServiceManagerListener> mLocationServiceManagerListeners = new ArrayList<>();
    private Location mLocation;

    private double longitude;
    private double latitude;
    private String currentCity;

    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
}
