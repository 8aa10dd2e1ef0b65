/*
 * Requests the advertisement configuration from the catalog endpoint with a POST of key/value
 * parameters, then parses the JSON reply into an AdConfiguration. The listener receives the
 * outcome as a Return holding a status, the configuration and a message. doInBackground opens the
 * connection, writes the body through setPostData and checks for HTTP 200. It then hands the
 * stream to ResponseParser with a callback that reads the data section through
 * AdConfigurationParser. Status 1 carries a configuration and a null message; status -1 carries no
 * configuration and a localized error text, or an empty string when no activity is held.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.advertisement.AdConfiguration;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.data.model.Response;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.AdConfigurationParser;
import com.beldavio.sound.parser.ResponseParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import timber.log.Timber;

public class AdConfigurationTask extends AsyncTask<Void, Void, AdConfigurationTask.Return> {

    private static final String LOG_TAG = "AdConfigurationTask";

    /**
     * Result handed from the background thread to onDone, with no setters; status is 1 on success
     * and -1 on any failure.
     */
    public static class Return {

        private int status;
        private AdConfiguration adConfiguration;
        private String message;

        public Return(int status, AdConfiguration adConfiguration, String message) {
            this.status = status;
            this.message = message;
            this.adConfiguration = adConfiguration;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public AdConfiguration getAdConfiguration() {
            return adConfiguration;
        }
    }

    public interface AdConfigurationTaskListener {

        void onStart();

        void onDone(AdConfigurationTask.Return done);
    }
    /**
     * The POST method together with setDoOutput(true) is what lets setPostData write a request
     * body.
     */
    private static final String REQUEST_METHOD = "POST";
    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 20000;

    private Activity mActivity;
    private ServerRequest mServerRequest;
    private AdConfigurationTaskListener mAdConfigurationTaskListener;

    public AdConfigurationTask(Activity activity, AdConfigurationTaskListener listener) {
        mActivity = activity;
        mAdConfigurationTaskListener = listener;
        mServerRequest = ServerRequest.newInstance(mActivity);
    }

    @Override
    protected void onPreExecute() {
        if (mAdConfigurationTaskListener != null) {
            mAdConfigurationTaskListener.onStart();
        }
    }

    @Override
    protected AdConfigurationTask.Return doInBackground(Void... params) {
        Timber.tag(LOG_TAG).e("Loading ad configuration file.");

        String message;
        AdConfiguration adConfiguration = null;

        try {
            String serverUrl = mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", serverUrl);

            // All connection settings must be applied before setPostData, because opening the
            // output stream connects and fixes them.
            HttpURLConnection serverConnection = (HttpURLConnection) new URL(serverUrl).openConnection();
            serverConnection.setConnectTimeout(AdConfigurationTask.CONNECT_TIMEOUT);
            serverConnection.setReadTimeout(AdConfigurationTask.READ_TIMEOUT);
            serverConnection.setRequestMethod(AdConfigurationTask.REQUEST_METHOD);
            serverConnection.setDoInput(true);
            serverConnection.setDoOutput(true);

            InputStream responseInputStream = null;

            try {
                // The body is written before connect: getOutputStream already opens the
                // connection, and the later connect call is then ignored.
                setPostData(serverConnection);

                serverConnection.connect();
                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(serverConnection.getResponseCode()));
                // Non-200 replies return early while the finally block still disconnects. Example:
                // a 500 reply gives Return(-1, null, fetch-error text).
                if (serverConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return new AdConfigurationTask.Return(-1, null, (mActivity != null) ? mActivity.getString(R.string.message_configuration_fetch_error) : "");
                }
                responseInputStream = serverConnection.getInputStream();

                try {
                    // The callback turns the data part of the response into an AdConfiguration.
                    // Its own IOException is logged and swallowed, which yields null data rather
                    // than an error.
                    Response response = ResponseParser.parse(responseInputStream, new ResponseParser.OnDataReadListener() {
                        @Override
                        public Object onDataRead(JsonReader reader) {
                            AdConfiguration adConfiguration = null;
                            try {
                                adConfiguration = AdConfigurationParser.readAdConfiguration(reader);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
                            }
                            return adConfiguration;
                        }
                    });

                    // A null Response is reported with the ad-configuration error text rather than
                    // the generic fetch error.
                    if (response != null) {
                        adConfiguration = (AdConfiguration) response.getData();
                    } else {
                        message = mActivity.getString(R.string.message_error_ad_configuration);
                        return new AdConfigurationTask.Return(-1, null, message);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
                    message = (mActivity != null) ? mActivity.getString(R.string.message_configuration_fetch_error) : "";
                    return new AdConfigurationTask.Return(-1, null, message);
                }
            } finally {
                Timber.tag(LOG_TAG).e("Closing connection to server...");
                if (responseInputStream != null) {
                    responseInputStream.close();
                }
                serverConnection.disconnect();
            }
        } catch (UnknownHostException | ConnectException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
            message = (mActivity != null) ? mActivity.getString(R.string.message_error_no_host) : "";
            return new AdConfigurationTask.Return(-1, null, message);
        } catch (IOException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
            message = (mActivity != null) ? mActivity.getString(R.string.message_configuration_fetch_error) : "";
            return new AdConfigurationTask.Return(-1, null, message);
        }

        // Reached only when every step succeeded, though adConfiguration can still be null if the
        // callback swallowed a read error.
        return new AdConfigurationTask.Return(1, adConfiguration, null);
    }

    @Override
    protected void onPostExecute(AdConfigurationTask.Return done) {
        mAdConfigurationTaskListener.onDone(done);
    }

    /**
     * Builds the body from three fixed parameters and streams it with a declared length.
     * writeBytes emits one byte per char, so the bytes sent equal postData.length(), as
     * setFixedLengthStreamingMode requires.
     */
    private void setPostData(HttpURLConnection connection) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(Parameter.parameterBuilder("datagroup", "advertisement", true))
                .append(Parameter.parameterBuilder("action", "get"))
                .append(Parameter.parameterBuilder("application", "tfwsound"));

        String postData = stringBuilder.toString();
        Timber.tag(LOG_TAG).e("Ad Configuration Request Post Data : %s", postData);
        // This must be called before getOutputStream connects; HttpURLConnection rejects it once
        // connected.
        connection.setFixedLengthStreamingMode(postData.length());
        DataOutputStream printout = new DataOutputStream(connection.getOutputStream());
        try {
            printout.writeBytes(postData);
            printout.flush();
        } finally {
            printout.close();
        }

    }
}
