/*
 * Fetches the product manufacturers for one data type by POSTing form parameters to the catalog
 * URL and parsing the JSON reply into Organization objects. doInBackground opens the connection
 * and lets setPostData write the body. It then reads the reply through ResponseParser with a
 * callback that parses the organization array. The listener passed to the constructor gets onStart
 * before the request and onDone with a Return afterwards, both on the UI thread. On success a
 * Return has status 1, the list and a null message; on failure it has status -1, a null list and
 * an error message.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.DataType;
import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.data.model.Response;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.OrganizationSearchParser;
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
import java.util.Locale;

import timber.log.Timber;

public class ManufacturerListTask extends AsyncTask<Void, Void, ManufacturerListTask.Return> {

    private static final String LOG_TAG = ManufacturerListTask.class.getSimpleName();

    /**
     * Timeouts are in milliseconds: 10 seconds to connect and 20 seconds to read.
     */
    public static final int CONNECT_TIMEOUT = 10 * 1000;
    public static final int READ_TIMEOUT = 20 * 1000;
    private static final String REQUEST_METHOD = "POST";

    private Activity mActivity;
    private ManufacturerListTaskListener mManufacturerListTaskListener;

    /**
     * Created once from the activity. Only its catalog URL is used here.
     */
    private ServerRequest mServerRequest;
    /**
     * setPostData turns this into the datatype post parameter and calls it without a null check,
     * so it must not be null.
     */
    private DataType mDataType;

    public ManufacturerListTask(Activity activity, DataType dataType, ManufacturerListTaskListener manufacturerListTaskListener) {
        mActivity = activity;
        mDataType = dataType;
        mManufacturerListTaskListener = manufacturerListTaskListener;

        mServerRequest = ServerRequest.newInstance(mActivity);
    }

    @Override
    protected void onPreExecute() {
        if(mManufacturerListTaskListener != null) {
            mManufacturerListTaskListener.onStart();
        }
    }

    @Override
    protected Return doInBackground(Void... params) {
        // status stays -1 until the final success line. Every failure returns early with its own
        // Return.
        int status = -1;
        List<Organization> organizationList = new ArrayList<>();
        String message = null;

        try {
            String urlStr = mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", urlStr);

            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // POST with output enabled is needed so that setPostData can write a request body.
            connection.setRequestMethod(ManufacturerListTask.REQUEST_METHOD);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            InputStream inputStream = null;

            try {
                // Set post data
                setPostData(connection);

                // getOutputStream in setPostData has already opened the connection, and
                // HttpURLConnection ignores connect on a connection that is already open.
                connection.connect();

                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(connection.getResponseCode()));

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();

                    // The callback parses the organizations from the reader. If parsing throws an
                    // IOException, the exception is logged and the callback returns null, which
                    // leads to the error Return below.
                    Response response = ResponseParser.parse(inputStream,  new ResponseParser.OnDataReadListener() {

                        @Override
                        public Object onDataRead(JsonReader reader) {
                            List<Organization> organizationList = null;

                            try {
                                organizationList = OrganizationSearchParser.readOrganizationArray(reader);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
                            }

                            return organizationList;
                        }
                    });

                    // This is an unchecked cast: whatever the parser stored as data is used as the
                    // organization list.
                    organizationList = (List<Organization>) response.getData();

                    if(organizationList != null) {
                        Timber.tag(LOG_TAG).e(String.format(Locale.US, "Manufacturer Count : (%d)", organizationList.size()));
                    }
                }

                // This covers both a non-200 reply and a data part that could not be parsed. The
                // finally block still closes the stream and disconnects before this Return reaches
                // the caller.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || organizationList == null) {
                    return new Return(-1, null, mActivity != null ? mActivity.getString(R.string.message_product_manufacturer_error) : "");
                }
            } finally {
                Timber.tag(LOG_TAG).e("Closing connection to server...");

                if (inputStream != null) {
                    inputStream.close();
                }

                connection.disconnect();
            }

        } catch (UnknownHostException | ConnectException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));

            message = "";

            if(mActivity != null) {
                message = mActivity.getString(R.string.message_error_no_host);
            }

            return new Return(-1, null, message);
        } catch (IOException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));

            message = "";

            if(mActivity != null) {
                message = mActivity.getString(R.string.message_product_manufacturer_error);
            }

            return new Return(-1, null, message);
        }

        // Reached only after an HTTP 200 reply with a non-null list. An empty list still counts as
        // success.
        status = 1;

        return new Return(status, organizationList, null);
    }

    @Override
    protected void onPostExecute(Return returnValue) {
        if(mManufacturerListTaskListener != null) {
            mManufacturerListTaskListener.onDone(returnValue);
        }
    }

    /**
     * Builds the form body from three parameters and writes it before the response is requested.
     * The fixed length is taken from the string length, which equals the byte count because
     * writeBytes writes one byte per char. HttpURLConnection requires the length to be set before
     * getOutputStream is called.
     */
    private void setPostData(HttpURLConnection connection) throws IOException {
        String dataTypeStr = mDataType.toApiDataTypeString();

        String post = Parameter.parameterBuilder("datagroup", "product", true) +
                            Parameter.parameterBuilder("action", "manufacturers") +
                            Parameter.parameterBuilder("datatype", dataTypeStr);

        Timber.tag(LOG_TAG).e("Manufacturer List Post Data : %s", post);

        connection.setFixedLengthStreamingMode(post.length());
        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
        outputStream.writeBytes(post);
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Because this is a non-static inner class, each Return holds a reference to the task that
     * created it. Status -1 always comes with a null list.
     */
    public class Return {

        private int status;
        private List<Organization> manufacturerList;
        private String message;

        public Return(int status, List<Organization> manufacturerList, String message) {
            this.status = status;
            this.manufacturerList = manufacturerList;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public List<Organization> getManufacturerList() {
            return manufacturerList;
        }

        public String getMessage() {
            return message;
        }
    }

    public interface ManufacturerListTaskListener {
        void onStart();
        void onDone(Return returnValue);
    }
}
