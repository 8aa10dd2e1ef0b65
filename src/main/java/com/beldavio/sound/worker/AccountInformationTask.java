/*
 * Fetches one user's account details from the server on a background thread and parses the XML
 * reply into an Account. It then copies the name and password into the session store before
 * handing the result to a listener. The request URL is built once in the constructor from the user
 * id. onStart and onDone run on the UI thread around the background work. Failures are logged and
 * not rethrown, so onDone receives a possibly null Account.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.beldavio.sound.data.model.Account;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.manager.SessionManager;
import com.beldavio.sound.parser.UserInformationParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class AccountInformationTask extends AsyncTask<Void, String, Account> {

    public static final String LOG_TAG = "AccountInformationTask";
    /**
     * Both timeouts are in milliseconds: 10 seconds to connect and 20 seconds to read the reply.
     */
    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 20000;

    public interface AccountInformationTaskListener {

        void onStart();

        void onProgress(String progressMessage);

        void onDone(Account account);
    }

    private Activity mActivity;
    private SessionManager mSessionManager;
    private AccountInformationTaskListener mAccountInformationTaskListener;
    private int mUserId;
    private String mURL;

    /**
     * The session store and request URL are resolved here, on the calling thread, so the activity
     * must already be usable when the task is constructed.
     */
    public AccountInformationTask(Activity activity, int userId) {
        mActivity = activity;
        mUserId = userId;
        mSessionManager = SessionManager.newInstance(mActivity);
        mURL = ServerRequest.getGetUserInformationUrl(mUserId);
    }

    public void setAccountInformationTaskListener(AccountInformationTaskListener listener) {
        mAccountInformationTaskListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mAccountInformationTaskListener != null) {
            mAccountInformationTaskListener.onStart();
        }
    }

    @Override
    protected Account doInBackground(Void... params) {
        Timber.tag(LOG_TAG).e("Getting account information...");
        Timber.tag(LOG_TAG).e("User Information URL : %s", mURL);

        Account account = null;

        try {
            URL userURL = new URL(mURL);
            // No request method is set, so HttpURLConnection sends its default GET.
            HttpURLConnection userURLConnection = (HttpURLConnection) userURL.openConnection();
            userURLConnection.setConnectTimeout(AccountInformationTask.CONNECT_TIMEOUT);
            userURLConnection.setReadTimeout(AccountInformationTask.READ_TIMEOUT);

            InputStream responseInputStream = null;

            try {
                // Returning here still runs the finally block, which disconnects; the listener
                // then receives null.
                if (userURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                responseInputStream = userURLConnection.getInputStream();
                account = UserInformationParser.parse(responseInputStream);
                // These writes happen on the background thread before onPostExecute, so by the
                // time onDone runs the session already holds the fetched name and password.
                mSessionManager.setUserFirstName(account.getFirstName());
                mSessionManager.setUserLastName(account.getLastName());
                mSessionManager.setUserPassword(account.getPassword());
            } finally {
                Timber.tag(LOG_TAG).e("Closing connection to the server...");
                // The stream is still null when the status check returned early, hence the guard
                // before closing.
                if (responseInputStream != null) {
                    responseInputStream.close();
                }
                userURLConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        } catch (IOException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        } catch (ParseException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        }

        return account;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first progress string is forwarded, so values must hold at least one element.
        if (mAccountInformationTaskListener != null) {
            mAccountInformationTaskListener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Account account) {
        if (mAccountInformationTaskListener != null) {
            mAccountInformationTaskListener.onDone(account);
        }
    }
}
