/*
 * Shows the logged-in user's full name and username from the session at once. It then runs
 * AccountInformationTask for the session's user id and shows the session again when the task ends.
 * The task's onDone uses the returned account only to log a null one, so what is shown always
 * comes from the session. The login button opens LoginFragment filled in with the session's
 * e-mail, and the account is redrawn once the fragment reports done.
 */
package com.beldavio.sound.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Account;
import com.beldavio.sound.fragment.LoginFragment;
import com.beldavio.sound.manager.SessionManager;
import com.beldavio.sound.worker.AccountInformationTask;

import timber.log.Timber;

/**
 * The logged-in account (opened by About's "Logged in as"): its name and e-mail from the session,
 * refreshed from the backend, and a button that logs in through the LoginFragment.
 */
public class AccountActivity extends BaseActivity {

    private static final String LOG_TAG = AccountActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView mUserFullName;
    private TextView mUserEmail;
    private View mProgressLoader;
    private SessionManager mSessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_account);
        }

        mUserFullName = (TextView) findViewById(R.id.label_user_full_name);
        mUserEmail = (TextView) findViewById(R.id.label_user_email);
        mProgressLoader = findViewById(R.id.loader_account);
        // Kept for the activity's life: showAccount, refreshAccount and showLogin all read the
        // session through it.
        mSessionManager = SessionManager.newInstance(this);

        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogin();
            }
        });

        // The stored details are drawn first, so the screen is filled while the refresh is still
        // running.
        showAccount();
        refreshAccount();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logged on every start, so coming back from another screen counts as a new display.
        getApplicationAnalytic().logPresentedDisplay(getString(R.string.title_activity_account));
    }

    /**
     * Shows the account the session holds.
     */
    private void showAccount() {
        Account account = mSessionManager.getUserDetails();
        mUserFullName.setText(account.getFullName());
        // The username is what goes into the e-mail label.
        mUserEmail.setText(account.getUsername());
    }

    /**
     * Fetches the session user's information, which the task stores in the session, then shows it.
     */
    private void refreshAccount() {
        AccountInformationTask task = new AccountInformationTask(this, mSessionManager.getUserId());
        task.setAccountInformationTaskListener(new AccountInformationTask.AccountInformationTaskListener() {
            @Override
            public void onStart() {
                mProgressLoader.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(String progressMessage) {
            }

            @Override
            public void onDone(Account account) {
                // The loader is hidden whether or not the fetch succeeded.
                mProgressLoader.setVisibility(View.GONE);
                if (account == null) {
                    Timber.tag(LOG_TAG).e("Account information not loaded");
                }
                // Reads the session again rather than the account passed in, so a failed fetch
                // leaves the stored details on screen.
                showAccount();
            }
        });
        // The task runs asynchronously; onCreate returns before it ends.
        task.execute();
    }

    /**
     * Opens the login dialog with the session's e-mail; once it reports done it is closed and the
     * account shown again.
     */
    private void showLogin() {
        final LoginFragment loginFragment = LoginFragment.newInstance();
        loginFragment.setUsername(mSessionManager.getUserEmail());
        loginFragment.setLoginListener(new LoginFragment.LoginListener() {
            @Override
            public void done() {
                loginFragment.dismiss();
                showAccount();
            }
        });
        loginFragment.show(getSupportFragmentManager(), LoginFragment.DIALOG_TAG);
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }
}
