package com.beldavio.sound.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.beldavio.sound.Backend;
import com.beldavio.sound.R;
import com.beldavio.sound.TestUtil;
import com.beldavio.sound.fragment.ForgotPasswordFragment;
import com.beldavio.sound.fragment.LoginFragment;
import com.beldavio.sound.fragment.WelcomeScreenFragment;
import com.beldavio.sound.manager.AccountManager;
import com.beldavio.sound.manager.SessionManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * The account the welcome screen leaves logged in; tests compare the account screen's email
     * label and the login dialog's prefilled username against it.
     */
    private static final String DEFAULT_USER = "default.user@mail.example";

    @BeforeClass
    public static void startBackend() throws Exception {
        // Backend.start returns at once when the port already answers, so every test class may
        // call it.
        Backend.start();
    }

    /**
     * AccountManager keeps one instance for the process, but Robolectric gives each test a new
     * application (and session store), so the instance of an earlier test is dropped.
     */
    @Before
    public void dropAccountManagerOfEarlierTests() throws Exception {
        // Setting the static field to null makes the next AccountManager use create a new instance
        // for this test's application; the field is looked up by its name as a string, so renaming
        // it in AccountManager makes every test here fail with NoSuchFieldException.
        Field instance = AccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The welcome screen sets the default user's session, then About's "Logged in as" opens the account. */
    private static AccountActivity open() {
        // Only set up for its side effect and then discarded; it runs first so the account screen
        // finds the session when it is created.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        return Robolectric.buildActivity(AccountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)).setup().get();
    }

    private static String text(View parent, int id) {
        // Casts to TextView, so an id that names another kind of view throws ClassCastException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static LoginFragment openLogin(AccountActivity activity) {
        activity.findViewById(R.id.button_login).performClick();
        // Idling lets the dialog fragment's transaction commit; without it findFragmentByTag would
        // find nothing yet.
        shadowOf(Looper.getMainLooper()).idle();
        return (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.DIALOG_TAG);
    }

    /** Logs in through the dialog and returns the dialog that follows, if any. */
    private static Dialog login(LoginFragment login, String username, String password) throws Exception {
        // Captured before the click so that a dialog left over from an earlier attempt isn't taken
        // for this attempt's answer.
        final Dialog before = ShadowDialog.getLatestDialog();
        ((TextView) login.getView().findViewById(R.id.input_username)).setText(username);
        ((TextView) login.getView().findViewById(R.id.input_password)).setText(password);
        login.getView().findViewById(R.id.button_login).performClick();
        // Stops on either outcome, a new dialog for a refused login or the login fragment removed
        // for an accepted one; if neither comes, idleUntil fails after 15 seconds.
        TestUtil.idleUntil(() -> ShadowDialog.getLatestDialog() != before || !login.isAdded());
        // Null means the login went through without any dialog.
        return ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void showsTheSessionAccountRefreshedFromTheBackend() throws Exception {
        final AccountActivity activity = open();

        assertEquals("Account", activity.getSupportActionBar().getTitle());
        assertEquals(DEFAULT_USER, text(activity.getWindow().getDecorView(), R.id.label_user_email));
        // The full name arrives only after the background refresh, so the wait polls the label;
        // the email is asserted at once because it comes from the session.
        TestUtil.idleUntil(() -> "Default User".equals(text(activity.getWindow().getDecorView(), R.id.label_user_full_name)));
    }

    @Test
    public void wrongPasswordUnknownAccountAndNoSubscriptionEachEndInTheLoginFailedDialog() throws Exception {
        AccountActivity activity = open();
        LoginFragment login = openLogin(activity);
        assertEquals(DEFAULT_USER, text(login.getView(), R.id.input_username));

        // All three attempts reuse the same open login dialog, and the loop checks that it stays
        // added after each failure dialog is dismissed.
        String[][] attempts = {
                {"jane.doe@mail.example", "wrong"},
                {"nobody@mail.example", "secret123"},
                // right password, but the subscription check answers "No active subscription"
                {DEFAULT_USER, "DEFAULT_USER_PASSWORD_PLACEHOLDER"}};
        for (String[] attempt : attempts) {
            Dialog failed = login(login, attempt[0], attempt[1]);
            // The attempt's username is the assertion message, so a failure names the case that
            // broke.
            assertEquals(attempt[0], "Wrong username or password.", text(failed.getWindow().getDecorView(), android.R.id.message));
            failed.dismiss();
            assertTrue(attempt[0], login.isAdded());
        }
        // None of the three attempts may leave a session logged in.
        assertFalse(SessionManager.newInstance(activity).isLoggedIn());
    }

    @Test
    public void afterARefusedAccountAnAccountTheTestMarkedSubscribedLogsInAndIsShown() throws Exception {
        // Written before the activity opens so the backend already counts the account as
        // subscribed; start deletes the file only when it launches the server itself.
        Backend.markSubscribed("jane.doe@mail.example");
        final AccountActivity activity = open();
        LoginFragment login = openLogin(activity);

        // the subscription check of the next login asks about that account, not the first one
        login(login, DEFAULT_USER, "DEFAULT_USER_PASSWORD_PLACEHOLDER").dismiss();
        // Null confirms no dialog followed, so the login succeeded and closed the fragment, as the
        // next line checks.
        assertEquals(null, login(login, "jane.doe@mail.example", "secret123"));
        assertFalse(login.isAdded());
        View screen = activity.getWindow().getDecorView();
        assertEquals("Jane Doe", text(screen, R.id.label_user_full_name));
        assertEquals("jane.doe@mail.example", text(screen, R.id.label_user_email));
        assertEquals(1001, SessionManager.newInstance(activity).getUserId());
    }

    @Test
    public void forgotPasswordResetsAKnownEmailAndTellsAnUnknownOne() throws Exception {
        AccountActivity activity = open();
        LoginFragment login = openLogin(activity);
        login.getView().findViewById(R.id.button_forgot_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment reset = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ForgotPasswordFragment.DIALOG_TAG);
        View form = reset.getView();
        assertEquals(DEFAULT_USER, text(form, R.id.input_username));

        ((TextView) form.findViewById(R.id.input_code)).setText(text(form, R.id.code_holder));
        // Runs with the code copied into input_code just above; the second reset below reuses that
        // code and changes only the email.
        AlertDialog answer = resetPassword(form);
        assertEquals("Password reset", shadowOf(answer).getTitle().toString());
        assertEquals("Check your e-mail to reset your password.", shadowOf(answer).getMessage().toString());
        answer.dismiss();

        ((TextView) form.findViewById(R.id.input_username)).setText("nobody@mail.example");
        answer = resetPassword(form);
        assertEquals("Password reset failed", shadowOf(answer).getTitle().toString());
        // The unknown email gets the failure title and the backend's message.
        assertEquals("No account is registered with this email address", shadowOf(answer).getMessage().toString());
    }

    @Test
    public void closingTheLoginOrResetDialogWhileItsTaskRunsLeavesTheScreenStanding() throws Exception {
        AccountActivity activity = open();
        LoginFragment login = openLogin(activity);
        ((TextView) login.getView().findViewById(R.id.input_password)).setText("wrong");
        login.getView().findViewById(R.id.button_login).performClick();
        // Clicked while the login task is still pending, so the reset dialog opens on top of the
        // login dialog.
        login.getView().findViewById(R.id.button_forgot_password).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment reset = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ForgotPasswordFragment.DIALOG_TAG);
        View form = reset.getView();
        ((TextView) form.findViewById(R.id.input_code)).setText(text(form, R.id.code_holder));
        // Starts the reset task as well, so both tasks are queued when the dialogs close.
        form.findViewById(R.id.button_text_reset).performClick();

        // Both dialogs are dismissed before their tasks deliver results; finishBackgroundWork then
        // lets those results arrive with no dialog attached, and the last assertion checks the
        // activity still shows the default user.
        reset.dismiss();
        login.dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
        TestUtil.finishBackgroundWork();
        assertEquals(DEFAULT_USER, text(activity.getWindow().getDecorView(), R.id.label_user_email));
    }

    @Test
    public void theSignUpFormTakesAnEmailThatEndsInASpace() {
        WelcomeScreenFragment form = WelcomeScreenFragment.newInstance(WelcomeScreenFragment.ScreenType.FORM_SCREEN);
        // open() only supplies a host activity; commitNow adds the form at once so its view exists
        // for the lines that follow.
        open().getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
        ((TextView) form.getView().findViewById(R.id.input_first_name)).setText("Pat");
        ((TextView) form.getView().findViewById(R.id.input_last_name)).setText("Newman");
        ((TextView) form.getView().findViewById(R.id.input_email)).setText("pat@mail.example ");
        ((TextView) form.getView().findViewById(R.id.input_password)).setText("secret123");
        // The trailing space in the email must not stop validation.
        assertEquals(WelcomeScreenFragment.Validation.VALIDATED, form.validateForm());
    }

    private static AlertDialog resetPassword(View form) throws Exception {
        // The latest AlertDialog before the click is the baseline, so the wait ends only on the
        // answer to this reset.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.button_text_reset).performClick();
        TestUtil.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
