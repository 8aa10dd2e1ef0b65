/*
 * Checks a username and password with the server on a background thread and, if the server accepts
 * them, stores the returned account in the session. The constructor builds the verification URL
 * before the task starts. doInBackground fetches the CSV reply, splits it and saves the account
 * details, then passes the stored account to AccountManager for another credential check. A
 * listener set before execute gets onStart on the UI thread before the request and onDone with the
 * result afterwards. The final status is always 1, 0 or -1.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Account;
import com.beldavio.sound.manager.AccountManager;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.manager.SessionManager;
import com.beldavio.sound.parser.CsvParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import timber.log.Timber;

public class LoginTask extends AsyncTask<Void, String, LoginTask.Return> {

    public static final String LOG_TAG = LoginTask.class.getSimpleName();

    /**
     * Timeouts are in milliseconds: 10 seconds to connect and 20 seconds to read the reply.
     */
    public static final int CONNECT_TIMEOUT = 10 * 1000;
    public static final int READ_TIMEOUT = 20 * 1000;

    private Activity mActivity;
    private LoginTaskListener mLoginTaskListener;

    private String mUsername;
    private String mPassword;
    private String mURL;

    private SessionManager mSessionManager;

    public LoginTask(Activity activity, String username, String password) {
        mActivity = activity;
        mUsername = username;
        mPassword = password;

        // If encoding the credentials fails, the exception is only logged and mURL stays null.
        try {
            mURL = ServerRequest.getVerifyAccountStatusUrl(mUsername, mPassword,"tfwmagazine");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        }

        mSessionManager = SessionManager.newInstance(mActivity);
    }

    /**
     * Call this before execute so that onStart is delivered. Without a listener the task still
     * runs and updates the session, but it reports nothing.
     */
    public void setLoginTaskListener(LoginTaskListener loginTaskListener) {
        mLoginTaskListener = loginTaskListener;
    }

    @Override
    protected void onPreExecute() {
        if(mLoginTaskListener != null) {
            mLoginTaskListener.onStart();
        }
    }

    @Override
    protected Return doInBackground(Void... params) {
        Timber.tag(LOG_TAG).e("Logging in...");

        // These are defaults. Every branch below sets status again, and message keeps its empty
        // value only when a four-field reply is accepted.
        int status = 0;
        String message = "";
        int userId = 0;
        String userEmail = "";
        String userPassword = "";

        String[] accountDetails = null;

        try {
            URL url = new URL(mURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            InputStream inputStream = null;

            // Only an HTTP 200 reply is read. Any other code leaves accountDetails null, which is
            // handled below as no access.
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                    String resultData = CsvParser.readReturn(inputStream);

                    // A blank body is treated as no reply instead of being split into an empty
                    // array.
                    if(resultData != null && !resultData.trim().isEmpty()) {
                        String[] result = CsvParser.convertReturnToArray(resultData);

                        accountDetails = result;
                    }
                }
            } finally {
                // This runs whether or not reading succeeded, so the stream is closed and the
                // connection released before an exception reaches the catches below.
                Timber.tag(LOG_TAG).e("Closing connection to the server...");

                if (inputStream != null) {
                    inputStream.close();
                }

                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        } catch (IOException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        }

        // A reply of fewer than two fields or with a non-numeric first field counts as no access.
        if (accountDetails != null && accountDetails.length > 1 && accountDetails[0].matches("-?\\d+")) {

            status = Integer.parseInt(accountDetails[0]);

            if (accountDetails.length == 4) {

                if (Integer.parseInt(accountDetails[0]) != 0) {

                    // Account credentials are valid

                    userId = Integer.parseInt(accountDetails[1]);
                    userEmail = accountDetails[2];
                    userPassword = accountDetails[3];

                    // Update session
                    mSessionManager.setUserId(userId);
                    mSessionManager.setUserEmail(userEmail);
                    mSessionManager.setUserPassword(userPassword);
                }
            } else {
                // Server returned an error message
                message = accountDetails[1];
            }
        } else {
            // No access found

            message = "";

            // Without an activity, the no-access message stays empty because it can't be read from
            // resources.
            if(mActivity != null) {
                message = mActivity.getString(R.string.dialog_message_login_failed_no_access);
            }

            status = -1;
        }

        // Any status other than 0 or -1 is checked again. The session account goes to
        // AccountManager, whose returned text replaces the message, and the final status depends
        // only on whether the session now reports a login. For example, the reply "2,Expired"
        // first gives status 2 and message "Expired", and then both are replaced by the check's
        // text and 1 or 0.
        if (status != 0 && status != -1) {

            Account account = mSessionManager.getUserDetails();
            message = AccountManager.getInstance(mActivity).checkAndUpdateCredentials(account);

            if (mSessionManager.isLoggedIn()) {
                status = 1;
            } else {
                status = 0;
            }
        }

        return new Return(status, message);
    }

    /**
     * Runs on the UI thread and forwards only the first progress string.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        String message = values[0];

        if(mLoginTaskListener != null) {
            mLoginTaskListener.onProgress(message);
        }

        Timber.tag(LOG_TAG).e(message);
    }

    /**
     * Runs on the UI thread after doInBackground, so onDone may update views.
     */
    @Override
    protected void onPostExecute(Return returnValue) {
        if(mLoginTaskListener != null) {
            mLoginTaskListener.onDone(returnValue);
        }
    }

    /**
     * Holds the result. status is 1, 0 or -1, as set in doInBackground. message is server text,
     * the AccountManager result or a resource string, and it may be empty.
     */
    public static class Return {
        public int status;
        public String message;

        public Return(int status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    public interface LoginTaskListener {
        void onStart();
        void onProgress(String message);
        void onDone(Return returnValue);
    }
}
