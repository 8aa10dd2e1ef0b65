/*
 * Shows a login dialog that takes a username and password, runs LoginTask, and on success runs
 * AccountInformationTask before notifying the caller. Callers create it with newInstance and may
 * pre-fill the username with setUsername, before or after the view exists. They may also attach a
 * WelcomeScreenFragment and a LoginListener. The progress bar and login button are shared by both
 * tasks' callbacks: each task shows the bar and disables the button when it starts, and reverses
 * this when it finishes. On success the session's profile data goes into the attached welcome
 * screen, whose fields are then locked, and the listener's done is called.
 */
package com.beldavio.sound.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Account;
import com.beldavio.sound.manager.SessionManager;
import com.beldavio.sound.worker.AccountInformationTask;
import com.beldavio.sound.worker.LoginTask;

public class LoginFragment extends DialogFragment {

    /**
     * Callback fired after the account-information step finishes, whether or not an account came
     * back; failed logins never reach it.
     */
    public interface LoginListener {
        void done();
    }

    public static final String DIALOG_TAG = "login-dialog";
    private SessionManager mSessionManager;
    private Button mLoginButton;
    private ProgressBar mProgressDialog;
    /**
     * Username to pre-fill; held here so that a value set before the view exists is applied in
     * onCreateView.
     */
    private String username;
    /**
     * Optional target for the signed-in user's details; when null, setAccountInformation does
     * nothing.
     */
    private WelcomeScreenFragment mWelcomeScreenFragment;
    private LoginFragment.LoginListener mLoginListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Wrapping the activity in AppTheme and cloning the inflater makes the layout's widgets
        // use that theme rather than the dialog window's theme.
        Context context = new ContextThemeWrapper(getActivity(), R.style.AppTheme);

        LayoutInflater cloneInflater = inflater.cloneInContext(context);
        
        View view = cloneInflater.inflate(R.layout.fragment_login, container, false);

        final EditText inputUsername = (EditText) view.findViewById(R.id.input_username);
        final EditText inputPassword = (EditText) view.findViewById(R.id.input_password);
        mLoginButton = (Button) view.findViewById(R.id.button_login);
        Button buttonForgotPassword = (Button) view.findViewById(R.id.button_forgot_password);
        // A new SessionManager is built on each view creation; login later reads the user id and
        // profile fields from it after LoginTask succeeds.
        mSessionManager = SessionManager.newInstance(getActivity());
        mProgressDialog = (ProgressBar) view.findViewById(R.id.loader_login);

        inputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The cursor is hidden when the keyboard's Done action fires; returning false
                // still lets the platform apply its default handling for the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    inputPassword.setCursorVisible(false);
                }
                return false;
            }
        });

        inputPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch brings the cursor back; returning false leaves the touch to the
                // EditText so focus and selection still work.
                inputPassword.setCursorVisible(true);
                return false;
            }
        });

        // Applies a username passed through setUsername before the view existed.
        if (username != null) {
            inputUsername.setText(username);
        }

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read at click time, not when the view was built; empty fields are not
                // checked here and go to LoginTask as empty strings.
                String username = inputUsername.getText().toString();
                String password = inputPassword.getText().toString();

                login(username, password);
            }
        });

        buttonForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();

                ForgotPasswordFragment forgotPasswordFragment = ForgotPasswordFragment.newInstance();
                // The current username text and this fragment are handed over so the
                // forgotten-password dialog starts with that name and can refer back to this
                // dialog.
                forgotPasswordFragment.setUsername(inputUsername.getText().toString());
                forgotPasswordFragment.setLoginFragment(LoginFragment.this);
                forgotPasswordFragment.show(fm, ForgotPasswordFragment.DIALOG_TAG);
            }
        });
        
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // A window feature must be requested before the dialog's content is set, which is why this
        // is done at creation rather than in onStart.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // getDialog is null when the fragment is embedded as a plain view instead of shown as a
        // dialog; sizing is then skipped.
        if (dialog != null) {

            Rect rectangle = new Rect();
            Window window = getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // Width is 95% of the activity's visible area, truncated by the int cast: a
            // 1080-pixel-wide frame gives 1026 pixels. Height follows the content.
            dialog.getWindow().setLayout((int) (rectangle.width() * 0.95f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static LoginFragment newInstance() {

        return new LoginFragment();
    }

    /**
     * Works before or after the view exists: the field covers the first case and the direct
     * setText covers the second.
     */
    public void setUsername(String username) {

        this.username = username;

        View view = getView();

        if (view != null) {

            EditText inputUsername = (EditText) view.findViewById(R.id.input_username);
            inputUsername.setText(username);
        }
    }

    public void setWelcomeScreenFragment(WelcomeScreenFragment welcomeScreenFragment) {

        this.mWelcomeScreenFragment = welcomeScreenFragment;
    }

    public void setLoginListener(LoginListener loginListener) {

        this.mLoginListener = loginListener;
    }

    /**
     * Two tasks run in sequence: LoginTask first, then AccountInformationTask for the session's
     * user id, but only after a successful status.
     */
    private void login(final String username, final String password) {

        LoginTask loginTask = new LoginTask(getActivity(), username, password);
        loginTask.setLoginTaskListener(new LoginTask.LoginTaskListener() {

            @Override
            public void onStart() {
                mProgressDialog.setVisibility(View.VISIBLE);
                mLoginButton.setEnabled(false);
            }

            @Override
            public void onDone(LoginTask.Return ret) {

                // The dialog was closed or recreated while the task ran: there is no screen to answer on.
                if (getActivity() == null) {
                    return;
                }

                mProgressDialog.setVisibility(View.GONE);
                mLoginButton.setEnabled(true);

                // Status 0 means the credentials were rejected and -1 means the account has no
                // access; any other value is treated as success.
                if (ret.status == 0) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(R.string.dialog_title_login_failed);
                    alertDialogBuilder.setMessage(R.string.dialog_message_login_failed);
                    alertDialogBuilder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    // The alert is built on the activity, so it appears over this dialog, and the
                    // login dialog stays open for another attempt.
                    alertDialogBuilder.show();

                } else if (ret.status == -1) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(R.string.dialog_title_login_failed);
                    alertDialogBuilder.setMessage(R.string.dialog_message_login_failed_no_access);
                    alertDialogBuilder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    alertDialogBuilder.show();

                } else {

                    // The user id comes from the session manager rather than from the login
                    // result.
                    AccountInformationTask accountInformationTask = new AccountInformationTask(getActivity(), mSessionManager.getUserId());
                    accountInformationTask.setAccountInformationTaskListener(new AccountInformationTask.AccountInformationTaskListener() {

                        @Override
                        public void onStart() {
                            mProgressDialog.setVisibility(View.VISIBLE);
                            mLoginButton.setEnabled(false);
                        }

                        @Override
                        public void onProgress(String progress) {

                        }

                        @Override
                        public void onDone(Account account) {
                            mProgressDialog.setVisibility(View.GONE);
                            mLoginButton.setEnabled(true);

                            // A null account skips filling the welcome screen but still reaches
                            // the listener below.
                            if (account != null) {

                                setAccountInformation(password);
                            }

                            if (mLoginListener != null) {

                                mLoginListener.done();
                            }
                        }
                    });
                    accountInformationTask.execute();
                }
            }

            @Override
            public void onProgress(String message) {

            }
        });
        loginTask.execute();
    }

    /**
     * Copies first name, last name and email from the session and the typed password into the
     * welcome screen, then calls disableFields(true) on it; nothing happens when no welcome screen
     * is attached.
     */
    private void setAccountInformation(String password) {

        if (mWelcomeScreenFragment != null) {

            mWelcomeScreenFragment.setFirstName(mSessionManager.getUserFirstName());
            mWelcomeScreenFragment.setLastName(mSessionManager.getUserLastName());
            mWelcomeScreenFragment.setEmail(mSessionManager.getUserEmail());
            mWelcomeScreenFragment.setPassword(password);
            mWelcomeScreenFragment.disableFields(true);
        }
    }
}
