/*
 * Hosts a full-screen welcome flow: a four-page ViewPager of WelcomeScreenFragment pages, with
 * previous, next and done buttons and a row of circle indicators for the current page. onCreate
 * finds the views and builds the pager adapter and session manager. It then ends by calling
 * endTutorial, which returns RESULT_OK to the caller and finishes with a fade. A sign-up page
 * passes its fields to createAccount, which runs CreateAccountTask and answers its status with
 * dialogs. showLogin opens a login dialog, and on success both paths move the pager forward one
 * page.
 */
package com.beldavio.sound.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.beldavio.sound.R;
import com.beldavio.sound.fragment.LoginFragment;
import com.beldavio.sound.fragment.WelcomeScreenFragment;
import com.beldavio.sound.manager.SessionManager;
import com.beldavio.sound.util.ApplicationUtil;
import com.beldavio.sound.worker.CreateAccountTask;

public class WelcomeActivity extends BaseActivity {

    /**
     * Intent extra key that onCreate reads into mSelectedWelcomeScreenIndex; when the extra is
     * absent the index is -1.
     */
    public static final String SELECTED_SCREEN = "selected-screen";
    /**
     * Page indices match the adapter positions in ScreenSlideAdapter.getItem and the circle order
     * in setIndicator.
     */
    public static final int INDEX_WELCOME = 0;
    public static final int INDEX_WELCOME_INSTRUCTION = 1;
    public static final int INDEX_WELCOME_DOWNLOAD = 2;
    /**
     * Last page, built from the FINAL_SCREEN type; when showScreenInPosition reaches it, it ends
     * the tutorial instead of changing buttons.
     */
    private static final int INDEX_WELCOME_BLANK = 3;
    /**
     * Page count reported by the adapter; the indicator row has one circle fewer, because the
     * blank page gets none.
     */
    private static final int TOTAL_PAGES = 4;

    private ViewPager mViewPager;
    private View mButtonPrev;
    private Button mButtonNext;
    private Button mButtonDone;
    private LinearLayout mCircles;
    private Toast mLastToast;
    private boolean isOpaque = true;
    private PagerAdapter mPagerAdapter;
    private int mSelectedWelcomeScreenIndex;
    private SessionManager mSessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView; Android rejects requests made
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_welcome);

        ApplicationUtil.loadDefaultApplicationUser(this);

        mSelectedWelcomeScreenIndex = getIntent().getIntExtra(SELECTED_SCREEN, -1);

        mButtonPrev = findViewById(R.id.btn_prev);
        mButtonNext = (Button) findViewById(R.id.btn_next);
        mButtonDone = (Button) findViewById(R.id.done);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlideAdapter(getSupportFragmentManager());
        mSessionManager = SessionManager.newInstance(this);

        // Last step of creation: sets RESULT_OK and finishes this activity.
        endTutorial();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logs the screen title as a shown display each time the activity starts.
        getApplicationAnalytic().logPresentedDisplay(getString(R.string.title_activity_welcome));
    }

    /**
     * Prev and Next move the pager one page with a smooth scroll; ViewPager clamps the index, so
     * Prev on page 0 or Next on the last page stays put.
     */
    private void setButtonListeners() {
        mButtonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
            }
        });

        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
        });

        mButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endTutorial();
            }
        });
    }

    /**
     * Jumps without animation, updates the circles, then sets button visibility: INVISIBLE keeps
     * Prev's space on page 0, and GONE removes Next from the layout on the download page.
     */
    private void showScreenInPosition(int position) {
        mViewPager.setCurrentItem(position);
        setIndicator(position);

        if (position == INDEX_WELCOME) {
            mButtonPrev.setVisibility(View.INVISIBLE);
        } else {
            mButtonPrev.setVisibility(View.VISIBLE);
        }

        // E.g. position 2 hides Next and shows Done, since isValidated returns true; positions 0
        // and 1 show Next and hide Done; position 3 ends the tutorial.
        if (position == INDEX_WELCOME_DOWNLOAD) {
            mButtonNext.setVisibility(View.GONE);
            if (isValidated()) mButtonDone.setVisibility(View.VISIBLE);
            else mButtonDone.setVisibility(View.INVISIBLE);
        } else if (position < INDEX_WELCOME_DOWNLOAD) {
            mButtonNext.setVisibility(View.VISIBLE);
            mButtonDone.setVisibility(View.GONE);
        } else if (position == INDEX_WELCOME_BLANK) {
            endTutorial();
        }
    }

    /**
     * Checks whether the pages where all validated.
     *
     * @return true if validated, otherwise true.
     */
    private boolean isValidated() {

        return true;
    }

    /**
     * Get the tag for the specific fragment the pager is holding.
     *
     * @param viewId the viewpager id
     * @param tabId the tab id or fragment position
     * @return the fragment tag
     */
    public static String getFragmentTag(int viewId, int tabId) {
        // Same tag format FragmentPagerAdapter gives the fragments it adds, so a caller can find a
        // page with findFragmentByTag; e.g. pager id 5 and item 2 give android:switcher:5:2.
        return "android:switcher:" + viewId + ":" + tabId;
    }

    /**
     * Build swipe indicator (3 circles).
     */
    private void buildCircles() {
        mCircles = (LinearLayout) findViewById(R.id.circles);
        float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounding to nearest: at density 2.0, 5*2+0.5 = 10.5 gives a 10 px
        // margin and 12*2+0.5 = 24.5 gives a 24 px square.
        int padding_5 = (int) (5 * scale + 0.5f);
        int elementHeight = (int) (12 * scale + 0.5f);

        // Adds TOTAL_PAGES - 1 = 3 circles, one per page from INDEX_WELCOME to
        // INDEX_WELCOME_DOWNLOAD.
        for (int i = 0; i < TOTAL_PAGES - 1; i++) {
            ImageView circle = new ImageView(this);
            circle.setImageResource(R.drawable.ic_circle_white);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(elementHeight, elementHeight);
            lp.setMargins(padding_5, 0, padding_5, 0);
            circle.setLayoutParams(lp);
            circle.setAdjustViewBounds(true);

            mCircles.addView(circle);
        }
        setIndicator(INDEX_WELCOME);
    }

    /**
     * Tints the circle at index as selected and the rest as normal; index 3 passes the bound check
     * but matches no circle, so all three show as normal.
     */
    private void setIndicator(int index) {
        if (index < TOTAL_PAGES) {
            for (int i=0;i<TOTAL_PAGES-1;i++) {
                ImageView circle = (ImageView) mCircles.getChildAt(i);
                if (i == index) {
                    // MULTIPLY tints the white circle image with the colour resource, so white
                    // takes on that colour.
                    circle.setColorFilter(ContextCompat.getColor(this, R.color.colorScrollSelected), PorterDuff.Mode.MULTIPLY);
                } else if (circle != null && circle.getDrawable() != null) {
                    circle.getDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorScrollNormal), PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }

    @Override
    public Toolbar getToolbar() {
        // Reports no toolbar to callers of BaseActivity.getToolbar.
        return null;
    }

    /**
     * FragmentPagerAdapter keeps each page fragment in the fragment manager once created, so
     * getItem runs only for pages not already there.
     */
    private class ScreenSlideAdapter extends FragmentPagerAdapter {

        public ScreenSlideAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position outside 0 to 3 falls through the switch and returns null; getCount
            // keeps the pager within that range.
            Fragment fragment = null;
            switch (position) {
                case INDEX_WELCOME:
                    fragment = WelcomeScreenFragment.newInstance(
                            R.drawable.ic_local_library,
                            R.string.welcome_message_largest_reference_header,
                            R.string.welcome_message_largest_reference,
                            R.color.backgroundWelcomeFirst
                    );
                    break;
                case INDEX_WELCOME_INSTRUCTION:
                    fragment = WelcomeScreenFragment.newInstance(
                            R.drawable.ic_search_white,
                            R.string.welcome_message_account_gear_header,
                            R.string.welcome_message_account_gear,
                            R.color.backgroundWelcomeSecond
                    );
                    break;
                case INDEX_WELCOME_DOWNLOAD:
                    fragment = WelcomeScreenFragment.newInstance(
                            R.drawable.ic_build,
                            R.string.welcome_message_reseller_integrator_header,
                            R.string.welcome_message_reseller_integrator,
                            R.color.backgroundWelcomeLast
                    );
                    break;
                case INDEX_WELCOME_BLANK:
                    // The final page is built from a screen type, not from icon, text and colour
                    // resources like the other pages.
                    fragment =
                        WelcomeScreenFragment.newInstance(WelcomeScreenFragment.ScreenType.FINAL_SCREEN);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TOTAL_PAGES;
        }
    }

    /**
     * Create account
     * @param fragment the signup fragment
     */
    public void createAccount(final WelcomeScreenFragment fragment) {
        final String firstName = fragment.getFirstName();
        final String lastName = fragment.getLastName();
        final String email = fragment.getEmail();
        String password = fragment.getPassword();

        // Passes this activity as the context; the listener's dialogs are built on it too.
        CreateAccountTask createTask = new CreateAccountTask(WelcomeActivity.this, firstName, lastName, email, password);
        createTask.setCreateAccountTaskListener(new CreateAccountTask.CreateAccountTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(String message) {
            }

            @Override
            public void onDone(CreateAccountTask.Return value) {
                // status: 1 = created, -1 = failed, 0 = account already exists
                if (value.status == 1) {
                    // After success the fields are disabled so the created account can't be
                    // edited; pressing OK then moves the pager to the next page.
                    fragment.disableFields(true);
                    AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
                    builder.setTitle(R.string.dialog_title_create_success);
                    builder.setMessage(R.string.create_account_success);
                    builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                        }
                    });
                    builder.show();
                } else if (value.status == -1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
                    builder.setTitle(R.string.dialog_title_create_failed);
                    builder.setMessage(R.string.create_account_failed);
                    builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                } else if (value.status == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
                    builder.setTitle(R.string.dialog_title_create_failed);
                    builder.setMessage(R.string.create_account_exist);
                    builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.button_text_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens the login dialog first and then dismisses this one; the
                            // captured email and fragment are final so the listener can use them.
                            showLogin(email, fragment);
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });
        createTask.execute();
    }

    /**
     * Show login page.
     * @param email the username to prefill, may be null
     * @param fragment the signup fragment
     */
    public void showLogin(String email, final WelcomeScreenFragment fragment) {
        final FragmentManager fm = getSupportFragmentManager();
        final LoginFragment dialogFragment = LoginFragment.newInstance();
        if (email != null) {
            dialogFragment.setUsername(email);
        }
        dialogFragment.setWelcomeScreenFragment(fragment);
        dialogFragment.setLoginListener(new LoginFragment.LoginListener() {
            @Override
            public void done() {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                dialogFragment.dismiss();
            }
        });
        dialogFragment.show(fm, "login-dialog");
    }

    /**
     * Finishes the welcome screen.
     */
    private void endTutorial() {
        setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
}
