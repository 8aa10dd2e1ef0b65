/*
 * Runs one catalog request as an AsyncTask. onPreExecute signals the listener on the UI thread,
 * then doInBackground sends the POST body through setPostData and reads an HTTP 200 body into
 * gears via ResponseParser and GearListParser. It wraps the outcome in a Return, which
 * onPostExecute hands back to the listener on the UI thread. The catalog URL comes from the
 * ServerRequest built in the constructor. The same activity supplies localized error strings
 * whenever it is non-null.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.GearListParser;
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
 * Fetches the product gear list from the catalog endpoint with a form-encoded POST and reports the
 * outcome to the listener on the UI thread. Status is 1 when no exception escaped and -1 on a
 * connection or IO failure, a non-200 reply or a list that could not be read.
 */
public class GearListTask extends AsyncTask<Void, String, GearListTask.Return> {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // STATIC FIELD
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static final int CONNECT_TIMEOUT = 10000;
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects: 10 s to connect and 20 s
     * per read. A timeout raises an IOException, which doInBackground reports with the gear fetch
     * error message.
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
     * May be null; onPreExecute and onPostExecute both check it before calling, so a null listener
     * just drops the callbacks.
     */
    private GearListTaskListener mGearListTaskListener;
    /**
     * May be null; every error-string lookup falls back to an empty message in that case.
     */
    private Activity mActivity;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public GearListTask(Activity activity, GearListTaskListener gearListTaskListener) {
        mGearListTaskListener = gearListTaskListener;
        mActivity = activity;

        // Built once per task; doInBackground reads the catalog URL from it on the background
        // thread.
        mServerRequest = ServerRequest.newInstance(mActivity);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // EVENT LISTENER
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPreExecute() {
        // AsyncTask calls this on the UI thread before doInBackground starts, so onStart precedes
        // any network work.
        if (mGearListTaskListener != null) {
            mGearListTaskListener.onStart();
        }
    }

    @Override
    protected Return doInBackground(Void... params) {

        // Starts as an empty list and is replaced only by the parser's result after an HTTP 200. A
        // non-200 reply returns before this value can be reported.
        List<Gear> gearList = new ArrayList<>();

        String message;

        try {
            String catalogUrl = mServerRequest.getCatalogUrl();

            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", catalogUrl);
            // openConnection does not contact the server yet; timeouts, method and in/out flags
            // must all be set before setPostData and connect run.
            HttpURLConnection httpURLConnection = (HttpURLConnection) (new URL(catalogUrl)).openConnection();
            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
            httpURLConnection.setReadTimeout(READ_TIMEOUT);
            httpURLConnection.setRequestMethod(REQUEST_METHOD);
            httpURLConnection.setDoInput(true);
            // Without doOutput, the getOutputStream call in setPostData could not write the form
            // body.
            httpURLConnection.setDoOutput(true);

            // Declared outside the inner try so the finally can close it; it stays null unless the
            // reply was HTTP 200.
            InputStream inputStream = null;

            try {
                // Must run before connect: fixed-length streaming can only be set on an
                // unconnected connection, and opening the output stream itself connects.
                setPostData(httpURLConnection);

                httpURLConnection.connect();

                // The first getResponseCode call sends the request and reads the status line.
                // Network failures here go through the finally to the outer catches.
                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(httpURLConnection.getResponseCode()));
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    inputStream = httpURLConnection.getInputStream();

                    // The cast is unchecked; a null from getData() passes it and is rejected by
                    // the check below.
                    gearList = (List<Gear>) ResponseParser.parse(inputStream, new ResponseParser.OnDataReadListener() {
                        @Override
                        public Object onDataRead(JsonReader jsonReader) {
                            try {
                                return GearListParser.readGearArray(jsonReader);
                            } catch (IOException ex) {
                                // An IO failure inside the array reader leaves the result null,
                                // which the task reports as a failure below.
                                ex.printStackTrace();
                                Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));
                            }
                            return null;
                        }
                    }).getData();
                }

                // Both cases are needed. Take a 500 reply: parsing is skipped and gearList is
                // still the empty list, so only the response-code test turns it into a failure
                // instead of an empty success. A 200 whose parse failed leaves gearList null.
                if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK || gearList == null) {
                    return new Return(-1, null, mActivity != null ? mActivity.getString(R.string.message_gear_fetch_error) : "");
                }
            }
            finally {
                // Runs on the early return above, on normal completion and before any exception
                // reaches the outer catches, so every exit from the inner block releases the
                // stream and connection.
                Timber.tag(LOG_TAG).e("Closing connection to server...");
                if (inputStream != null) {
                    inputStream.close();
                }

                httpURLConnection.disconnect();
            }
        }
        catch (UnknownHostException | ConnectException ex) {
            // These IOException subclasses must be caught before the generic IOException below,
            // which Java requires; they get the no-host message instead of the fetch error.
            ex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));

            message = (mActivity != null ? mActivity.getString(R.string.message_error_no_host) : "");
            return new Return(-1, null, message);
        }
        catch (IOException ex) {
            // Any other IO failure, including timeouts and write errors in setPostData, gets the
            // gear fetch error message.
            ex.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(ex));

            message = (mActivity != null ? mActivity.getString(R.string.message_gear_fetch_error) : "");
            return new Return(-1, null, message);
        }

        // Reached only after an HTTP 200 with a non-null list; the message is null here, so
        // listeners should test the status before reading it.
        return new Return(1, gearList, null);
    }

    /**
     * Runs on the UI thread with whatever Return doInBackground produced, success or failure.
     */
    @Override
    protected void onPostExecute(Return ret) {
        if (mGearListTaskListener != null) {
            mGearListTaskListener.onDone(ret);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // HELPER
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setPostData(HttpURLConnection httpURLConnection) throws IOException {
        // The body takes no per-task input; the same three fixed pairs are sent on every run, and
        // only the first call passes true.
        String stringFilter = Parameter.parameterBuilder("datagroup", "product", true) +
                Parameter.parameterBuilder("productgroup", "sound") +
                Parameter.parameterBuilder("action", "gearlist");

        Timber.tag(LOG_TAG).e("GearListTask Data : %s", stringFilter);

        // writeBytes emits one byte per char, so the char count declared here matches the number
        // of bytes written.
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

    public interface GearListTaskListener {
        /**
         * Called on the UI thread before the request starts.
         */
        void onStart();

        /**
         * Called on the UI thread with the outcome; read the status before using the list or the
         * message.
         */
        void onDone(Return ret);
    }

    /**
     * Status 1 carries a non-null list and a null message. Status -1 carries a null list and a
     * localized message, or an empty one when there was no activity.
     */
    public static class Return {

        ////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // FIELD
        //
        ////////////////////////////////////////////////////////////////////////////////////////////////

        private int status;
        private String message;
        private List<Gear> gearList;

        ////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // CONSTRUCTOR
        //
        ////////////////////////////////////////////////////////////////////////////////////////////////

        public Return(int status, List<Gear> gearList, String message) {
            this.status = status;
            this.gearList = gearList;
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

        public List<Gear> getGearList() {
            return gearList;
        }
    }
}
