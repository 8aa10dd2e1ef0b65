/*
 * Fetches one organization's details from the catalog server on a background thread and hands the
 * outcome to a listener on the main thread. The constructor stores the activity, type, id and
 * listener and builds a ServerRequest. Then onPreExecute calls onStart, doInBackground posts a
 * form body built by setPostData and parses a 200 reply into an Organization, and onPostExecute
 * passes the Return to onDone. Every failure becomes a Return with status -1 and a localized
 * message: no host, a refused connection, another IO error, a non-200 status or unreadable data.
 * Success carries status 1, the organization and a null message.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.OrganizationType;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.data.model.Response;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.OrganizationDetailParser;
import com.beldavio.sound.parser.ResponseParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;

import timber.log.Timber;

public class OrganizationDetailTask extends AsyncTask<Void, Void, OrganizationDetailTask.Return> {

    private static final String LOG_TAG = ProductDetailTask.class.getSimpleName();

    /**
     * Timeouts are in milliseconds: 10 seconds to open the connection and 20 seconds for each read
     * of the reply.
     */
    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 20000;
    private static final String REQUEST_METHOD = "POST";

    private ServerRequest mServerRequest;
    /**
     * Used to resolve error strings and to build mServerRequest; when it is null, every error
     * message becomes an empty string.
     */
    private Activity mActivity;
    private OrganizationDetailTaskListener mOrganizationDetailTaskListener;
    private int mOrganizationId;
    /**
     * A null type leaves the organizationtype parameter out of the request body entirely.
     */
    private OrganizationType mOrganizationType;

    public interface OrganizationDetailTaskListener {
        void onStart();
        void onDone(Return result);
    }

    /**
     * Built only inside doInBackground, and as a non-static inner class it needs a task instance.
     * On success status is 1, with an organization and a null message. On failure status is -1,
     * with a null organization and a message that may be empty.
     */
    public class Return {
        private int status;
        private Organization organization;
        private String message;

        public Return(int status, Organization organization, String message) {
            this.status = status;
            this.organization = organization;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public Organization getOrganization() {
            return organization;
        }

        public String getMessage() {
            return message;
        }
    }

    public OrganizationDetailTask(Activity activity, OrganizationType type,
                                  int id, OrganizationDetailTaskListener listener) {
        this.mActivity = activity;
        this.mOrganizationType = type;
        this.mOrganizationId = id;
        this.mOrganizationDetailTaskListener = listener;

        // The request helper is built once from the activity here and read again in doInBackground
        // for the catalog URL.
        this.mServerRequest = ServerRequest.newInstance(this.mActivity);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground; a null listener is allowed and simply
        // receives no callbacks.
        if (this.mOrganizationDetailTaskListener != null)
            mOrganizationDetailTaskListener.onStart();
    }

    @Override
    protected OrganizationDetailTask.Return doInBackground(Void... voids) {
        // Assigned only in the catch handlers, each of which returns at once, so the success
        // Return is built with a null message.
        String returnMessage = null;
        Organization resultOrganization = null;

        try {
            String requestURL = this.mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", requestURL);

            // A malformed URL throws MalformedURLException, an IOException, so it lands in the
            // general handler with the organization detail error message.
            URL url = new URL(requestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(REQUEST_METHOD);
            conn.setDoInput(true);
            // Output must be enabled before setPostData can obtain the output stream and write the
            // body.
            conn.setDoOutput(true);

            InputStream inputStream = null;

            // The finally block closes the stream and disconnects on every path, including a failed
            // write of the body and a parse failure.
            try {
                // The body goes out before the status is read. Writing it through getOutputStream
                // already opens the connection, so HttpURLConnection ignores the connect() call
                // that follows.
                setPostData(conn);

                conn.connect();

                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(conn.getResponseCode()));
                // Any status other than 200 skips parsing and fails like an IO error.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();

                    Response response
                            = ResponseParser.parse(inputStream, new ResponseParser.OnDataReadListener() {
                        @Override
                        public Object onDataRead(JsonReader reader) {
                            try {
                                // A parse IOException is logged and yields null data, which the
                                // task returns as a failure.
                                return OrganizationDetailParser.readOrganization(reader);
                            } catch (IOException e) {
                                e.printStackTrace();

                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));

                                return null;
                            }
                        }
                    });

                    resultOrganization = (Organization) response.getData();

                    // Locale.US keeps the log formatting independent of the device locale.
                    if(resultOrganization != null)
                        Timber.tag(LOG_TAG).e(
                                String.format(Locale.US, "Organization -name : %s, -description : %s",
                                        resultOrganization.getName(), resultOrganization.getDescription()));
                    else {
                        Timber.tag(LOG_TAG).e("Organization : (null)");
                        // Returning here still runs the finally block, so the stream is closed and
                        // the connection dropped before this Return reaches onPostExecute.
                        return new Return(-1, null, this.mActivity != null ? this.mActivity.getString(R.string.message_organization_detail_error) : "");
                    }

                } else {
                    return new Return(-1, null, this.mActivity != null ? this.mActivity.getString(R.string.message_organization_detail_error) : "");
                }
            }  finally {
                // If closing the stream throws, the IOException handler below replaces any Return
                // already chosen in the try with a -1 result.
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
                    ? this.mActivity.getString(R.string.message_organization_detail_error)
                    : "";

            return new Return(-1, null, returnMessage);
        }

        // Reached only when the reply was 200 and parsing produced a non-null organization.
        return new Return(1, resultOrganization, null);
    }

    @Override
    protected void onPostExecute(OrganizationDetailTask.Return result) {
        // Runs on the main thread with whatever Return doInBackground produced, success or failure
        // alike.
        if (this.mOrganizationDetailTaskListener != null)
            this.mOrganizationDetailTaskListener.onDone(result);
    }

    /**
     * Builds the form body from fixed datagroup, action and productgroup values, the optional
     * organization type and the id, then streams it as the request body.
     */
    private void setPostData(HttpURLConnection conn) throws IOException {
        StringBuilder postString = new StringBuilder();

        String type = null;
        if(this.mOrganizationType != null) {
            // Each enum value maps to a type string, and RESELLER_INTEGRATOR sends both names
            // joined by "|". Any value without a case here leaves type null, the same as a null
            // type.
            switch (this.mOrganizationType) {
                case RESELLER:
                    type = "reseller";
                    break;
                case RENTAL:
                    type = "rental";
                    break;
                case INTEGRATOR:
                    type = "integrator";
                    break;
                case RESELLER_INTEGRATOR:
                    type = "reseller|integrator";
            }
        }

        postString.append(Parameter.parameterBuilder
                ("datagroup", "organization", true));
        postString.append(Parameter.parameterBuilder
                ("action", "detail"));
        postString.append(Parameter.parameterBuilder
                ("productgroup", "sound"));
        // When type is null the parameter is omitted rather than sent with an empty value.
        if(type != null)
            postString.append(Parameter.parameterBuilder
                    ("organizationtype", type));
        postString.append(Parameter.parameterBuilder
                ("id", String.valueOf(this.mOrganizationId)));

        String postParameter = postString.toString();

        Timber.tag(LOG_TAG).e("Organization Detail Post Data : %s", postParameter);

        // The fixed length counts chars, which matches the bytes sent only because writeBytes
        // writes one byte per char (its low eight bits). For example, a 60-char body is declared
        // and written as 60 bytes.
        conn.setFixedLengthStreamingMode(postParameter.length());

        DataOutputStream dataOutputStream
                = new DataOutputStream(conn.getOutputStream());

        try {
            dataOutputStream.writeBytes(postParameter);
            dataOutputStream.flush();
        } finally {
            // Closing in finally releases the stream even when writeBytes fails, while the
            // exception still propagates to doInBackground's handlers.
            dataOutputStream.close();
        }
    }
}
