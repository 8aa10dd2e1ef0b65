/*
 * In the background, checks the stored credentials against the server when the device has a
 * network connection, and passes a user-facing message to a listener. The account comes from the
 * session store, and AccountManager both performs the check and returns the message. Without
 * connectivity the check is skipped and the no-connection text is reported instead.
 */
package com.beldavio.sound.worker;

import android.app.Activity;
import android.os.AsyncTask;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Account;
import com.beldavio.sound.manager.AccountManager;
import com.beldavio.sound.manager.SessionManager;
import com.beldavio.sound.util.NetworkUtil;

public class CheckCredentialTask extends AsyncTask<Void, Void, String> {

    public interface CheckCredentialTaskListener {

        void onStart();

        void onDone(String message);
    }

    private Activity mActivity;
    private CheckCredentialTaskListener mCheckCredentialTaskListener;

    public CheckCredentialTask(Activity activity, CheckCredentialTaskListener checkCredentialTaskListener) {
        mActivity = activity;
        mCheckCredentialTaskListener = checkCredentialTaskListener;
    }

    @Override
    protected void onPreExecute() {
        if (mCheckCredentialTaskListener != null) {
            mCheckCredentialTaskListener.onStart();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        String message;

        if (NetworkUtil.isConnected(mActivity)) { // Check for network connectivity.
            Account account = SessionManager.newInstance(mActivity).getUserDetails();
            AccountManager accountManager = AccountManager.getInstance(mActivity);
            // The returned string goes unchanged to onDone, so the manager's message is the task's
            // whole result.
            message = accountManager.checkAndUpdateCredentials(account);
        } else {
            message = mActivity.getString(R.string.message_no_available_connection);
        }

        return message;
    }


    @Override
    protected void onPostExecute(String message) {
        if (mCheckCredentialTaskListener != null) {
            mCheckCredentialTaskListener.onDone(message);
        }
    }
}
