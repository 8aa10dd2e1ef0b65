/*
 * Downloads contact groups from the server on a background thread and replaces the locally stored
 * groups only when the server reports a build number different from the one saved in the session.
 * doInBackground does the request, the build comparison, the parsing and the save. It reports each
 * step through publishProgress, and onProgressUpdate shows that text in the optional TextView and
 * logs it on the UI thread. onPostExecute then releases the contact manager and calls the done
 * handler, so the manager is not usable once the task has finished.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.TextView;

import com.beldavio.sound.data.dao.ContactGroup;
import com.beldavio.sound.manager.ContactInformationManager;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.manager.SessionManager;
import com.beldavio.sound.parser.ContactInformationParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class ContactInformationTask extends AsyncTask<Void, String, Void> {

    /**
     * Called on the UI thread from onPostExecute after every run, whether the download was saved,
     * skipped or failed.
     */
    public interface DoneHandler {

        public void done();

    }

    private static final boolean _DEBUG = false;

    private static final String LOG_TAG = ContactInformationTask.class.getSimpleName();

    private static final String HEADER_RESPONSE_BUILD_NUMBER = "Build-Number";

    /**
     * Timeouts are in milliseconds: 10 s to connect and 20 s for each read.
     */
    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 20000;

    private Context mContext;

    private ContactInformationManager mContactInformationManager;
    private SessionManager mSessionManager;

    private String mContactInformationUrl;

    private TextView mTextStatusView;

    private DoneHandler mDoneHandler;

    public ContactInformationTask(Activity context, @Nullable DoneHandler doneHandler) {
        this(context, null, doneHandler);
    }

    /**
     * The managers and the URL are resolved here on the calling thread, so the URL is fixed for
     * the life of the task. A null textStatusView means progress is only logged.
     */
    public ContactInformationTask(Activity context, @Nullable TextView textStatusView, @Nullable DoneHandler doneHandler) {
        mContext = context;
        mTextStatusView = textStatusView;
        mDoneHandler = doneHandler;

        mContactInformationManager = new ContactInformationManager(mContext);
        mSessionManager = SessionManager.newInstance(mContext);
        mContactInformationUrl = ServerRequest.newInstance(context).getContactInformationUrl();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        publishProgress("Getting contact information...");

        List<ContactGroup> contactGroupList = null;
        InputStream inputStream = null;
        int buildNumber = 0;

        try {
            publishProgress("Opening connection to server...");
            publishProgress("URL : " + mContactInformationUrl);
            URL url = new URL(mContactInformationUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            try {
                // getResponseCode sends the request; the second call below returns the cached code
                // without another round trip.
                publishProgress("Server connection : " + String.valueOf(connection.getResponseCode()));

                if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                    publishProgress("Checking build number...");
                    // Falls back to 0 when the header is missing or not an integer, so a stored
                    // build of 0 and a reply without the header count as the same build and skip
                    // the download.
                    buildNumber = connection.getHeaderFieldInt(HEADER_RESPONSE_BUILD_NUMBER, 0);
                    // Only download when the server's build differs from the stored one
                    if (mSessionManager.getContactInformationBuildNumber() != buildNumber) {
                        // Example: stored build 41 and header 42 take this path; a header of 42
                        // with 42 stored takes the else branch.
                        publishProgress(String.format(Locale.US, "Different build number(%d). Getting new contact information...", buildNumber));
                        inputStream = connection.getInputStream();
                        publishProgress("Reading contact information...");
                        contactGroupList = ContactInformationParser.parse(inputStream);
                    } else {
                        publishProgress(String.format(Locale.US, "Same build number(%d). Skipped download contact information.", buildNumber));
                    }
                }
            } finally {
                // Runs even when parsing throws, so the stream and connection are released before
                // the catch below logs the error.
                publishProgress("Closing connection to server...");
                if (inputStream != null) {
                    inputStream.close();
                }
                connection.disconnect();
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        }

        // A null list covers a failed request, a non-200 reply, a skipped download and a parse
        // error, and each of these leaves the stored data untouched.
        if (contactGroupList != null) {
            if (!contactGroupList.isEmpty()) {
                publishProgress("Clearing old contact information...");
                // Old data is deleted before the save. The build number is stored only when the
                // save reports success, so after a failed save the build numbers still differ and
                // the next run downloads again.
                mContactInformationManager.deleteAllContactInformation();

                publishProgress("Saving contact information...");
                if (mContactInformationManager.saveContactInformation(contactGroupList)) {
                    mSessionManager.setContactInformationBuildNumber(buildNumber);
                }
            } else {
                Timber.tag(LOG_TAG).e("Empty contact information(0).");
            }
        } else {
            Timber.tag(LOG_TAG).e("Empty contact information(null).");
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first value is used, since every publishProgress call here passes a single
        // string.
        String status = values[0];

        if (mTextStatusView != null) {
            mTextStatusView.setText(status);
        }

        Timber.tag(LOG_TAG).e(status);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (mContactInformationManager != null) {
            // Released before the done handler runs, so the handler cannot be handed data through
            // this task's manager.
            mContactInformationManager.release();
            mContactInformationManager = null;
        }

        if (mDoneHandler != null) {
            mDoneHandler.done();
        }
    }
}
