/*
 * Downloads version information from the version check URL with a GET and passes the parsed
 * VersionCheckInformation to the handler. The URL is read from ServerRequest in the constructor,
 * so the Activity is used only there. onStart runs on the UI thread before the request, and done
 * runs afterwards with the result. The result is null when the response code is not 200, and it
 * may also be null after an IOException.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.beldavio.sound.data.model.VersionCheckInformation;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.parser.VersionCheckerParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

public class VersionCheckerTask extends AsyncTask<Void, String, VersionCheckInformation> {

    private static final String LOG_TAG = VersionCheckerTask.class.getSimpleName();

    public static final int CONNECT_TIMEOUT = 10 * 1000; // In milliseconds (10 seconds).
    public static final int READ_TIMEOUT = 20 * 1000; // In milliseconds (20 seconds).

    private String mVersionCheckUrl;

    private DoneHandler mDoneHandler;

    public VersionCheckerTask(Activity activity, DoneHandler doneHandler) {
        mDoneHandler = doneHandler;
        ServerRequest serverRequest = ServerRequest.newInstance(activity);
        // Resolved once, when the task is created; doInBackground reads only this string.
        mVersionCheckUrl = serverRequest.getVersionCheckerUrl();
    }

    @Override
    protected void onPreExecute() {
        if (mDoneHandler != null) {
            mDoneHandler.onStart();
        }
    }

    @Override
    protected VersionCheckInformation doInBackground(Void... args) {
        VersionCheckInformation versionCheckInformation = null;

        Timber.tag(LOG_TAG).e("Getting new version information...");

        try {
            Timber.tag(LOG_TAG).e("Opening connection to server...");
            Timber.tag(LOG_TAG).e("URL : %s", mVersionCheckUrl);
            URL url = new URL(mVersionCheckUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            InputStream in = null;
            try {
                // With no request method set this is a GET, and getResponseCode opens the
                // connection itself.
                int connectStatus = connection.getResponseCode();
                Timber.tag(LOG_TAG).e("Server connection : %s", String.valueOf(connectStatus));

                if (connectStatus == HttpURLConnection.HTTP_OK) {
                    in = connection.getInputStream();
                    // Parsed straight from the stream; a non-200 status skips parsing and leaves
                    // the result null.
                    versionCheckInformation = VersionCheckerParser.parse(in);
                }
            } finally {
                Timber.tag(LOG_TAG).e("Closing connection to server...");
                if (in != null) {
                    in.close();
                }
                // Runs on both the success and failure paths, closing the stream only if one was
                // opened.
                connection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        }

        return versionCheckInformation;
    }

    @Override
    protected void onPostExecute(VersionCheckInformation versionCheckInformation) {
        if (mDoneHandler != null) {
            mDoneHandler.done(versionCheckInformation);
        }
    }

    public interface DoneHandler {
        void onStart();

        void done(VersionCheckInformation versionCheckInformation);
    }

}
