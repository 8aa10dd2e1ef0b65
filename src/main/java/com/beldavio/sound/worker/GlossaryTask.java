/*
 * Searches the sound glossary on the catalog endpoint with the caller's SearchFilter and returns
 * the matching entries to a listener. doInBackground writes the form body through setPostData,
 * connects, and on HTTP 200 reads the body with GlossaryParser. Every failure path yields a Return
 * with status -1, a null list and a localized message. The listener is told of the start and the
 * result on the UI thread through onPreExecute and onPostExecute. The activity passed in both
 * builds the ServerRequest and resolves the error strings.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Glossary;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.data.model.SearchFilter;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.GlossaryParser;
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
 * Return status is 1 with a non-null glossary list, or -1 with a null list and a message that is
 * empty when the activity is null.
 */
public class GlossaryTask extends AsyncTask<Void, String, GlossaryTask.Return> {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // STATIC FIELD
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static final int CONNECT_TIMEOUT = 10000;
    /**
     * Milliseconds: 10 s to connect and 20 s per read. Expiry raises an IOException and is
     * reported with the search error message.
     */
    public static final int READ_TIMEOUT = 20000;

    private static final String REQUEST_METHOD = "POST";

    private static final String LOG_TAG = GlossaryTask.class.getSimpleName();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // FIELD
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ServerRequest mServerRequest;
    /**
     * May be null; both callbacks are skipped then.
     */
    private GlossaryTaskListener mGlossaryTaskListener;
    /**
     * Must not be null: setPostData appends its toPostString output to the body.
     */
    private SearchFilter mSearchFilter;
    /**
     * May be null; error messages fall back to an empty string.
     */
    private Activity mActivity;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public GlossaryTask(Activity activity, SearchFilter searchFilter, GlossaryTaskListener glossaryTaskListener) {
        mGlossaryTaskListener = glossaryTaskListener;
        mActivity = activity;
        mSearchFilter = searchFilter;

        // Created once per task; provides the catalog URL used in doInBackground.
        mServerRequest = ServerRequest.newInstance(mActivity);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // EVENT LISTENER
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before any network work starts.
        if (mGlossaryTaskListener != null) {
            mGlossaryTaskListener.onStart();
        }
    }

    @Override
    protected Return doInBackground(Void... params) {

        // Starts empty and is replaced only after an HTTP 200. A non-200 reply is rejected below
        // by its status code, so this empty list is not reported as a result.
        List<Glossary> glossaryList = new ArrayList<>();

        String message;

        try {
            String catalogUrl = mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", catalogUrl);
            // Opening the connection does not contact the server; configuration must finish before
            // setPostData and connect.
            HttpURLConnection httpURLConnection = (HttpURLConnection) (new URL(catalogUrl)).openConnection();
            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
            httpURLConnection.setReadTimeout(READ_TIMEOUT);
            httpURLConnection.setRequestMethod(REQUEST_METHOD);
            httpURLConnection.setDoInput(true);
            // Required for setPostData to obtain the output stream for the form body.
            httpURLConnection.setDoOutput(true);

            // Declared outside the inner try for the finally; non-null only after an HTTP 200.
            InputStream inputStream = null;

            try {
                // Must precede connect, because fixed-length streaming can only be set on an
                // unconnected connection.
                setPostData(httpURLConnection);

                httpURLConnection.connect();

                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(httpURLConnection.getResponseCode()));
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    inputStream = httpURLConnection.getInputStream();

                    // Unchecked cast; a null from getData() passes it and is turned into a failure
                    // by the check below.
                    glossaryList = (List<Glossary>) ResponseParser.parse(inputStream, new ResponseParser.OnDataReadListener() {
                        @Override
                        public Object onDataRead(JsonReader jsonReader) {
                            try {
                                return GlossaryParser.readGlossaryArray(jsonReader);
                            } catch (IOException ex) {
                                // A reader failure leaves the list null, which the task reports
                                // as a failure below.
                                ex.printStackTrace();
                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));
                            }
                            return null;
                        }
                    }).getData();
                }

                // A 404 reply, for example, leaves glossaryList as the initial empty list, so the
                // status-code test is what makes it fail. A 200 with a failed parse leaves it
                // null.
                if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK || glossaryList == null) {
                    return new Return(-1, null, mActivity != null ? mActivity.getString(R.string.message_search_error) : "");
                }
            }
            finally {
                // Runs for the early return, for success and before exceptions reach the outer
                // catches, closing the stream and disconnecting each time.
                Timber.tag(LOG_TAG).e("Closing connection to server...");
                if (inputStream != null) {
                    inputStream.close();
                }

                httpURLConnection.disconnect();
            }
        }
        catch (UnknownHostException | ConnectException ex) {
            // Caught before the general IOException, as Java requires for subclasses; these get
            // the no-host message.
            ex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));

            message = (mActivity != null ? mActivity.getString(R.string.message_error_no_host) : "");
            return new Return(-1, null, message);
        }
        catch (IOException ex) {
            // Other IO failures, including timeouts and body write errors, get the search error
            // message.
            ex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));

            message = (mActivity != null ? mActivity.getString(R.string.message_search_error) : "");
            return new Return(-1, null, message);
        }

        // Reached only after an HTTP 200 with a non-null list; the message is null here.
        return new Return(1, glossaryList, null);
    }

    /**
     * Hands the Return to the listener on the UI thread.
     */
    @Override
    protected void onPostExecute(Return ret) {
        if (mGlossaryTaskListener != null) {
            mGlossaryTaskListener.onDone(ret);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // HELPER
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setPostData(HttpURLConnection httpURLConnection) throws IOException {
        // Three fixed pairs followed by the filter's own pairs; only the first call passes true.
        String stringFilter = Parameter.parameterBuilder("datagroup", "glossary", true) +
                Parameter.parameterBuilder("action", "search") +
                Parameter.parameterBuilder("type", "sound") +
                mSearchFilter.toPostString();

        Timber.tag(LOG_TAG).e("Organization Search Post Data : %s", stringFilter);

        // writeBytes emits one byte per char, so the declared length matches the bytes written.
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

    public interface GlossaryTaskListener {
        /**
         * Called on the UI thread before the request.
         */
        void onStart();

        /**
         * Called on the UI thread with the outcome; check the status first.
         */
        void onDone(Return ret);
    }

    /**
     * Carries the status, the glossary entries on success and the user-facing message on failure.
     */
    public static class Return {

        ////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // FIELD
        //
        ////////////////////////////////////////////////////////////////////////////////////////////////

        private int status;
        private String message;
        private List<Glossary> glossaryList;

        ////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // CONSTRUCTOR
        //
        ////////////////////////////////////////////////////////////////////////////////////////////////

        public Return(int status, List<Glossary> glossaryList, String message) {
            this.status = status;
            this.glossaryList = glossaryList;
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

        public List<Glossary> getGlossaryList() {
            return glossaryList;
        }
    }
}
