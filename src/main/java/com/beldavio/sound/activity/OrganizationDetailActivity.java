/*
 * Shows one organization's detail screen: the organization, its type and an optional parent name
 * arrive as intent extras, and the passed organization gives the title and analytics.
 * OrganizationDetailTask then fetches the full record, which replaces mSelectedOrganization before
 * showOrganizationDetails fills the views. Banner ads are requested in onCreate and a popup-ad
 * check runs in each onStart, both keyed by PAGE_KEY with keywords from getKeywords. Taps on
 * phone, website, social and media entries each open an intent, and link taps log an analytics
 * event first. The loader covers the details until a successful fetch.
 */
package com.beldavio.sound.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavio.sound.R;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.model.MediaLink;
import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.OrganizationType;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.util.ImageUtil;
import com.beldavio.sound.util.StringUtil;
import com.beldavio.sound.util.SystemUiHelper;
import com.beldavio.sound.util.UriSchemeUtil;
import com.beldavio.sound.worker.OrganizationDetailTask;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Detail of one reseller, integrator or rental company, opened from the dealer search and the
 * where-to lists. The organization from the intent gives the title; the detail task fills the rest.
 */
public class OrganizationDetailActivity extends BaseActivity {

    private static final String LOG_TAG = OrganizationDetailActivity.class.getSimpleName();
    public static final PageKey PAGE_KEY = PageKey.ORGANIZATION_DETAIL;

    /**
     * Intent extra keys; the organization extra must be present, since onCreate and onStart read
     * its name and id directly.
     */
    public static final String SELECTED_ORGANIZATION_TYPE = "selected-organization-type";
    public static final String SELECTED_ORGANIZATION = "selected-organization";
    public static final String PARENT_NAME = "parent-name";

    /**
     * Passed with the organization id to the detail task.
     */
    private OrganizationType mOrganizationType;
    private Organization mSelectedOrganization;
    /**
     * Optional; used only as the first keyword.
     */
    private String mParentName;

    private Toolbar mToolbar;
    private SimpleDraweeView mImageAdsTopBanner;
    private SimpleDraweeView mImageAdsBottomBanner;

    private View mProgressLoader;
    private View mContainerOrganizationDetails;
    private SimpleDraweeView mOrganizationImage;
    private TextView mOrganizationName;
    private TextView mOrganizationAddress;
    private TextView mOrganizationPhone;
    private TextView mOrganizationWebsite;
    private LinearLayout mContainerSocial;
    private TextView mOrganizationDescription;
    private TextView mOrganizationProductTypes;
    private LinearLayout mContainerMedia;
    private TextView mOrganizationProductLines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_detail);

        Intent intent = getIntent();
        mOrganizationType = (OrganizationType) intent.getSerializableExtra(SELECTED_ORGANIZATION_TYPE);
        // The organization comes as a Parcelable, the type as a Serializable.
        mSelectedOrganization = intent.getParcelableExtra(SELECTED_ORGANIZATION);
        mParentName = intent.getStringExtra(PARENT_NAME);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mSelectedOrganization.getName());
        }

        mProgressLoader = findViewById(R.id.container_progress_bar);
        mContainerOrganizationDetails = findViewById(R.id.container_organization_details);
        mOrganizationImage = (SimpleDraweeView) findViewById(R.id.image_organization);
        mOrganizationName = (TextView) findViewById(R.id.text_organization_name);
        mOrganizationAddress = (TextView) findViewById(R.id.text_organization_address);
        mOrganizationPhone = (TextView) findViewById(R.id.text_organization_phone);
        mOrganizationWebsite = (TextView) findViewById(R.id.text_organization_website);
        mContainerSocial = (LinearLayout) findViewById(R.id.container_social);
        mOrganizationDescription = (TextView) findViewById(R.id.text_organization_description);
        mOrganizationProductTypes = (TextView) findViewById(R.id.text_organization_product_types);
        mContainerMedia = (LinearLayout) findViewById(R.id.container_media);
        mOrganizationProductLines = (TextView) findViewById(R.id.text_organization_product_lines);

        mImageAdsTopBanner = (SimpleDraweeView) findViewById(R.id.ad_space_top_banner);
        mImageAdsBottomBanner = (SimpleDraweeView) findViewById(R.id.ad_space_bottom_banner);

        // initData only starts the fetch, so initBannerAdvertisement still sees the organization
        // from the intent.
        initData();
        initBannerAdvertisement();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logged on every start with the current organization's id and name.
        getApplicationAnalytic().logPresentedDisplay(getString(R.string.title_activity_organization_detail), new HashMap<String, String>() {
            {
                put("item_id", String.valueOf(mSelectedOrganization.getId()));
                put("item_name", mSelectedOrganization.getName());
            }
        });

        // Checked on every start, with a counter key built from PAGE_KEY.
        AdsManager.shouldShowPopupAd(this, PAGE_KEY, PageKey.buildCounterKey(PAGE_KEY), getKeywords());
    }

    private void initBannerAdvertisement() {
        HashMap<Position, SimpleDraweeView> displays = new HashMap<>();
        displays.put(Position.TOP, mImageAdsTopBanner);
        displays.put(Position.BOTTOM, mImageAdsBottomBanner);

        AdsManager.showBannerAd(this, PAGE_KEY, getKeywords(), displays);
    }

    /**
     * The parent name when there is one, then the organization name.
     */
    private ArrayList<String> getKeywords() {
        ArrayList<String> keywords = new ArrayList<>();
        if (mParentName != null) {
            keywords.add(mParentName);
        }
        keywords.add(mSelectedOrganization.getName());
        return keywords;
    }

    private void initData() {
        // The id comes from the organization passed in the intent.
        new OrganizationDetailTask(this, mOrganizationType, mSelectedOrganization.getId(), new OrganizationDetailTask.OrganizationDetailTaskListener() {
            @Override
            public void onStart() {
                showLoader(true);
            }

            @Override
            public void onDone(OrganizationDetailTask.Return result) {
                // On failure the loader stays up and the message of the task is shown.
                if (result == null) {
                    Toast.makeText(OrganizationDetailActivity.this, R.string.message_organization_detail_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (result.getStatus() != 1) {
                    if (result.getMessage() == null) {
                        Toast.makeText(OrganizationDetailActivity.this, R.string.message_organization_detail_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(OrganizationDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // The fetched record replaces the passed one, so later getKeywords calls, such as
                // the next popup-ad check, use its name.
                mSelectedOrganization = result.getOrganization();
                Timber.tag(LOG_TAG).e("Organization detail : %s", mSelectedOrganization.getName());
                // Views are filled before the loader is hidden so the details appear complete.
                showOrganizationDetails();
                showLoader(false);
            }
        }).execute();
    }

    private void showOrganizationDetails() {
        String image = mSelectedOrganization.getImage();
        // Only a non-empty path is loaded, with the server host prepended.
        if (!StringUtil.isEmpty(image)) {
            mOrganizationImage.setImageURI(ServerRequest.addServerHostInPath(image));
        }
        // Set in any case, so a missing or failing image shows the not-found drawable.
        mOrganizationImage.getHierarchy().setFailureImage(R.drawable.image_not_found);

        mOrganizationName.setText(mSelectedOrganization.getName());
        // An absent address leaves the field as laid out.
        if (mSelectedOrganization.getAddress() != null) {
            mOrganizationAddress.setText(mSelectedOrganization.getAddress().toString());
        }

        final String phoneNumber = mSelectedOrganization.getPhoneNumber();
        mOrganizationPhone.setText(phoneNumber);
        mOrganizationPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                intent.setData(Uri.parse(StringUtil.INTENT_DATA_PHONE_PREFIX + phoneNumber));
                startActivity(intent);
            }
        });

        final String website = mSelectedOrganization.getWebsite();
        // A tap logs the URL, then opens it with ACTION_VIEW.
        mOrganizationWebsite.setText(website);
        mOrganizationWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApplicationAnalytic().logEvent("view_website", new HashMap<String, String>() {{
                    put("url", website);
                }});

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(website));
                startActivity(intent);
            }
        });

        // The description is HTML and is rendered through SystemUiHelper.
        mOrganizationDescription.setText(SystemUiHelper.fromHtml(mSelectedOrganization.getDescription()));

        if (mSelectedOrganization.getProductTypes() != null) {
            // Types are joined with a comma and space, e.g. Speakers and Amplifiers give
            // "Speakers, Amplifiers".
            mOrganizationProductTypes.setText(TextUtils.join(", ", mSelectedOrganization.getProductTypes()));
        }

        showSocialLinks();
        showMediaLinks();

        // Only the names of the product-line organizations are shown; with no lines the join gives
        // an empty string.
        List<String> productLines = new ArrayList<>();
        if (mSelectedOrganization.getProductLines() != null) {
            for (Organization manufacturer : mSelectedOrganization.getProductLines()) {
                productLines.add(manufacturer.getName());
            }
        }
        mOrganizationProductLines.setText(TextUtils.join(", ", productLines));
    }

    /**
     * One icon per social link. A Facebook link goes through UriSchemeUtil, which opens it in the
     * Facebook app when a recent one is installed.
     */
    private void showSocialLinks() {
        List<MediaLink> socialLinks = mSelectedOrganization.getSocial();
        if (socialLinks == null) {
            return;
        }

        for (final MediaLink socialLink : socialLinks) {
            // Inflated without attaching, then added below, so each icon gets the container's
            // layout params.
            ImageView icon = (ImageView) getLayoutInflater().inflate(R.layout.layout_social_link, mContainerSocial, false);
            // ImageUtil picks the icon from the link's label and URL.
            icon.setImageResource(ImageUtil.DrawableMediaIcon(socialLink.getText(), socialLink.getUrl()));
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = socialLink.getUrl();
                    // "" for a label without "facebook"; the link is then opened as it is.
                    String facebookUrl = UriSchemeUtil.CustomizedScheme(getPackageManager(), socialLink.getText(), url);
                    if (!facebookUrl.isEmpty()) {
                        url = facebookUrl;
                    }

                    // Final copy so the analytics map and the intent use the same URL.
                    final String finalUrl = url;
                    getApplicationAnalytic().logEvent("view_link", new HashMap<String, String>() {{
                        put("link_type", "other_link");
                        put("url", finalUrl);
                    }});

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(finalUrl));
                    startActivity(intent);
                }
            });
            mContainerSocial.addView(icon);
        }
    }

    /**
     * Adds one row per media link with a separator between rows, so three links give link,
     * separator, link, separator, link; a null list adds nothing.
     */
    private void showMediaLinks() {
        List<MediaLink> mediaLinks = mSelectedOrganization.getMediaLinks();
        if (mediaLinks == null) {
            return;
        }

        int i = 0;
        for (final MediaLink mediaLink : mediaLinks) {
            // A separator goes between two links.
            if (i != 0) {
                mContainerMedia.addView(getLayoutInflater().inflate(R.layout.layout_detail_seperator, mContainerMedia, false));
            }

            View v = getLayoutInflater().inflate(R.layout.layout_button_media_link_value, mContainerMedia, false);
            TextView textView = (TextView) v.findViewById(R.id.text_label_media_link);

            String text = mediaLink.getText();
            final String url = mediaLink.getUrl();
            if (StringUtil.isEmpty(text)) {
                // A link without a label falls back to the watch-video text.
                text = getString(R.string.label_watch_video);
            }

            // The label is shown as an HTML anchor so it looks like a link; the row's own listener
            // handles the tap.
            textView.setText(SystemUiHelper.fromHtml(String.format(Locale.US, "<a href=\"%s\">%s</a>", url, text)));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getApplicationAnalytic().logEvent("view_link", new HashMap<String, String>() {{
                        put("link_type", "media_link");
                        put("url", url);
                    }});

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });

            mContainerMedia.addView(v);
            // Counts added rows only to skip the separator before the first one.
            i++;
        }
    }

    /**
     * The loader and the details are never shown together.
     */
    private void showLoader(boolean show) {
        if (show) {
            mProgressLoader.setVisibility(View.VISIBLE);
            mContainerOrganizationDetails.setVisibility(View.GONE);
        } else {
            mProgressLoader.setVisibility(View.GONE);
            mContainerOrganizationDetails.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }
}
