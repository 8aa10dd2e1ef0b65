/*
 * Shows the contacts tab: contact groups from the host NavigatorActivity's
 * ContactInformationManager are rendered as headers, text blocks and link rows, with banner and
 * popup ads as on the about tab. onCreateView shows the loader, then ContactTask reads the groups
 * off the main thread and builds the views in onPostExecute. The get-contact button runs
 * ContactInformationTask and then repeats the display. The plain details of each contact are
 * joined into one tappable block whose phone numbers and email addresses open a chooser dialog;
 * details containing a braced part become separate link rows. showLoader and
 * showContactInformation each switch a pair of views and are called by both the fragment and the
 * task.
 */
package com.beldavio.sound.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavio.sound.R;
import com.beldavio.sound.activity.BaseActivity;
import com.beldavio.sound.activity.NavigatorActivity;
import com.beldavio.sound.analytic.ApplicationAnalytic;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.dao.Contact;
import com.beldavio.sound.data.dao.ContactDetail;
import com.beldavio.sound.data.dao.ContactGroup;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.manager.ContactInformationManager;
import com.beldavio.sound.util.StringUtil;
import com.beldavio.sound.util.SystemUiHelper;
import com.beldavio.sound.view.ContactView;
import com.beldavio.sound.view.TabIndicator;
import com.beldavio.sound.worker.ContactInformationTask;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class ContactFragment extends Fragment {

    private static final String LOG_TAG = "ContactFragment";
    /**
     * Braces mark the link inside a contact detail value; only the first opening brace and the
     * first closing brace are used.
     */
    private static final String LINK_START = "{";
    private static final String LINK_END = "}";

    public static final PageKey PAGE_KEY = PageKey.CONTACTS;
    public static final TabIndicator INDICATOR = new TabIndicator(R.string.tab_contact,
            R.drawable.ic_contact);

    /**
     * The root view is kept so that displayContactInformation can find the contact container again
     * on every refresh.
     */
    private View parentView;
    private View loader;
    private View getContactButton;
    /**
     * showContactInformation shows contactLoaderContainer and contactGroupContainer one at a time.
     */
    private View contactLoaderContainer;
    private View contactGroupContainer;
    private SimpleDraweeView mImageAdsTopBanner;
    private SimpleDraweeView mImageAdsBottomBanner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        parentView = inflater.inflate(R.layout.fragment_contact, container, false);
        contactGroupContainer = parentView.findViewById(R.id.contactViewContainer);
        contactLoaderContainer = parentView.findViewById(R.id.contactLoaderContainer);
        mImageAdsTopBanner = (SimpleDraweeView) parentView.findViewById(R.id.ad_space_top_banner);
        mImageAdsBottomBanner = (SimpleDraweeView) parentView.findViewById(R.id.ad_space_bottom_banner);
        loader = parentView.findViewById(R.id.loader);
        getContactButton = parentView.findViewById(R.id.getContactInformation);

        // Starts in the loading state; ContactTask's onPostExecute then shows the list or, for an
        // empty result, brings back the get-contact button.
        showContactInformation(false);
        showLoader(true);
        setListener();
        // The listener set just above calls this again after each refresh.
        displayContactInformation();
        initBannerAdvertisement();

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hint may have come before the fragment was resumed, and a return from another
        // screen sends none, so the visit is checked here too.
        setUserVisibleHint(getUserVisibleHint());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a visible, resumed tab logs a visit and asks about a popup; a false hint only
        // updates the stored flag.
        if (isVisibleToUser && isResumed()) {
            Activity activity = getActivity();

            if(activity instanceof BaseActivity) {
                BaseActivity activityInstance = (BaseActivity) activity;
                // Track
                activityInstance.getApplicationAnalytic().logPresentedDisplay(
                        getString(R.string.tab_contact)
                );

                // Ads
                AdsManager.shouldShowPopupAd(
                        activityInstance,
                        PAGE_KEY,
                        PageKey.buildCounterKey(PAGE_KEY),
                        getKeywords()
                );
            }else{
                Timber.tag(LOG_TAG).e("[Unable to load ads]: Activity is not instance of BaseActivity");
            }

        }
    }

    // Initialize Banner Ads -----------------------------------------------------------------------
    private void initBannerAdvertisement() {

        Activity activity = getActivity();

        if(activity instanceof BaseActivity) {

            BaseActivity baseActivity = (BaseActivity) activity;

            // Both slots go to AdsManager in one map keyed by position, with the contact tab title
            // as the keyword.
            HashMap<Position,SimpleDraweeView> bannerAds = new HashMap<>();
            bannerAds.put(Position.TOP, mImageAdsTopBanner);
            bannerAds.put(Position.BOTTOM, mImageAdsBottomBanner);

            AdsManager.showBannerAd(baseActivity, PAGE_KEY, getKeywords(), bannerAds);
        }else{
            Timber.tag(LOG_TAG).e("[Unable to load ads]: Activity is not instance of BaseActivity");
        }

    }

    /**
     * Returns a one-item keyword list holding the localized tab title, shared by the popup and
     * banner requests.
     */
    private ArrayList<String> getKeywords(){
        ArrayList<String> keywords = new ArrayList<>();
        keywords.add(getString(R.string.tab_contact));

        return keywords;
    }
    /**
     * Precondition: the host is a NavigatorActivity, since the cast below throws
     * ClassCastException otherwise. Each call starts a new ContactTask, so the list is rebuilt
     * from scratch on every call.
     */
    private void displayContactInformation() {

        LinearLayout container = (LinearLayout) parentView.findViewById(R.id.contactContainer);
        NavigatorActivity navigatorActivity = (NavigatorActivity) getActivity();
        ContactInformationManager contactInfoManager = navigatorActivity.getContactInformationManager();
        // The activity is passed as both the Context argument and the Activity argument.
        ContactTask task = new ContactTask(getActivity(), getActivity(), contactInfoManager, container);
        task.execute();
    }

    private void setListener() {

        getContactButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Hiding the list and showing the loader also hides the button, so it
                        // cannot be tapped again until a result comes back.
                        showContactInformation(false);
                        showLoader(true);
                        ContactInformationTask task = new ContactInformationTask(getActivity(), new ContactInformationTask.DoneHandler() {
                            @Override
                            public void done() {
                                // Not once the fragment has been detached while the refresh ran.
                                if (getActivity() != null) {
                                    displayContactInformation();
                                }
                            }
                        });
                        task.execute();
                    }
                }
        );
    }

    /**
     * The loader and the get-contact button are mutually exclusive: showing one hides the other.
     */
    private void showLoader(boolean isLoaderVisible) {
        if (isLoaderVisible) {
            loader.setVisibility(View.VISIBLE);
            getContactButton.setVisibility(View.GONE);
        } else {
            loader.setVisibility(View.GONE);
            getContactButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True shows the contact list and hides the loading container; false does the reverse.
     */
    private void showContactInformation(boolean showContactInformations) {
        if (showContactInformations) {
            contactGroupContainer.setVisibility(View.VISIBLE);
            contactLoaderContainer.setVisibility(View.GONE);
        } else {
            contactGroupContainer.setVisibility(View.GONE);
            contactLoaderContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists one contact's phone numbers and email addresses; the tapped entry is matched against
     * the same patterns again to choose between the dialer and an email composer.
     */
    private void showValidContacts(final String[] contacts) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.action_title_contact));
        builder.setItems(contacts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String contactSelected = contacts[which];
                Intent intent;

                // ACTION_DIAL fills in the number without placing a call; resolveActivity keeps an
                // intent that no app handles from being started.
                if (Patterns.PHONE.matcher(contactSelected).matches()) {
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(StringUtil.INTENT_DATA_PHONE_PREFIX + contactSelected));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        showNoAppToHandleAction();
                    }
                }

                // This is a separate check rather than an else branch, so each entry is tested
                // against both patterns in turn.
                if (Patterns.EMAIL_ADDRESS.matcher(contactSelected).matches()) {
                    intent = new Intent(Intent.ACTION_SENDTO);
                    // The recipient goes in EXTRA_EMAIL as a one-item array, while the data Uri
                    // holds only the prefix constant.
                    intent.setData(Uri.parse(StringUtil.INTENT_DATA_EMAIL_PREFIX));
                    String[] recipients = new String[]{ contactSelected };
                    intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        showNoAppToHandleAction();
                    }
                }
            }
        });

        builder.show();
    }

    /**
     * Long toast shared by the phone, email and link paths when no app can take the intent.
     */
    private void showNoAppToHandleAction() {
        Toast.makeText(
                getActivity(), 
                getActivity().getString(R.string.message_no_app_to_handle_action),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Reads contact groups off the main thread and builds their views on it; as an inner class it
     * calls the fragment's showLoader and showContactInformation directly.
     */
    private class ContactTask extends AsyncTask<Void, Void, Object[]> {

        private Activity mActivity;
        private Context mContext;
        private ContactInformationManager mContactInformationManager;
        private LinearLayout mContainerView;

        public ContactTask(Context context, Activity activity, ContactInformationManager contactInformationManager, LinearLayout containerView) {
            mContactInformationManager = contactInformationManager;
            mContainerView = containerView;
            mContext = context;
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            showContactInformation(false);
            showLoader(true);
        }

        @Override
        protected Object[] doInBackground(Void... voids) {
            if (mContactInformationManager != null) {
                List<ContactGroup> contactGroups = mContactInformationManager.getContactInformationList();
                if (contactGroups != null) {
                    return contactGroups.toArray();
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * Adds a content separator before every block of a group except the one at index 0, so no
         * separator directly follows a header.
         */
        private void showContentSeparatorIfNeeded(int index, ViewGroup container) {
            if (index != 0) {
                container.addView(ContactView.createSeparator(
                        mActivity.getLayoutInflater(),
                        mContainerView,
                        ContactView.Separator.Content
                ));
            }
        }

        @Override
        protected void onPostExecute(Object[] objects) {

            // A null result, container or activity ends here, leaving the loading state that
            // onPreExecute set on screen.
            if (objects == null) { return; }
            if (mContainerView == null) { return; }
            if (mActivity == null) { return; }

            // An empty array takes the else branch below, which brings back the get-contact
            // button.
            if (objects.length > 0) {
                // Old rows are cleared only once new data is in hand, so a null result leaves the
                // previous list in place.
                mContainerView.removeAllViews();

                // All rows are built into this new layout first and attached to mContainerView
                // once, after the loop.
                LinearLayout containerLayout = new LinearLayout(mContext);
                containerLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                containerLayout.setLayoutParams(layoutParams);

                for (Object objContactGroup : objects) {

                    // Each element is a ContactGroup because doInBackground built the array from a
                    // List<ContactGroup>.
                    ContactGroup contactGroup = (ContactGroup) objContactGroup;
                    if (mActivity == null) { return; }

                    containerLayout.addView(ContactView.createHeader(
                            mActivity.getLayoutInflater(),
                            mContainerView,
                            contactGroup.getName()
                    ));

                    Object[] contacts = contactGroup.getContactList().toArray();
                    // index counts the blocks added under the current header and drives the
                    // separators; it restarts at 0 for each group.
                    int index = 0;
                    for (Object objContact : contacts) {

                        // Per contact, plain details collect into builder and validContacts and
                        // link details into texts; the plain block is added first, then the link
                        // rows.
                        Object[] contactDetails = ((Contact) objContact).getContactDetails().toArray();
                        StringBuilder builder = new StringBuilder("");
                        List<String> validContacts = null;
                        List<TextView> texts = null;
                        // counter counts plain details only, so newlines go only between plain
                        // values and link details leave no blank lines.
                        int counter = 0;
                        for (Object objContactDetail : contactDetails) {

                            String contactValue = ((ContactDetail) objContactDetail).getValue();
                            String extractedLink = null;

                            // A braced part holds a link; the remaining text becomes its label
                            if (contactValue.contains(LINK_START) && contactValue.contains(LINK_END)) {                                
                                // Example: for "Open {x}", start is 5 and end is 7, buff is "{x}",
                                // usage is "Open " and link is "x", so the value becomes an anchor
                                // to x labelled "Open ". Text after the closing brace stays in the
                                // label.
                                int start = contactValue.indexOf(LINK_START);
                                int end = contactValue.indexOf(LINK_END);
                                String buff = contactValue.substring(start, end + 1);
                                
                                Timber.tag(LOG_TAG).e("LINK : %s", buff);

                                // replace removes every occurrence of buff, not only the first
                                // one.
                                String usage = contactValue.replace(buff, "");
                                String link = buff.replace(LINK_START, "").replace(LINK_END, "");
                                extractedLink = link;

                                contactValue = "<a href=\""+link+"\">"+usage+"</a>";
                            }

                            if (mActivity == null) { return; }

                            if (extractedLink != null) {

                                // The view is created from the anchor markup, then its text is
                                // replaced with the HTML-parsed form so that only the label shows.
                                TextView textView = (TextView) ContactView.createContent(
                                        (FragmentActivity) mActivity,
                                        mActivity.getLayoutInflater(),
                                        mContainerView,
                                        contactValue
                                );

                                textView.setText(SystemUiHelper.fromHtml(contactValue));
                                textView.setTextColor(SystemUiHelper.getColor(mActivity, R.color.colorAccent));

                                // Copied to a final local so the anonymous listener can capture
                                // it.
                                final String finalExtractedLink = extractedLink;
                                textView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        final Activity activity = getActivity();

                                        // Track
                                        if (activity instanceof BaseActivity) {
                                            ((BaseActivity) activity).getApplicationAnalytic().logEvent(
                                                    ApplicationAnalytic.Event.VIEW_LINK, new HashMap<String, String>() {
                                                        {
                                                            put(ApplicationAnalytic.Param.LINK_TYPE, ApplicationAnalytic.LinkType.CONTACT_LINK);
                                                            put(ApplicationAnalytic.Param.URL, finalExtractedLink);
                                                        }
                                                    }
                                            );
                                        }

                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalExtractedLink));
                                        // A link without a scheme, or one that no installed app
                                        // opens, gets the same message as the phone and email paths.
                                        try {
                                            startActivity(browserIntent);
                                        } catch (ActivityNotFoundException e) {
                                            showNoAppToHandleAction();
                                        }
                                    }
                                });

                                // Link rows are held back here and added after the same contact's
                                // plain block.
                                if (texts == null) {
                                    texts = new ArrayList<>();
                                }
                                texts.add(textView);
                                
                            } else {

                                if (counter != 0) {
                                    builder.append("\n");
                                }

                                // Only values that match the phone or email pattern become dialog
                                // entries, but every plain value is still shown in the block.
                                if (Patterns.PHONE.matcher(contactValue).matches() || Patterns.EMAIL_ADDRESS.matcher(contactValue).matches()) {
                                    if (validContacts == null) {
                                        validContacts = new ArrayList<>();
                                    }
                                    validContacts.add(contactValue);
                                }

                                builder.append(contactValue);

                                counter++;
                            }
                        }

                        // A contact whose details are all links, or who has no details, gets no
                        // plain block.
                        if (builder.length() > 0) {
                            if (mActivity == null) { return; }

                            showContentSeparatorIfNeeded(index, containerLayout);

                            TextView contentView = (TextView) ContactView.createContent(
                                    (FragmentActivity) mActivity,
                                    mActivity.getLayoutInflater(),
                                    mContainerView,
                                    builder.toString()
                            );
                            // For a block with no phone number or email address, this list is null
                            // and tapping does nothing.
                            final List<String> finalValidContacts = validContacts;
                            contentView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (finalValidContacts != null) {
                                        String[] contacts = finalValidContacts.toArray(new String[finalValidContacts.size()]);
                                        showValidContacts(contacts);
                                    }
                                }
                            });
                            containerLayout.addView(contentView);

                            // Example: in a group whose first contact has one plain detail and one
                            // link detail and whose second contact has one plain detail, blocks
                            // land at index 0, 1 and 2, with separators before 1 and 2 only.
                            index++;
                        }

                        if (texts != null) {
                            for (TextView textView : texts) {
                                showContentSeparatorIfNeeded(index, containerLayout);
                                containerLayout.addView(textView);
                                index++;
                            }
                        }
                    }
                }

                if (mActivity == null) { return; }
                // The whole built layout is attached in one step, then the list takes the place of
                // the loading container.
                mContainerView.addView(containerLayout);
                showContactInformation(true);

            } else {
                if (mActivity == null) { return; }
                // For an empty result the loading container stays visible, but it switches from
                // the spinner to the get-contact button.
                showContactInformation(false);
                showLoader(false);
            }
        }
    }
}
