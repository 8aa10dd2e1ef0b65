/*
 * Sends a create-account request to the server in the background, parses the comma-separated
 * reply, stores the new user in the session on success and hands a status and a message to a
 * listener. The constructor builds the request URL from the name, email and password, and
 * doInBackground issues a plain GET and reads the reply with CsvParser. A positive server status
 * then runs the credential check in AccountManager, and the final status reflects whether the
 * session ends up logged in. Set the listener before execute so that onStart, onProgress and
 * onDone reach it on the UI thread.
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

public class CreateAccountTask extends AsyncTask<Void, String, CreateAccountTask.Return> {

    /**
     * Final status values: 1 when logged in after a positive reply, 0 when the reply was positive
     * but the session is not logged in, the server's own value when it is not positive, and -1
     * when no usable reply arrived.
     */
    public static class Return {
        public int status;
        public String message;

        public Return(int status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    public interface CreateAccountTaskListener {

        void onStart();
        void onProgress(String progress);
        void onDone(Return data);
    }

    public static final String LOG_TAG = CreateAccountTask.class.getSimpleName();

    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 20000;

    private Activity mActivity;

    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mPassword;

    private String mURL;

    private CreateAccountTaskListener mCreateAccountTaskListener;

    private SessionManager mSessionManager;

    /**
     * The URL is built once here. If encoding throws, the exception is only logged and mURL is
     * left null.
     */
    public CreateAccountTask(Activity activity, String firstName, String lastName, String email, String password) {
        mActivity = activity;
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
        mPassword = password;

        try {
            mURL = ServerRequest.getCreateAccountUrl(mFirstName, mLastName, mEmail, mPassword, "tfwmagazine");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        }

        mSessionManager = SessionManager.newInstance(mActivity);
    }

    /**
     * Must be called before execute, because onPreExecute reads the listener to send onStart.
     */
    public void setCreateAccountTaskListener(CreateAccountTaskListener listener) {
        mCreateAccountTaskListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mCreateAccountTaskListener != null) {
            mCreateAccountTaskListener.onStart();
        }
    }

    @Override
    protected CreateAccountTask.Return doInBackground(Void... voids) {
        Timber.tag(LOG_TAG).e("Creating account...");

        String[] response = null;

        try {
            URL url = new URL(mURL);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
            httpURLConnection.setReadTimeout(READ_TIMEOUT);

            try {
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = httpURLConnection.getInputStream();

                    String csv;

                    // The stream is closed in its own finally, even if readReturn throws.
                    try {
                        csv = CsvParser.readReturn(inputStream);
                    } finally {
                        inputStream.close();
                    }

                    // A blank reply leaves response null, which produces the failure message and
                    // status -1 below.
                    if (csv != null && !csv.trim().isEmpty()) {
                        response = CsvParser.convertReturnToArray(csv);
                    }
                }
            } finally {
                Timber.tag(LOG_TAG).e("Closing connection to the server...");
                httpURLConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        } catch (IOException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        }

        // The success text is only a default; a server message or the credential check below may
        // replace it.
        String message = "";
        if (mActivity != null) {
            message = mActivity.getString(R.string.create_account_success);
        }

        int status = -1;

        if (response != null) {
            // The first field is always the server status code.
            status = Integer.parseInt(response[0]);
            // A four-field reply is status, id, email and password, and it is stored only when the
            // status is 1. The names come from the constructor arguments because the reply does
            // not carry them. With any other field count the second field is the server's message,
            // so a reply such as "0,text" gives status 0 and message "text".
            if (response.length == 4){
                if (Integer.parseInt(response[0]) == 1){
                    mSessionManager.setUserFirstName(mFirstName);
                    mSessionManager.setUserLastName(mLastName);
                    int id = Integer.parseInt(response[1]);
                    String email = response[2];
                    String password = response[3];
                    mSessionManager.setUserId(id);
                    mSessionManager.setUserEmail(email);
                    mSessionManager.setUserPassword(password);
                }
            }
            else {
                message = response[1];
            }
        } else {
            message = "";
            if (mActivity != null) {
                message = mActivity.getString(R.string.create_account_failed);
            }
        }

        // A positive status replaces the message with the result of the credential check and
        // reduces the status to 1 or 0 depending on whether the session is logged in.
        if (status > 0) {
            Account account = mSessionManager.getUserDetails();
            AccountManager accountManager = AccountManager.getInstance(mActivity);
            message = accountManager.checkAndUpdateCredentials(account);
            if (mSessionManager.isLoggedIn()) {
                status = 1;
            } else {
                status = 0;
            }
        }

        return new CreateAccountTask.Return(status, message);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        String output = values[0];

        if (mCreateAccountTaskListener != null) {
            mCreateAccountTaskListener.onProgress(output);
        }

        Timber.tag(LOG_TAG).e(output);
    }

    @Override
    protected void onPostExecute(CreateAccountTask.Return data) {
        if (mCreateAccountTaskListener != null) {
            mCreateAccountTaskListener.onDone(data);
        }
    }
}
