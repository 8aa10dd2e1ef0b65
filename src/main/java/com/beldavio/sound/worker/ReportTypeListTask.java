/*
 * Fetches the list of report types for one data type by posting a list action to the error
 * reporting URL, and returns a Return holding a status, the list and a message. onStart runs on
 * the UI thread first. doInBackground writes the body through setPostData, checks for HTTP 200 and
 * parses the envelope's data with ReportTypeParser. onPostExecute then passes the Return to
 * onDone. Success carries status 1, the list and a null message. Every failure carries status -1,
 * a null list and a string resource message, or an empty string when there is no Activity.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.data.model.ReportType;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.ReportTypeParser;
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

public class ReportTypeListTask extends AsyncTask<Void, Void, ReportTypeListTask.Return> {

    private static final String LOG_TAG = ReportTypeListTask.class.getSimpleName();

    private static final String REQUEST_METHOD = "POST";

    public static final int CONNECT_TIMEOUT = 10 * 1000; // In milliseconds (10 seconds).
    public static final int READ_TIMEOUT = 20 * 1000; // In milliseconds (20 seconds).

    private ReportTypeListTaskListener mReportTypeListTaskListener;

    private Activity mActivity;

    private ServerRequest mServerRequest;

    private String mDataType;

    public ReportTypeListTask(Activity activity, String dataType, ReportTypeListTaskListener listener) {
        mActivity = activity;
        mDataType = dataType;
        mReportTypeListTaskListener = listener;
        // Built once per task; doInBackground only reads the error reporting URL from it.
        mServerRequest = ServerRequest.newInstance(mActivity);
    }

    @Override
    protected void onPreExecute() {
        if(mReportTypeListTaskListener != null) {
            mReportTypeListTaskListener.onStart();
        }
    }

    @Override
    protected void onPostExecute(Return returnData) {
        if(mReportTypeListTaskListener != null) {
            mReportTypeListTaskListener.onDone(returnData);
        }
    }

    @Override
    protected Return doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        String message = "";
        // Starts as an empty list so the variable is non-null until the 200 branch replaces it
        // with the parsed data, which may be null.
        List<ReportType> reportTypeList = new ArrayList<>();

        try {
            String url = mServerRequest.getErrorReportingUrl();
            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", url);
            // Assigned before the inner try, so its finally block can always call disconnect.
            connection = (HttpURLConnection) new URL(url).openConnection();

            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            connection.setRequestMethod(REQUEST_METHOD);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            try {
                // Must come before connect(), because the fixed streaming length can only be set
                // before connecting, and getOutputStream inside setPostData already opens the
                // connection.
                setPostData(connection);

                connection.connect();

                int connectStatus = connection.getResponseCode();

                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(connectStatus));
                if (connectStatus == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();

                    // The unchecked cast relies on the envelope's data being the list that
                    // readReportTypeList built. getData is read here, not the envelope's message.
                    reportTypeList = (List<ReportType>) ResponseParser.parse(inputStream, new ResponseParser.OnDataReadListener() {
                        @Override
                        public Object onDataRead(JsonReader reader) {
                            try {
                                // An IOException thrown inside the parse callback is logged and
                                // turned into null here; the task reports that null as a failure
                                // below.
                                return ReportTypeParser.readReportTypeList(reader);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
                            }
                            return null;
                        }
                    }).getData();

                    // Logs the count only when parsing produced a list; a null list is left for
                    // the failure check below.
                    if(reportTypeList != null) {
                        Timber.tag(LOG_TAG).e(String.format(Locale.US,"Report Type List Count : (%d)", reportTypeList.size()));
                    }
                }

                // One check covers both a non-200 status and a null parse result, and both give
                // the report type error message. An empty but non-null list passes and is returned
                // as success.
                if (connectStatus != HttpURLConnection.HTTP_OK || reportTypeList == null) {
                    // This return still runs the finally block, closing the stream and
                    // disconnecting first.
                    return new Return(-1, null, mActivity != null ? mActivity.getString(R.string.message_report_type_error) : "");
                }
            } finally {
                Timber.tag(LOG_TAG).e("Closing connection to server...");
                if (inputStream != null) {
                    inputStream.close();
                }
                connection.disconnect();
            }
        } catch (UnknownHostException | ConnectException uhe) {
            uhe.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(uhe));
            if(mActivity != null) {
                message = mActivity.getString(R.string.message_error_no_host);
            }
            return new Return(-1, null, message);
        } catch (IOException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
            if(mActivity != null) {
                message = mActivity.getString(R.string.message_report_type_error);
            }
            return new Return(-1, null, message);
        }

        // Success carries a null message, so the message holds text only when status is -1.
        return new Return(1, reportTypeList, null);
    }

    /**
     * Builds the body with dtype first, the only pair passed true, then the list action.
     * writeBytes sends one byte per char, so postData.length() is the exact byte count given to
     * setFixedLengthStreamingMode.
     */
    private void setPostData(HttpURLConnection connection) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        String postData = stringBuilder
                .append(Parameter.parameterBuilder("dtype", mDataType, true))
                .append(Parameter.parameterBuilder("action", "error_report_type_list"))
                .toString();

        Timber.tag(LOG_TAG).e("Report Type List Post Data : %s", postData);

        connection.setFixedLengthStreamingMode(postData.length());
        DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
        dataOutputStream.writeBytes(postData);
        dataOutputStream.flush();
        dataOutputStream.close();
    }

    /**
     * Result given to onDone. The list is non-null exactly when status is 1, and the message is
     * set only on failure.
     */
    public class Return {
        private int status;
        private List<ReportType> reportTypeList;
        private String message;

        public Return(int status, List<ReportType> reportTypeList, String message) {
            this.status = status;
            this.reportTypeList = reportTypeList;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public List<ReportType> getReportTypeList() {
            return reportTypeList;
        }

        public String getMessage() {
            return message;
        }
    }

    public interface ReportTypeListTaskListener {
        void onStart();
        void onDone(Return r);
    }
}
