package com.beldavio.sound.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldavio.sound.data.model.Account;

import timber.log.Timber;

/**
 * Wraps the app's default shared preferences. Every instance from newInstance reads and writes the
 * same store, so a value applied through one instance is seen by all others.
 */
public class SessionManager {

    /*
     * * * * * * * * * *
     * CONSTANTS
     * * * * * * * * * *
     */

    // Log tag constant
    private static final String LOG_TAG = "SessionManager";

    // Preference name constants
    private static final String EXPIRATION_DATE = "expiration-date";
    private static final String CONTACT_INFORMATION_BUILD_NUMBER = "contact-info-build-number";
    private static final String HAVE_ASKED_LOCATION_PERMISSION = "have-asked-location";
    private static final String IS_LOGIN = "is-logged-in";
    private static final String SUBSCRIPTION_ID = "subscription-id";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String USER_FIRST_NAME = "user-first-name";
    private static final String USER_LAST_NAME = "user-last-name";
    private static final String USER_ID = "user-id";

    /*
     * * * * * * * * * *
     * VARIABLES
     * * * * * * * * * *
     */

    // Application context
    private Context mContext;

    // Shared data structures
    private SharedPreferences mSharedPreferences;
    /**
     * One editor is kept and reused for every write. apply() updates the in-memory store at once
     * and writes to disk in the background, so a getter called right after a setter already sees
     * the new value.
     */
    private SharedPreferences.Editor mEditor;
    /**
     * getUserDetails refills and returns this same object on every call, so an Account obtained
     * earlier changes when it is called again.
     */
    private Account mUser;

    /*
     * * * * * * * * * *
     * INITIALIZATION
     * * * * * * * * * *
     */

    /**
     * Session manager instantiation.
     */
    private SessionManager(Context context) {

        // Store the application context
        mContext = context.getApplicationContext();

        // Create a shared preference reference for the application
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Set the shared preferences editor
        mEditor = mSharedPreferences.edit();

        // Initialize user information
        mUser = new Account();
    }

    /*
     * * * * * * * * * *
     * SESSION UTILITY METHODS
     * * * * * * * * * *
     */

    /**
     * Create login session.
     */
    public void createSession(boolean isLoggedIn, Account userInfo) {

        // userInfo is dereferenced at once, so passing null throws NullPointerException before
        // anything is written.
        String username = userInfo.getUsername();
        String password = userInfo.getPassword();
        int subscriptionId = userInfo.getSubscriptionId();
        int userId = userInfo.getUserId();
        String expirationDate = userInfo.getExpirationDate();
        String userFirstName = userInfo.getFirstName();
        String userLastName = userInfo.getLastName();

        // All eight values are staged on the editor and go out in one apply, so they are stored
        // together.
        mEditor.putBoolean(IS_LOGIN, isLoggedIn);
        mEditor.putString(USERNAME, username);
        mEditor.putString(PASSWORD, password);
        mEditor.putInt(SUBSCRIPTION_ID, subscriptionId);
        mEditor.putInt(USER_ID, userId);
        mEditor.putString(EXPIRATION_DATE, expirationDate);
        mEditor.putString(USER_FIRST_NAME, userFirstName);
        mEditor.putString(USER_LAST_NAME, userLastName);

        mEditor.apply();
    }

    /**
     * Destroy login session
     */
    public void destroySession() {

        // Delete all stored preferences
        mEditor.clear();
        // clear() removes every key in the default preferences, not only the login fields. The
        // location-permission flag and the contact information build number are lost too.
        mEditor.apply();
    }

    /**
     * Retrieve user's previously set session details.
     */
    public Account getUserDetails() {
        String username = getUserEmail();
        String password = getUserPassword();
        String userFirstName = getUserFirstName();
        String userLastName = getUserLastName();

        // Defaults when nothing is stored: subscription id 0, user id -1, and null for the
        // strings. The user id default matches getUserId.
        int subscriptionId = mSharedPreferences.getInt(SUBSCRIPTION_ID, 0);
        int userId = mSharedPreferences.getInt(USER_ID, -1);
        String expirationDate = mSharedPreferences.getString(EXPIRATION_DATE, null);

        mUser.setUsername(username);
        mUser.setPassword(password);
        mUser.setSubscriptionId(subscriptionId);
        mUser.setExpirationDate(expirationDate);
        mUser.setUserId(userId);
        mUser.setFirstName(userFirstName);
        mUser.setLastName(userLastName);

        // Return user object
        return mUser;
    }

    /**
     * Returns false when the flag was never set or after destroySession. Each call also logs the
     * stored username.
     */
    public boolean isLoggedIn() {

        // Check login flag
        boolean isLoggedIn = mSharedPreferences.getBoolean(IS_LOGIN, false);

        String message = (isLoggedIn ? "Logged In (" : "Not Logged In (")
                + getUserEmail() + ")";
        Timber.tag(LOG_TAG).e(message);

        // Return the login flag state
        return isLoggedIn;
    }

    /*
     * * * * * * * * * *
     * METHODS
     * * * * * * * * * *
     */

    /**
     * Set the user's first name.
     *
     * @param userFirstName - The user's first name
     */
    public void setUserFirstName(String userFirstName) {

        // Set the user first name
        mEditor.putString(USER_FIRST_NAME, userFirstName);
        mEditor.apply();
    }

    /**
     * Retrieve the user's first name.
     *
     * @return - The user's first name
     */
    public String getUserFirstName() {

        // Return the user first name
        return mSharedPreferences.getString(USER_FIRST_NAME, null);
    }

    /**
     * Set the user's last name.
     *
     * @param userLastName - The user's last name
     */
    public void setUserLastName(String userLastName) {

        // Set the user last name
        mEditor.putString(USER_LAST_NAME, userLastName);
        mEditor.apply();
    }

    /**
     * Retrieve the user's last name.
     *
     * @return - The user's last name
     */
    public String getUserLastName() {

        // Return the user last name
        return mSharedPreferences.getString(USER_LAST_NAME, null);
    }

    /**
     * Set the user's id.
     *
     * @param userId - The user's id
     */
    public void setUserId(int userId) {

        // Set the user id
        mEditor.putInt(USER_ID, userId);
        mEditor.apply();
    }

    /**
     * Retrieve the user's id.
     *
     * @return - The user's id
     */
    public int getUserId() {

        // Return the user id
        return mSharedPreferences.getInt(USER_ID, -1);
    }

    /**
     * Set the user's email.
     *
     * @param userEmail - The user's email
     */
    public void setUserEmail(String userEmail) {

        // Set the user email
        mEditor.putString(USERNAME, userEmail);
        // The email is written under the same key that createSession fills from getUsername, so
        // email and username are one stored value.
        mEditor.apply();
    }

    /**
     * Retrieve the user's email.
     *
     * @return - The user's email
     */
    public String getUserEmail() {

        // Return the user email
        return mSharedPreferences.getString(USERNAME, null);
    }

    /**
     * Set the user's password.
     *
     * @param userPassword - The user's password
     */
    public void setUserPassword(String userPassword) {

        // Set the user password
        mEditor.putString(PASSWORD, userPassword);
        mEditor.apply();
    }

    /**
     * Retrieve the user's password.
     *
     * @return - The user's password
     */
    public String getUserPassword() {

        // Return the user password
        return mSharedPreferences.getString(PASSWORD, null);
    }

    /**
     * Sets the state of whether the user has been asked
     * to give location permissions.
     *
     * @param haveAsked - True if asked or false if not
     */
    public void setHaveAskedLocationPermission(boolean haveAsked) {

        // Set the state
        mEditor.putBoolean(HAVE_ASKED_LOCATION_PERMISSION, haveAsked);
        // The flag stays set until destroySession clears the whole store.
        mEditor.apply();
    }

    /**
     * Gets the state of whether the user has been asked
     * to give location permissions.
     *
     * @return True if asked or false if not
     */
    public boolean haveAskedLocationPermission() {

        // Return the state
        return mSharedPreferences.getBoolean(HAVE_ASKED_LOCATION_PERMISSION, false);
    }

    /**
     * Set the contact information's build number.
     *
     * @param contactInformationBuildNumber - The contact information's build number
     */
    public void setContactInformationBuildNumber(int contactInformationBuildNumber) {

        // Set the contact information build number
        mEditor.putInt(CONTACT_INFORMATION_BUILD_NUMBER, contactInformationBuildNumber);
        // Until a number is first stored, the getter returns -1.
        mEditor.apply();
    }

    /**
     * Retrieve the contact information's build number.
     *
     * @return - The contact information's build number
     */
    public int getContactInformationBuildNumber() {

        // Return the contact information's build number
        return mSharedPreferences.getInt(CONTACT_INFORMATION_BUILD_NUMBER, -1);
    }

    /*
     * * * * * * * * * *
     * INSTANCE CREATION
     * * * * * * * * * *
     */

    /**
     * Returns a new instance of this session manager.
     *
     * @param context - The application's context
     * @return A new session manager instance.
     */
    public static SessionManager newInstance(Context context) {

        // Return a new instance
        return new SessionManager(context);
    }

}
