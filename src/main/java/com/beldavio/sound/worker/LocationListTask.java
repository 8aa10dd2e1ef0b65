/*
 * Fetches the location filter entries for one organization type from the catalog endpoint and
 * delivers them to a listener. The organization type chosen at construction is mapped to a request
 * value in setPostData, which doInBackground runs before connecting. An HTTP 200 body is read with
 * LocationFilterParser. A non-200 reply or an IO error yields a Return with status -1, and only a
 * missing host carries a non-empty message. onPreExecute and onPostExecute report start and result
 * to the listener on the UI thread.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.FilterCountries;
import com.beldavio.sound.data.model.OrganizationType;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.LocationFilterParser;
import com.beldavio.sound.parser.ResponseParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Return status is 1 after an HTTP 200 and -1 otherwise; failure messages are empty except for the
 * no-host case.
 */
public class LocationListTask extends AsyncTask<Void, FilterCountries, LocationListTask.Return> {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // STATIC FIELD
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static final int CONNECT_TIMEOUT = 10000;
    /**
     * Milliseconds: 10 s to connect and 20 s per read. A timeout raises an IOException, which this
     * task reports with an empty message.
     */
    public static final int READ_TIMEOUT = 20000;

    private static final String REQUEST_METHOD = "POST";

    private static final String LOG_TAG = LocationListTask.class.getSimpleName();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // FIELD
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ServerRequest mServerRequest;
    private LocationListTaskListener mLocationListTaskListener;
    /**
     * Must not be null: setPostData switches on it, and a switch on a null enum throws
     * NullPointerException.
     */
    private OrganizationType mOrganizationType;
    /**
     * May be null; the no-host message then falls back to an empty string.
     */
    private Activity mActivity;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public LocationListTask(Activity activity, OrganizationType organizationType, LocationListTaskListener locationListTaskListener) {
        mLocationListTaskListener = locationListTaskListener;
        mActivity = activity;
        mOrganizationType = organizationType;

        // Created once per task; supplies the catalog URL read in doInBackground.
        mServerRequest = ServerRequest.newInstance(mActivity);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // EVENT LISTENER
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so onStart comes before any network work.
        if (mLocationListTaskListener != null) {
            mLocationListTaskListener.onStart();
        }
    }

    @Override
    protected Return doInBackground(Void... params) {

        // Replaced by the parser's result after an HTTP 200; on any other status the method
        // returns before using it.
        List<FilterCountries> filterCountriesList = new ArrayList<>();

        String message;

        try {
            String catalogUrl = mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", catalogUrl);
            // No network traffic yet; all settings below must be applied before setPostData
            // connects the stream.
            HttpURLConnection httpURLConnection = (HttpURLConnection) (new URL(catalogUrl)).openConnection();
            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
            httpURLConnection.setReadTimeout(READ_TIMEOUT);
            httpURLConnection.setRequestMethod(REQUEST_METHOD);
            httpURLConnection.setDoInput(true);
            // Needed so setPostData can write the form body through the output stream.
            httpURLConnection.setDoOutput(true);

            // These two calls sit outside the try below, so their failures go straight to the
            // outer catches.
            setPostData(httpURLConnection);

            httpURLConnection.connect();
            // Null unless the reply was HTTP 200; the finally closes it only then.
            InputStream inputStream = null;

            try {
                // Reading the response code sends the request and waits for the status line.
                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(httpURLConnection.getResponseCode()));
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    inputStream = httpURLConnection.getInputStream();

                    // The unchecked cast passes whatever getData() returns, including null.
                    filterCountriesList = (List<FilterCountries>) ResponseParser.parse(inputStream, new ResponseParser.OnDataReadListener() {
                        @Override
                        public Object onDataRead(JsonReader jsonReader) {
                            try {
                                return LocationFilterParser.readFilterList(jsonReader);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));
                            }
                            return null;
                        }
                    }).getData();
                } else {
                    // A non-200 reply fails like an IO error.
                    return new Return(-1, null, "");
                }
            }
            finally {
                // Runs on the non-200 return, on success and before exceptions reach the outer
                // catches, so the stream is closed and the connection dropped.
                Timber.tag(LOG_TAG).e("Closing connection to server...");
                if (inputStream != null) {
                    inputStream.close();
                }

                httpURLConnection.disconnect();
            }
        }
        catch (UnknownHostException | ConnectException ex) {
            // Caught before the general IOException, as Java requires for subclasses; this is the
            // only failure that gets a localized message.
            ex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));

            message = (mActivity != null ? mActivity.getString(R.string.message_error_no_host) : "");
            return new Return(-1, null, message);
        }
        catch (IOException ex) {
            // Every other IO failure, such as a timeout or a write error, is reported with an
            // empty message.
            ex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));

            message = "";
            return new Return(-1, null, message);
        }

        // Reached only after an HTTP 200; the message is null on this path.
        return new Return(1, filterCountriesList, null);
    }

    /**
     * Delivers the Return to the listener on the UI thread.
     */
    @Override
    protected void onPostExecute(Return ret) {
        if (mLocationListTaskListener != null) {
            mLocationListTaskListener.onDone(ret);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // HELPER
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setPostData(HttpURLConnection httpURLConnection) throws IOException {
        // Stays empty for any type other than the three cases below, so organizationtype is then
        // sent with an empty value.
        String value = "";

        // For example, RENTAL sets value to "rental", which goes out as the organizationtype pair.
        switch (mOrganizationType) {
            case RESELLER:
                value = "reseller";
                break;

            case RENTAL:
                value = "rental";
                break;

            case INTEGRATOR:
                value = "integrator";
                break;

            default:
                break;
        }

        // Three fixed pairs plus the mapped type; only the first call passes true.
        String stringFilter = Parameter.parameterBuilder("datagroup", "organization", true) +
                Parameter.parameterBuilder("productgroup", "sound") +
                Parameter.parameterBuilder("action", "locations") +
                Parameter.parameterBuilder("organizationtype", value);

        Timber.tag(LOG_TAG).e("Location List Post Data : %s", stringFilter);

        // writeBytes writes one byte per char, so this char count is the exact body length.
        httpURLConnection.setFixedLengthStreamingMode(stringFilter.length());
        DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
        dataOutputStream.writeBytes(stringFilter);
        dataOutputStream.flush();
        dataOutputStream.close();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CLASS AND INTERFACE
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public interface LocationListTaskListener {
        /**
         * Called on the UI thread before the request starts.
         */
        void onStart();

        /**
         * Called on the UI thread with the result; the status tells success from failure, since
         * failure messages are usually empty.
         */
        void onDone(Return ret);
    }

    /**
     * Carries the status, the location entries and the message; the entries are null on every
     * failure path.
     */
    public static class Return {

        ////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // FIELD
        //
        ////////////////////////////////////////////////////////////////////////////////////////////////

        private int status;
        private String message;
        private List<FilterCountries> locationList;

        ////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // CONSTRUCTOR
        //
        ////////////////////////////////////////////////////////////////////////////////////////////////

        public Return(int status, List<FilterCountries> locationList, String message) {
            this.status = status;
            this.locationList = locationList;
            this.message = message;
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // GETTER
        //
        ////////////////////////////////////////////////////////////////////////////////////////////////

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public List<FilterCountries> getLocationList() {
            return locationList;
        }
    }
}
