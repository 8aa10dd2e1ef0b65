/*
 * Shows a dialog where the user enters a username and retypes a short code shown on screen, then
 * asks a ResetPasswordTask to reset that account's password. onCreateView builds the form and
 * generates the code, and the reset button passes both inputs to resetPassword. resetPassword
 * checks them locally before starting the task, and the task's listener drives the loader, the
 * button state and the result alerts. A caller may call setUsername and setLoginFragment before
 * the view is created: the username pre-fills the field and, on success, is handed back to the
 * login fragment. onCreateDialog and onStart shape the window with no title bar and 95% of the
 * visible width.
 */
package com.beldavio.sound.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldavio.sound.R;
import com.beldavio.sound.util.RandomStringGenerator;
import com.beldavio.sound.worker.ResetPasswordTask;

public class ForgotPasswordFragment extends DialogFragment {

    /**
     * Length of the code the user must copy back, passed to RandomStringGenerator.generate.
     */
    private static final int CODE_LENGTH = 5;

    public static final String DIALOG_TAG = "reset-dialog";

    /**
     * Kept as a field because the task listener toggles it after onCreateView has returned.
     */
    private Button mButtonReset;

    /**
     * Kept as a field so the task listener can show and hide it while the request runs.
     */
    private ProgressBar mProgressDialog;

    /**
     * Set by setUsername and read only when the view is created, so setting it afterwards does not
     * change the field already on screen.
     */
    private String username;

    /**
     * The code currently displayed; resetPassword compares the typed code against it.
     */
    private String code;

    /**
     * Optional; it receives the username after a successful reset.
     */
    private LoginFragment loginFragment;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflating through a wrapper themed with AppTheme makes the form's views resolve their
        // styles from that theme.
        Context theme = new ContextThemeWrapper(getActivity(), R.style.AppTheme);

        LayoutInflater localInflater = inflater.cloneInContext(theme);

        View inflatedView = localInflater.inflate(R.layout.fragment_forgot_password, container, false);

        TextView codeHolder = (TextView) inflatedView.findViewById(R.id.code_holder);

        mProgressDialog = (ProgressBar) inflatedView.findViewById(R.id.loader_reset);

        final EditText inputCode = (EditText) inflatedView.findViewById(R.id.input_code);

        final EditText inputUsername = (EditText) inflatedView.findViewById(R.id.input_username);

        mButtonReset = (Button) inflatedView.findViewById(R.id.button_text_reset);

        if (username != null) {
            inputUsername.setText(username);
        }

        // A fresh code is made each time the view is created, so after the dialog is recreated the
        // user must copy the newly shown code.
        code = RandomStringGenerator.generate(CODE_LENGTH);

        codeHolder.setText(code);

        mButtonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Both texts are read at tap time, not when the listener is set.
                resetPassword(inputUsername.getText().toString(), inputCode.getText().toString());
            }
        });

        return inflatedView;
    }

    /**
     * The checks run in order: an empty username alerts first, then a code mismatch, and the task
     * starts only when both pass. The parameter named email holds whatever the username field
     * contained.
     */
    public void resetPassword(final String email, final String pendingCode) {
        // trim makes a username of only spaces, such as "   ", count as empty.
        if (email.trim().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_title_reset_failed);
            builder.setMessage(R.string.welcome_empty_username);
            builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else if (!pendingCode.equals(code)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_title_reset_failed);
            builder.setMessage(R.string.dialog_message_invalid_code);
            builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            ResetPasswordTask task = new ResetPasswordTask(email);
            task.setResetPasswordTaskListener(new ResetPasswordTask.ResetPasswordTaskListener() {
                @Override
                public void onStart() {
                    // Disabling the button keeps a second tap from starting another task while
                    // this one runs; onDone enables it again.
                    mProgressDialog.setVisibility(View.VISIBLE);
                    mButtonReset.setEnabled(false);
                }

                @Override
                public void onProgress(final String progress) {
                }

                @Override
                public void onDone(final ResetPasswordTask.Return result) {
                    // The dialog was closed or recreated while the task ran: there is no screen to answer on.
                    if (getActivity() == null) {
                        return;
                    }
                    mProgressDialog.setVisibility(View.GONE);
                    mButtonReset.setEnabled(true);
                    // Status -1 shows a fixed no-access message, 0 shows the message the task
                    // returned and 1 reports success; any other status only hides the loader and
                    // enables the button.
                    if (result.status == -1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.dialog_title_reset_failed);
                        builder.setMessage(R.string.dialog_message_reset_no_access);
                        builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();

                    } else if (result.status == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.dialog_title_reset_failed);
                        builder.setMessage(result.message);
                        builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else if (result.status == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.dialog_title_reset_success);
                        builder.setMessage(R.string.dialog_message_reset_success);
                        builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The order is to close the alert, pass the username to the login
                                // fragment, then close this reset dialog itself.
                                dialog.dismiss();
                                if (loginFragment != null) {
                                    loginFragment.setUsername(email);
                                }
                                getDialog().dismiss();
                            }
                        });
                        builder.show();
                    }
                }
            });
            task.execute();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The no-title feature must be requested before the dialog's content is set, which the
        // DialogFragment does later, so it is requested right after the dialog is created.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, so its window exists and its layout can be set
        // afterwards.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Rect bounds = new Rect();
            // The width comes from the activity window's visible frame. A 1080 px frame gives
            // (int) 1026.0 = 1026 px, while the height wraps the content.
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);
            float dialogWidth = bounds.width() * 0.95f;
            dialog.getWindow().setLayout((int) dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setLoginFragment(final LoginFragment fragment) {
        this.loginFragment = fragment;
    }
}
