/*
 * Runs an organization search against the catalog server in the background and reports the
 * matching OrganizationResult to a listener. The constructor captures the activity, organization
 * type, SearchFilter and listener. Then onPreExecute signals onStart, doInBackground posts the
 * body from setPostData and parses a 200 reply, and onPostExecute forwards the Return to onDone.
 * The body combines fixed search parameters, the type, the filter's own post string and, for a
 * BaseActivity, location information. A failure comes back with status -1, a null result and a
 * localized or empty message; success has status 1 and the parsed result.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.activity.BaseActivity;
import com.beldavio.sound.data.model.OrganizationResult;
import com.beldavio.sound.data.model.OrganizationType;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.data.model.Response;
import com.beldavio.sound.data.model.SearchFilter;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.OrganizationResultParser;
import com.beldavio.sound.parser.ResponseParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import timber.log.Timber;

public class OrganizationSearchTask extends AsyncTask<Void, String, OrganizationSearchTask.Return> {

    private static final String LOG_TAG = "OrganizationSearchTask";

    /**
     * Millisecond limits: 10 seconds to connect and 20 seconds per read.
     */
    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 20000;
    private static final String REQUEST_METHOD = "POST";

    private ServerRequest mServerRequest;
    private Activity mActivity;
    private OrganizationSearchTaskListener mOrganizationSearchTaskListener;
    /**
     * Supplies the search criteria through toPostString, read when setPostData builds the body.
     */
    private SearchFilter mSearchFilter;
    private OrganizationType mOrganizationType;

    public interface OrganizationSearchTaskListener {
        void onStart();
        void onDone(Return result);
    }

    /**
     * Static nested, so it can be built without a task instance. Status 1 with a result means
     * success. Status -1 with a null result means failure, and the message is empty when no
     * activity was available.
     */
    public static class Return {
        private int status;
        private OrganizationResult organizationResult;
        private String message;

        public Return(int status, OrganizationResult result, String message) {
            this.status = status;
            this.organizationResult = result;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public OrganizationResult getOrganizationResult() {
            return organizationResult;
        }
    }

    public OrganizationSearchTask(Activity activity, OrganizationType type, SearchFilter searchFilter,
                                  OrganizationSearchTaskListener listener) {

        this.mOrganizationSearchTaskListener = listener;
        this.mActivity = activity;
        this.mSearchFilter = searchFilter;
        this.mOrganizationType = type;

        // Built from the activity at construction and used in doInBackground for the catalog URL.
        this.mServerRequest = ServerRequest.newInstance(this.mActivity);
    }

    @Override
    protected void onPreExecute() {
        if (this.mOrganizationSearchTaskListener != null)
            mOrganizationSearchTaskListener.onStart();
    }

    @Override
    protected Return doInBackground(Void... voids) {
        // Stays null on every path that reaches the final return, so a successful search also
        // carries a null message.
        String returnMessage = null;

        OrganizationResult organizationResult = null;

        try {

            String requestURL = this.mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", requestURL);

            URL url = new URL(requestURL);
            // openConnection does not contact the server yet, so the timeouts and method can still
            // be set before the body is written.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(REQUEST_METHOD);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            InputStream inputStream = null;

            try {
                // Writing the body through getOutputStream opens the connection, so the following
                // connect() has no further effect. The response code read after it reflects the
                // posted search.
                setPostData(conn);

                conn.connect();

                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(conn.getResponseCode()));
                // A non-200 status skips parsing and fails like an IO error.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();

                    Response response = ResponseParser.parse(inputStream, new ResponseParser.OnDataReadListener() {
                        @Override
                        public Object onDataRead(JsonReader reader) {
                            try {
                                // A parse IOException is logged and produces null data, which
                                // the task returns as a failure.
                                return OrganizationResultParser.readResult(reader);
                            } catch (IOException e) {
                                e.printStackTrace();

                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));

                                return null;
                            }
                        }
                    });

                    organizationResult = (OrganizationResult) response.getData();
                    // A null result counts as failure even with status 200 and returns the search
                    // error message; the finally block still closes the stream.
                    if (organizationResult == null)
                        return new Return(-1, null, this.mActivity != null ? this.mActivity.getString(R.string.message_search_error) : "");
                } else {
                    return new Return(-1, null, this.mActivity != null ? this.mActivity.getString(R.string.message_search_error) : "");
                }
            } finally {
                // A close that throws here becomes the IOException handler's -1 Return, replacing
                // a result already chosen in the try.
                Timber.tag(LOG_TAG).e("Closing connection to server...");

                if (inputStream != null)
                    inputStream.close();

                conn.disconnect();
            }
        } catch (UnknownHostException | ConnectException e) {
            e.printStackTrace();

            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));

            returnMessage = this.mActivity != null
                    ? this.mActivity.getString(R.string.message_error_no_host)
                    : "";

            return new Return(-1, null, returnMessage);

        } catch (IOException e) {
            e.printStackTrace();

            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));

            returnMessage = this.mActivity != null
                    ? this.mActivity.getString(R.string.message_search_error)
                    : "";

            return new Return(-1, null, returnMessage);
        }

        // Reached only after a 200 reply whose parsed result was non-null.
        return new Return(1, organizationResult, returnMessage);
    }

    @Override
    protected void onPostExecute(OrganizationSearchTask.Return result) {
        if (this.mOrganizationSearchTaskListener != null)
            this.mOrganizationSearchTaskListener.onDone(result);
    }

    /**
     * Builds the search form body and streams it with a length fixed in advance.
     */
    private void setPostData(HttpURLConnection conn) throws IOException {
        StringBuilder postString = new StringBuilder();

        String type = "";
        // Only three types have a case here. Any other type, RESELLER_INTEGRATOR included, keeps
        // the empty string, so organizationtype is still sent but with no value.
        switch (mOrganizationType) {
            case RESELLER:
                type = "reseller";
                break;
            case RENTAL:
                type = "rental";
                break;
            case INTEGRATOR:
                type = "integrator";
        }

        postString.append(Parameter.parameterBuilder
                ("datagroup", "organization", true));
        postString.append(Parameter.parameterBuilder
                ("action", "search"));
        postString.append(Parameter.parameterBuilder
                ("productgroup", "sound"));
        postString.append(Parameter.parameterBuilder
                ("organizationtype", type));
        // The filter's criteria follow the fixed parameters, encoded by SearchFilter.toPostString.
        postString.append(this.mSearchFilter.toPostString());

        String postParameter = postString.toString();

        // Location data is added only when the activity is a BaseActivity; any other activity, or
        // none, sends the search without it. It is appended before the length is taken, so the
        // fixed length covers it.
        if(this.mActivity != null && this.mActivity instanceof BaseActivity)
            postParameter = ServerRequest.appendLocationInformation(postParameter,
                    ((BaseActivity) this.mActivity).getLocationServiceManager()
                            .getLocationInformation());

        Timber.tag(LOG_TAG).e("Organization Search Post Data : %s", postParameter);

        // The declared length is a char count that equals the bytes written, because writeBytes
        // emits one byte per char and drops each char's high eight bits.
        conn.setFixedLengthStreamingMode(postParameter.length());

        DataOutputStream dataOutputStream
                = new DataOutputStream(conn.getOutputStream());

        try {
            dataOutputStream.writeBytes(postParameter);
            dataOutputStream.flush();
        } finally {
            // Closing in finally frees the stream after a failed write while the IOException still
            // reaches doInBackground.
            dataOutputStream.close();
        }
    }
}
