/*
 * Fetches a list of city names for one organization type by POSTing key/value parameters to the
 * catalog endpoint and parsing the JSON reply. doInBackground configures the connection, writes
 * the body with setPostData and checks for HTTP 200. It then passes the stream to ResponseParser,
 * whose callback reads the data part through StringArrayParser. Results reach the listener wrapped
 * in Return. A success carries status 1 with the list and a null message. A failure carries status
 * -1, a null list and a localized error text, which is empty when no activity is held.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.OrganizationType;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.data.model.Response;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.ResponseParser;
import com.beldavio.sound.parser.StringArrayParser;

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

public class CityListTask extends AsyncTask<Void, String, CityListTask.Return> {

    private static final String LOG_TAG = "CityListTask";

    /**
     * Carries the result to onDone; the list is meaningful only when status is 1, and every
     * failure path leaves it null.
     */
    public static class Return {

        private int status;
        private String message;
        private List<String> cityList;

        public Return(int status, List<String> cityList, String message) {
            this.status = status;
            this.cityList = cityList;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public List<String> getCityList() {
            return cityList;
        }
    }

    public interface CityListTaskListener {

        void onStart();

        void onDone(CityListTask.Return done);
    }

    private static final String REQUEST_METHOD = "POST";
    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 20000;

    private Activity mActivity;
    /**
     * Selects the organizationtype request parameter; setPostData holds the mapping from constant
     * to string.
     */
    private OrganizationType mOrganizationType;
    private CityListTaskListener mCityListTaskListener;
    private ServerRequest mServerRequest;

    public CityListTask(Activity activity, OrganizationType organizationType, CityListTaskListener listener) {
        mCityListTaskListener = listener;
        mActivity = activity;
        mOrganizationType = organizationType;
        mServerRequest = ServerRequest.newInstance(mActivity);
    }

    @Override
    protected void onPreExecute() {
        if (mCityListTaskListener != null) {
            mCityListTaskListener.onStart();
        }
    }

    @Override
    protected CityListTask.Return doInBackground(Void... params) {

        String message;
        // Starts as an empty list, but every path either replaces it with the parsed data or
        // returns a null list, so this initial list is never handed out.
        List<String> cityList = new ArrayList<>();

        try {
            String serverUrl = mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", serverUrl);

            HttpURLConnection serverConnection = (HttpURLConnection) new URL(serverUrl).openConnection();
            serverConnection.setConnectTimeout(CityListTask.CONNECT_TIMEOUT);
            serverConnection.setReadTimeout(CityListTask.READ_TIMEOUT);
            serverConnection.setRequestMethod(CityListTask.REQUEST_METHOD);
            serverConnection.setDoInput(true);
            serverConnection.setDoOutput(true);

            // The body is written before the status is read; getOutputStream opens the connection,
            // so the connect call below adds nothing.
            setPostData(serverConnection);

            serverConnection.connect();
            InputStream responseInputStream = null;

            try {
                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(serverConnection.getResponseCode()));

                // Example: a 404 reply returns Return(-1, null, city-error text) after the finally
                // block disconnects.
                if (serverConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return new CityListTask.Return(-1, null, (mActivity != null) ? mActivity.getString(R.string.message_city_error) : "");
                }

                responseInputStream = serverConnection.getInputStream();

                // The callback logs and swallows an IOException from StringArrayParser and returns
                // null, so a list that fails to read can reach the listener as status 1 with null
                // data.
                Response response = ResponseParser.parse(responseInputStream, new ResponseParser.OnDataReadListener() {
                    @Override
                    public Object onDataRead(JsonReader reader) {
                        List<String> cityList = null;
                        try {
                            cityList = StringArrayParser.readStringArray(reader);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
                        }
                        return cityList;
                    }
                });

                // The data comes back as Object and is cast to the list type the callback
                // produced.
                cityList = (List<String>) response.getData();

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
            return new CityListTask.Return(-1, null, message);
        } catch (IOException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
            message = (mActivity != null) ? mActivity.getString(R.string.message_city_error) : "";
            return new CityListTask.Return(-1, null, message);
        }

        // Success path: status 1 with the parsed list and no message.
        return new CityListTask.Return(1, cityList, null);
    }

    @Override
    protected void onPostExecute(CityListTask.Return done) {
        if (mCityListTaskListener != null) {
            mCityListTaskListener.onDone(done);
        }
    }

    /**
     * Writes four parameters as the POST body and declares its length up front. writeBytes sends
     * one byte per char, so postData.length() matches the bytes written.
     */
    private void setPostData(HttpURLConnection connection) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();

        String organizationType = "";
        // Maps each known type to its lowercase request value. Any other constant leaves
        // organizationType empty, and that empty string is still passed to parameterBuilder.
        switch (mOrganizationType) {
            case RESELLER:
                organizationType = "reseller";
                break;
            case RENTAL:
                organizationType = "rental";
                break;
            case INTEGRATOR:
                organizationType = "integrator";
                break;
            default:
                break;
        }

        stringBuilder.append(Parameter.parameterBuilder("datagroup", "organization", true))
                .append(Parameter.parameterBuilder("action", "cities"))
                .append(Parameter.parameterBuilder("productgroup", "sound"))
                .append(Parameter.parameterBuilder("organizationtype", organizationType));

        String postData = stringBuilder.toString();
        Timber.tag(LOG_TAG).e("City List Post Data : %s", postData);
        // This must be set before getOutputStream opens the connection.
        connection.setFixedLengthStreamingMode(postData.length());
        DataOutputStream printout = new DataOutputStream(connection.getOutputStream());
        printout.writeBytes(postData);
        printout.flush();
        printout.close();

    }
}
