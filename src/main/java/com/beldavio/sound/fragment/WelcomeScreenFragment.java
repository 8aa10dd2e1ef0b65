/*
 * Renders one page of a welcome flow in one of three layouts, chosen by the ScreenType stored in
 * the fragment arguments: a plain final page, a sign-up form, or a default page built from image,
 * title, description and background color resource ids. The newInstance factories pack the type
 * and ids into the arguments, and onCreateView reads them back, inflates the matching layout and
 * binds it. On the form, stored session names and email prefill the fields, and the inputs are
 * locked while the session is logged in. Callers reach the form through the validate, getter,
 * setter and disable methods, which look the inputs up in the current view on each call and only
 * act on a form screen whose view exists.
 */
package com.beldavio.sound.fragment;

import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldavio.sound.R;
import com.beldavio.sound.activity.WelcomeActivity;
import com.beldavio.sound.manager.SessionManager;

/**
 * Fragment for rendering a welcome screen
 */
public class WelcomeScreenFragment extends Fragment {

    // This is the pager type to render
    public enum ScreenType {
        /**
         * Inflates the welcome_jumper layout and binds nothing in it, so no resource ids are read
         * for this type.
         */
        FINAL_SCREEN,
        /**
         * The only type that creates mSessionManager and supports the form accessors below; every
         * other type makes them no-ops or return null or MISSING_ALL.
         */
        FORM_SCREEN,
        DEFAULT_SCREEN
    }

    // Form fill states for the user form
    public enum Validation {
        /**
         * Returned when all four inputs are blank, and also whenever the fragment is not a form
         * screen or its view has not been created.
         */
        MISSING_ALL,
        MISSING_FIRST_NAME,
        MISSING_LAST_NAME,
        MISSING_EMAIL,
        INVALID_EMAIL,
        MISSING_PASSWORD,
        VALIDATED
    }

    // The string key for the pager type
    public static final String DATA_SCREEN_TYPE = "data-screen-type";

    // The string key for the pager screen image
    public static final String DATA_IMAGE_ID = "data-image-id";

    // The string key for the pager screen title resource id
    public static final String DATA_TITLE_ID = "data-header-id";

    // The string key for the pager screen description resource id
    public static final String DATA_DESCRIPTION_ID = "data-description-id";

    // The string key for the pager screen background color resource id
    public static final String DATA_BACKGROUND_COLOR_ID = "data-color-id";

    // This is the pager type to render
    private ScreenType mScreenType;

    // Internal, inflated view for a default screen
    private ImageView mImageView;
    private TextView mTitle;
    private TextView mDescription;
    /**
     * Each id uses -1 to mean unset, and the default screen skips any id equal to -1. Form screens
     * are built with all four ids set to -1.
     */
    private int mImageId = -1;
    private int mTitleId = -1;
    private int mDescriptionId = -1;
    private int mBackgroundColorId = -1;

    // Internal session state manager
    private SessionManager mSessionManager;

    public WelcomeScreenFragment() {
        // Required empty public constructor
    }

    /**
     * Create a new instance of the form screen
     * @param screenType Unused; a form screen is always created
     * @return A new instance of the fragment
     */
    public static WelcomeScreenFragment newInstance(ScreenType screenType) {
        // Passes -1 for every resource id, because a form screen binds none of them.
        return newInstance(ScreenType.FORM_SCREEN, -1, -1, -1, -1);
    }

    /**
     * Create a new instance of a default screen
     * @param itemImage An image resource id
     * @param itemTitle A string resource id for the title
     * @param itemDescription A string resource id for the description
     * @param colorId A color resource id for the background
     * @return A new instance of the fragment
     */
    public static WelcomeScreenFragment newInstance(@DrawableRes int itemImage, @StringRes int itemTitle, @StringRes int itemDescription, @ColorRes int colorId) {
        // Fixes the type to DEFAULT_SCREEN, the only type that uses the four resource ids.
        return newInstance(ScreenType.DEFAULT_SCREEN, itemImage, itemTitle, itemDescription, colorId);
    }

    /**
     * Static constructor for part of the welcome screen
     * @param screenType Type of screen to render
     * @param itemImage An image resource id
     * @param itemTitle A string resource id for the title
     * @param itemDescription A string resource id for the description
     * @param colorId A color resource id for the background
     * @return A new instance of the fragment
     */
    public static WelcomeScreenFragment newInstance(ScreenType screenType, @DrawableRes int itemImage, @StringRes int itemTitle, @StringRes int itemDescription, @ColorRes int colorId) {
        // State travels in the arguments Bundle rather than in fields, so the framework restores
        // the type and ids when it recreates the fragment.
        WelcomeScreenFragment fragment = new WelcomeScreenFragment();

        final Bundle args = new Bundle();
        args.putSerializable(DATA_SCREEN_TYPE, screenType);
        args.putInt(DATA_IMAGE_ID, itemImage);
        args.putInt(DATA_TITLE_ID, itemTitle);
        args.putInt(DATA_DESCRIPTION_ID, itemDescription);
        args.putInt(DATA_BACKGROUND_COLOR_ID, colorId);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup returnView = null;

        // The arguments are read again on every view creation, so the fragment must have been
        // built through a newInstance factory for getArguments() to hold the type and ids.
        mScreenType = (ScreenType) getArguments().getSerializable(DATA_SCREEN_TYPE);

        mImageId = getArguments().getInt(DATA_IMAGE_ID);
        mTitleId = getArguments().getInt(DATA_TITLE_ID);
        mDescriptionId = getArguments().getInt(DATA_DESCRIPTION_ID);
        mBackgroundColorId = getArguments().getInt(DATA_BACKGROUND_COLOR_ID);

        // Setup depending on the screen type
        switch (mScreenType) {

            // Final display screen
            case FINAL_SCREEN:
                returnView = (ViewGroup) inflater.inflate(R.layout.welcome_jumper, container, false);
                break;

            // User form screen
            case FORM_SCREEN:
                // Only form screens get a session manager, which onResume uses as its sign that
                // this is a form.
                mSessionManager = SessionManager.newInstance(getContext());

                returnView = (ViewGroup) inflater.inflate(R.layout.welcome_form, container, false);

                final EditText firstName = (EditText) returnView.findViewById(R.id.input_first_name);
                final EditText lastName = (EditText) returnView.findViewById(R.id.input_last_name);
                final EditText email = (EditText) returnView.findViewById(R.id.input_email);
                final EditText password = (EditText) returnView.findViewById(R.id.input_password);

                Button loginButton = (Button) returnView.findViewById(R.id.button_already_have_account);
                loginButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The click is forwarded only when the host is a WelcomeActivity. The
                        // email typed so far is passed along with this fragment, which the
                        // activity can use to fill the login step.
                        FragmentActivity activity = getActivity();
                        if (activity instanceof WelcomeActivity) {
                            ((WelcomeActivity) activity).showLogin(email.getText().toString(), WelcomeScreenFragment.this);
                        }
                    }

                });

                password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                       public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Pressing Done hides the cursor. Returning false leaves the default
                        // handling of the action in place.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            password.setCursorVisible(false);
                        }
                        return false;
                    }

                });

                password.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Touching the field shows the cursor again after Done hid it. Returning
                        // false lets the touch go on to normal focus and cursor handling.
                        password.setCursorVisible(true);
                        return false;
                    }

                });

                // Load session state
                String userFirstName = mSessionManager.getUserFirstName();
                String userLastName = mSessionManager.getUserLastName();
                String userEmail = mSessionManager.getUserEmail();

                // Each field is prefilled only when the session holds a value, so a null never
                // overwrites whatever the layout shows.
                if (userFirstName != null) {
                    firstName.setText(userFirstName);
                }

                if (userLastName != null) {
                    lastName.setText(userLastName);
                }

                if (userEmail != null) {
                    email.setText(userEmail);
                }

                if (mSessionManager.isLoggedIn()) {
                    disableFields(true);
                }

                break;

            // Default display screen
            case DEFAULT_SCREEN:
                // Inflate the view
                returnView = (ViewGroup) inflater.inflate(R.layout.fragment_welcome, container, false);

                mImageView = (ImageView) returnView.findViewById(R.id.img);
                mTitle = (TextView) returnView.findViewById(R.id.screen_heading);
                mDescription = (TextView) returnView.findViewById(R.id.screen_desc);

                // For example, a screen built with a real drawable id and a title id of -1 shows
                // the image but keeps the layout's own title text.
                if (mImageId != -1) {
                    mImageView.setImageResource(mImageId);
                }

                if (mTitleId != -1) {
                    mTitle.setText(mTitleId);
                }

                if (mDescriptionId != -1) {
                    mDescription.setText(mDescriptionId);
                }

                if (mBackgroundColorId != -1) {
                    // The color id is resolved to an actual color through ContextCompat before
                    // being applied to the root view.
                    returnView.setBackgroundColor(ContextCompat.getColor(getContext(), mBackgroundColorId));
                }

                break;

        }

        return returnView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null manager means this is not a form screen, so nothing is locked. For a form, the
        // lock is re-checked each time the page resumes, so logging in elsewhere is reflected
        // here.
        if (mSessionManager != null) {
            if (mSessionManager.isLoggedIn()) {
                disableFields(true);
            }
        }
    }

    public Validation validateForm() {
        // Non-form screens report MISSING_ALL rather than VALIDATED, so they never pass as a
        // completed form.
        if (mScreenType != ScreenType.FORM_SCREEN) {
            return Validation.MISSING_ALL;
        }

        // Check to see if all the fields have been filled
        View view = getView();
        if (view != null) {
            final EditText firstName = (EditText) view.findViewById(R.id.input_first_name);
            final EditText lastName = (EditText) view.findViewById(R.id.input_last_name);
            final EditText email = (EditText) view.findViewById(R.id.input_email);
            final EditText password = (EditText) view.findViewById(R.id.input_password);

            // Text is trimmed first, so a field holding only spaces counts as empty.
            boolean firstNameEmpty = firstName.getText().toString().trim().isEmpty();
            boolean lastNameEmpty = lastName.getText().toString().trim().isEmpty();
            boolean emailEmpty = email.getText().toString().trim().isEmpty();
            boolean passwordEmpty = password.getText().toString().trim().isEmpty();

            // Checks run in a fixed order and the first failure wins. For example, with a first
            // name and last name filled, email "abc" and an empty password, the result is
            // INVALID_EMAIL, because the email is checked before the password.
            if (firstNameEmpty && lastNameEmpty && emailEmpty && passwordEmpty) {
                return Validation.MISSING_ALL;
            } else if (firstNameEmpty) {
                return Validation.MISSING_FIRST_NAME;
            } else if (lastNameEmpty) {
                return Validation.MISSING_LAST_NAME;
            } else if (emailEmpty) {
                return Validation.MISSING_EMAIL;
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()) {
                return Validation.INVALID_EMAIL;
            } else if (passwordEmpty) {
                return Validation.MISSING_PASSWORD;
            }

            return Validation.VALIDATED;
        }

        // Reached when the view is not yet created or already destroyed.
        return Validation.MISSING_ALL;
    }

    /**
     * Does nothing unless this is a form screen with a created view. The setters write to the live
     * input without trimming.
     */
    public void setFirstName(String firstName) {
        if (mScreenType != ScreenType.FORM_SCREEN) {
            return;
        }

        View view = getView();
        if (view != null) {
            final EditText input = (EditText) view.findViewById(R.id.input_first_name);
            input.setText(firstName);
        }
    }

    public String getFirstName() {
        if (mScreenType != ScreenType.FORM_SCREEN) {
            return null;
        }

        View view = getView();
        if (view != null) {
            final EditText input = (EditText) view.findViewById(R.id.input_first_name);
            // The value comes back trimmed; getLastName, getEmail and getPassword trim the same
            // way.
            return input.getText().toString().trim();
        }

        // Null here means either the wrong screen type or no view yet, and callers cannot tell
        // which.
        return null;
    }

    public void setLastName(String lastName) {
        if (mScreenType != ScreenType.FORM_SCREEN) {
            return;
        }

        View view = getView();
        if (view != null) {
            final EditText input = (EditText) view.findViewById(R.id.input_last_name);
            input.setText(lastName);
        }
    }

    public String getLastName() {
        if (mScreenType != ScreenType.FORM_SCREEN) {
            return null;
        }

        View view = getView();
        if (view != null) {
            final EditText input = (EditText) view.findViewById(R.id.input_last_name);
            return input.getText().toString().trim();
        }

        return null;
    }

    public void setEmail(String email) {
        if (mScreenType != ScreenType.FORM_SCREEN) {
            return;
        }

        View view = getView();
        if (view != null) {
            final EditText input = (EditText) view.findViewById(R.id.input_email);
            input.setText(email);
        }
    }

    public String getEmail() {
        if (mScreenType != ScreenType.FORM_SCREEN) {
            return null;
        }

        View view = getView();
        if (view != null) {
            final EditText input = (EditText) view.findViewById(R.id.input_email);
            return input.getText().toString().trim();
        }

        return null;
    }

    /**
     * Does nothing on a non-form screen or before the view exists, like the other setters.
     */
    public void setPassword(String password) {
        if (mScreenType != ScreenType.FORM_SCREEN) {
            return;
        }

        View view = getView();
        if (view != null) {
            final EditText input = (EditText) view.findViewById(R.id.input_password);
            input.setText(password);
        }
    }

    public String getPassword() {
        if (mScreenType != ScreenType.FORM_SCREEN) {
            return null;
        }

        View view = getView();
        if (view != null) {
            final EditText input = (EditText) view.findViewById(R.id.input_password);
            // Surrounding spaces are also removed from the password.
            return input.getText().toString().trim();
        }

        return null;
    }

    /**
     * Passing true locks all four inputs and the login button, and passing false unlocks them.
     * Each call looks the views up again in the current view.
     */
    public void disableFields(boolean disabled) {
        if (mScreenType != ScreenType.FORM_SCREEN) {
            return;
        }

        View view = getView();
        if (view != null) {
            final EditText firstName = (EditText) view.findViewById(R.id.input_first_name);
            final EditText lastName = (EditText) view.findViewById(R.id.input_last_name);
            final EditText email = (EditText) view.findViewById(R.id.input_email);
            final EditText password = (EditText) view.findViewById(R.id.input_password);
            // The login button is locked together with the inputs, so a locked form also blocks
            // switching to the login step.
            final Button loginButton = (Button) view.findViewById(R.id.button_already_have_account);

            firstName.setEnabled(!disabled);
            lastName.setEnabled(!disabled);
            email.setEnabled(!disabled);
            password.setEnabled(!disabled);
            loginButton.setEnabled(!disabled);
        }
    }

}
