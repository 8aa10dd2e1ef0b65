/*
 * Checks an account's status against the server and keeps the local session in step with the
 * answer. A single shared instance is built on the first request. Each later getInstance call
 * swaps in a ServerRequest for the given activity, so the status URL comes from the latest caller.
 * checkAndUpdateCredentials fetches that URL and parses the CSV reply into fields. It then either
 * fills the account and creates a session, or destroys the session, and returns SUCCESS or an
 * error message.
 */
package com.beldavio.sound.manager;

import android.app.Activity;
import android.util.Log;

import com.beldavio.sound.data.model.Account;
import com.beldavio.sound.parser.CsvParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import timber.log.Timber;

public class AccountManager {
    private static final String LOG_TAG = "AccountManager";

    public static final String SUCCESS = "success";
    public static final String ERROR_CONNECT = "Can't connect to the server.";

    /**
     * Created lazily in getInstance with no locking.
     */
    private static AccountManager instance = null;

    private ServerRequest mServerRequest;
    private SessionManager mSession;
    private String mFormat;

    // 10 seconds
    private static final int CHECK_CREDENTIAL_CONNECT_TIMEOUT = 10 * 1000;
    // 10 seconds
    private static final int CHECK_CREDENTIAL_READ_TIMEOUT = 10 * 1000;

    /**
     * Constructor of the {@link AccountManager}.
     * Use {@link AccountManager#getInstance(android.app.Activity)} instead.
     */
    private AccountManager(Activity activity, String format) {
        mSession = SessionManager.newInstance(activity);
        mServerRequest = ServerRequest.newInstance(activity);
        this.mFormat = format;
    }

    /**
     * Gets the single instance of {@link com.beldavio.sound.manager.AccountManager}.<br />
     *
     * @param activity the activity
     *
     * @return single instance of {@link com.beldavio.sound.manager.AccountManager}
     */
    public static AccountManager getInstance(Activity activity) {
        return getInstance(activity, "sampleformat");
    }

    /**
     * The format passed here is kept only by the first call that creates the instance; later calls
     * return that same instance, with its status check pointed at the session's current account.
     */
    private static AccountManager getInstance(Activity activity, String format) {
        if (instance == null) {
            instance = new AccountManager(activity, format);
        }
        // Replaced on every call, while mSession keeps the SessionManager from the activity that
        // first created the instance.
        instance.mServerRequest = ServerRequest.newInstance(activity);
        return instance;
    }

    /**
     * Check credential.
     *
     * @param account the account
     *
     * @return the error message
     */
    public String checkAndUpdateCredentials(Account account) {
        List<String> list = null;
        String error = SUCCESS;
        String returnString;

        String url = mServerRequest.getAccountStatusUrl();

        try {
            URL u = new URL(url);
            URLConnection urlConnection = u.openConnection();
            urlConnection.setConnectTimeout(CHECK_CREDENTIAL_CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(CHECK_CREDENTIAL_READ_TIMEOUT);

            // The timeouts must be set before this call, which opens the connection; either one
            // expiring raises an IOException that ends as ERROR_CONNECT.
            InputStream is = urlConnection.getInputStream();
            try {
                returnString = CsvParser.readReturn(is);
            } finally {
                // Closed in finally so the stream is released even when parsing throws.
                is.close();
            }

            // A null or empty reply leaves list null, which is reported as ERROR_CONNECT rather
            // than as a server message.
            if (!(returnString == null || returnString.equals(""))) {
                list = CsvParser.convertReturnToList(returnString);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        } catch (IOException e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        } catch (Exception e) {
            e.printStackTrace();
            Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
        }

        if (list != null) {
            // Exactly four fields mean an active account: for a reply parsed as [a, 12, b, c], the
            // subscription id becomes 12, the expiration date becomes c, and a logged-in session
            // is stored. Any other count clears the session and returns the first field as the
            // server's error text.
            if (list.size() == 4) {
                account.setSubscriptionId(Integer.parseInt(list.get(1)));
                account.setExpirationDate(list.get(3));
                error = SUCCESS;
                mSession.createSession(true, account);
            } else {
                mSession.destroySession();
                error = list.get(0);
            }
        } else {
            error = ERROR_CONNECT;
        }

        return error;
    }
}
