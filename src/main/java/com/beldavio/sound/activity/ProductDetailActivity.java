/*
 * Shows one product's details and lets the user report a data issue about it. onCreate reads the
 * product, parent name and gear from the launching intent and fills the header from that product.
 * ProductDetailTask then fetches the full record, which replaces mSelectedProduct before
 * showProductDetails fills and reveals each section. Banner and popup ads are keyed on the parent
 * name and the model. The where-to-buy and where-to-rent buttons first request a location-settings
 * update and open WhereToActivity once that response arrives, while the report flow chains a
 * confirmation dialog, a form dialog, ReportTypeListTask and ReportIssueTask, sharing the form's
 * views through fields.
 */
package com.beldavio.sound.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavio.sound.R;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.MediaLink;
import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.Product;
import com.beldavio.sound.data.model.ReportType;
import com.beldavio.sound.data.model.Specification;
import com.beldavio.sound.data.model.SpecificationGroup;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.util.StringUtil;
import com.beldavio.sound.util.SystemUiHelper;
import com.beldavio.sound.worker.ProductDetailTask;
import com.beldavio.sound.worker.ReportIssueTask;
import com.beldavio.sound.worker.ReportTypeListTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class ProductDetailActivity extends BaseActivity {

    /**
     * Tag passed to Timber for every log line written by this activity.
     */
    public static final String LOG_TAG = ProductDetailActivity.class.getSimpleName();
    /**
     * Page key handed to AdsManager for both the banner ads and the popup-ad check.
     */
    public static final PageKey PAGE_KEY = PageKey.PRODUCT_DETAIL;

    /**
     * Status flags arrive as the strings "1" and "0" and are compared with equals, so a value such
     * as "true" or " 1" matches neither constant.
     */
    private static final String TAG_STATUS_ACTIVE = "1";
    private static final String TAG_STATUS_INACTIVE = "0";

    // product types whose status may be unknown
    private static final String[] IS_PRODUCT_TYPE_STATUS_UNKNOWN = new String[]{
            "bulbs"
    };

    /**
     * Intent extra keys read in onCreate; showWhereTo reuses the same keys when it forwards the
     * product, parent name and gear to WhereToActivity.
     */
    public static final String SELECTED_PRODUCT = "selected-product";
    public static final String SELECTED_GEAR = "selected-gear";
    public static final String PARENT_NAME = "parent-name";

    /**
     * May be null; report requests then send an empty gear key.
     */
    private Gear mSelectedGear;

    /**
     * Starts as the product passed in the intent and is replaced by the fuller record from
     * ProductDetailTask, which every later section, the where-to screens and the report calls then
     * use.
     */
    private Product mSelectedProduct;
    private String mParentName;

    private Toolbar mToolbar;

    private SimpleDraweeView mImageAdsTopBanner;
    private SimpleDraweeView mImageAdsBottomBanner;

    private SimpleDraweeView mProductImage;
    private TextView mProductModel;
    private TextView mProductManufacturer;
    private View mContainerProductCode;
    private TextView mProductCode;
    private TextView mProductDescription;
    private LinearLayout mContainerMedia;
    private View mContainerProductSpecifications;
    private LinearLayout mProductSpecificationListing;

    private Button mButtonViewManual;
    private View mContainerVisitWebsite;
    private View mButtonVisitWebsite;
    private View mContainerWhereToBuy;
    private View mButtonWhereToBuy;
    private View mContainerWhereToRent;
    private View mButtonWhereToRent;
    private View mProgressLoader;
    private View mContainerProductDetails;
    private View mProductStatus;

    /**
     * Kept so a new report-type request can cancel the one still running.
     */
    private ReportTypeListTask mReportTypeListTask;
    private Button mButtonIssueSubmit;
    /**
     * Starts empty and is replaced by the list from ReportTypeListTask; the spinner's positions
     * index into that list.
     */
    private List<ReportType> mReportType = new ArrayList<>();

    /**
     * Kept so a new submission can cancel one still running.
     */
    private ReportIssueTask mReportIssueTask;
    /**
     * Set by the spinner's selection listener; stays null until a type is chosen, and submission
     * then sends an empty key.
     */
    private ReportType mSelectedReportType;
    /**
     * The progress bar, spinner and submit button belong to the most recent report form and are
     * assigned in showReportIssueForm; loadReportTypeList depends on them being set.
     */
    private FrameLayout mIssueContentProgressBar;
    private Spinner mSelectionReportType;
    private ArrayAdapter<String> mSelectionAdapterReportType;
    /**
     * Remembers which where-to button started the location-settings request, so
     * onEnableLocationResponse knows which page to open.
     */
    private Clicked mClicked;

    /**
     * Distinguishes the two where-to buttons; showWhereTo maps each value to the matching
     * WhereToActivity page.
     */
    enum Clicked {
        WHERE_TO_RENT,
        WHERE_TO_BUY
    }

    /**
     * Views must be looked up before initDisplay runs, because it writes to them right away and
     * again when the detail task finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);

        Intent intent = getIntent();
        mSelectedProduct = intent.getParcelableExtra(SELECTED_PRODUCT);
        mParentName = intent.getStringExtra(PARENT_NAME);
        mSelectedGear = intent.getParcelableExtra(SELECTED_GEAR);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        // Up navigation and the model as title are set only when an action bar exists; a null
        // product leaves the default title.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (mSelectedProduct != null) {
                actionBar.setTitle(mSelectedProduct.getModel());
            }
        }

        mProductImage = (SimpleDraweeView) findViewById(R.id.image_product);
        mProductModel = (TextView) findViewById(R.id.text_product_model);
        mProductManufacturer = (TextView) findViewById(R.id.text_product_manufacturer);
        mContainerProductCode = findViewById(R.id.container_product_code);
        mProductCode = (TextView) findViewById(R.id.text_product_code);
        mProductDescription = (TextView) findViewById(R.id.text_product_description);
        mContainerMedia = (LinearLayout) findViewById(R.id.container_media);
        mContainerProductSpecifications = findViewById(R.id.container_specification);
        mProductSpecificationListing = (LinearLayout) findViewById(R.id.specification_listing);
        mProgressLoader = findViewById(R.id.container_progress_bar);
        mContainerProductDetails = findViewById(R.id.container_product_details);
        mProductStatus = findViewById(R.id.text_product_status);
        mButtonViewManual = (Button) findViewById(R.id.button_view_manual);
        mContainerVisitWebsite = findViewById(R.id.container_visit_website);
        mButtonVisitWebsite = findViewById(R.id.button_visit_website);
        mContainerWhereToBuy = findViewById(R.id.container_where_to_buy);
        mButtonWhereToBuy = findViewById(R.id.button_where_to_buy);
        mContainerWhereToRent = findViewById(R.id.container_where_to_rent);
        mButtonWhereToRent = findViewById(R.id.button_where_to_rent);

        mImageAdsTopBanner = (SimpleDraweeView) findViewById(R.id.ad_space_top_banner);
        mImageAdsBottomBanner = (SimpleDraweeView) findViewById(R.id.ad_space_bottom_banner);

        // initDisplay also starts the network fetch; the banner ads are requested afterwards and
        // do not wait for it.
        initDisplay();
        initBannerAdvertisement();
    }

    /**
     * Inflates the detail menu, whose report item opens the report-issue dialog.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_detail_menu, menu);
        return true;
    }

    /**
     * Only the report item is handled here; every item, including that one, is also passed to the
     * base class, which can act on items such as Up navigation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.report_issue) {
            showReportIssueDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on each start, so the display event and the popup-ad check repeat when the user returns
     * to this screen. The popup counter key combines the product-search page with the parent name,
     * not this page's own key.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getApplicationAnalytic().logPresentedDisplay(getString(R.string.title_activity_product_detail), new HashMap<String, String>() {
            {
                put("item_id", String.valueOf(mSelectedProduct.getId()));
                put("item_name", mSelectedProduct.getModel());
            }
        });

        AdsManager.shouldShowPopupAd(this, PAGE_KEY, PageKey.buildCounterKey(PageKey.PRODUCT_SEARCH, mParentName), getKeywords());
    }

    /**
     * Maps each ad position to the view that shows it, so AdsManager can fill the top and bottom
     * slots on this page using the same keywords as the popup check.
     */
    private void initBannerAdvertisement() {
        HashMap<Position, SimpleDraweeView> draweeMap = new HashMap<Position, SimpleDraweeView>();
        draweeMap.put(Position.TOP, mImageAdsTopBanner);
        draweeMap.put(Position.BOTTOM, mImageAdsBottomBanner);

        AdsManager.showBannerAd(this, PAGE_KEY, getKeywords(), draweeMap);
    }

    /**
     * Builds the ad keywords: the parent name when present, then the model. For example, parent
     * "Speakers" and model "X1" give ["Speakers", "X1"], while no parent gives just ["X1"].
     */
    private ArrayList<String> getKeywords() {
        ArrayList<String> keywords = new ArrayList<String>();
        if (mParentName != null) {
            keywords.add(mParentName);
        }
        keywords.add(mSelectedProduct.getModel());

        return keywords;
    }

    //PRODUCT DETAIL
    private void initDisplay() {
        // The loader hides the detail container until the fetch succeeds. With no product, or when
        // the task returns null or a failing status, only a toast appears (or nothing) and the
        // loader stays visible.
        showLoader(true);

        if (mSelectedProduct == null) {
            Timber.tag(LOG_TAG).e("Selected product : (null)");
            return;
        }

        // Image, model, status and manufacturer come from the intent's product, so they appear
        // before the fuller record arrives; showProductDetails does not set them again.
        loadImage(mSelectedProduct.getImage());
        mProductModel.setText(mSelectedProduct.getModel());

        //show or hide status based on product_type and is_active, is_obsolete status
        displayItemStatus((TextView) mProductStatus, mSelectedProduct.getProduct_type(), mSelectedProduct.getIs_active(), mSelectedProduct.getIs_obsolete());

        Organization manufacturer = mSelectedProduct.getManufacturer();
        if (manufacturer != null) {
            mProductManufacturer.setText(manufacturer.getName());
        } else {
            mProductManufacturer.setVisibility(View.GONE);
        }

        // The task is built around the product id. On success only status 1 counts: a returned
        // message is preferred for the toast, and the generic error text is used when none is
        // given.
        new ProductDetailTask(this, mSelectedProduct.getId(), new ProductDetailTask.ProductDetailTaskListener() {
            @Override
            public void onStart() {
                showLoader(true);
            }

            @Override
            public void onDone(ProductDetailTask.Return returnVal) {
                if (returnVal == null) {
                    Toast.makeText(ProductDetailActivity.this, R.string.message_product_detail_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (returnVal.getStatus() != 1) {
                    if (returnVal.getMessage() == null) {
                        Toast.makeText(ProductDetailActivity.this, R.string.message_product_detail_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ProductDetailActivity.this, returnVal.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // The product must be replaced before showProductDetails, since every section and
                // visibility check reads mSelectedProduct.
                mSelectedProduct = returnVal.getProduct();
                showProductDetails();
                showLoader(false);
            }
        }).execute();
    }

    /**
     * Picks a status label from the type and the two flags; if no branch matches, the view is left
     * untouched, keeping its layout state. For a type in IS_PRODUCT_TYPE_STATUS_UNKNOWN, both
     * flags "0" give the unknown label. For any other type the same flags show nothing. Active is
     * tested before obsolete, so active "1" with obsolete "1" shows current.
     */
    public void displayItemStatus(TextView textView, String product_type, String is_active, String is_obsolete) {
        if (product_type != null) {
            // The list entries are compared against a lowercased type, so they must be written in
            // lowercase: "Bulbs" becomes "bulbs" and matches.
            List<String> is_status_unknown = Arrays.asList(IS_PRODUCT_TYPE_STATUS_UNKNOWN);
            String temp_product_type = product_type.toLowerCase();//lowercase of our product_type

            //for checking item is_Status based on product_type
            //check if the product_type is from the is_status_unknown
            if (is_status_unknown.contains(temp_product_type)) {

                //if is_active and is_obsolete == 0
                if (is_active.equals(TAG_STATUS_INACTIVE) && is_obsolete.equals(TAG_STATUS_INACTIVE)) {
                    displayItemStatusContainer(textView, getString(R.string.text_label_status_unknown));
                }
                //if is_active == 1 show the current layout
                else if (is_active.equals(TAG_STATUS_ACTIVE)) {
                    displayItemStatusContainer(textView, getString(R.string.text_label_status_current));
                }
                //if is_obsolete == 1
                else if (is_obsolete.equals(TAG_STATUS_ACTIVE)) {
                    displayItemStatusContainer(textView, getString(R.string.text_label_status_discontinued));
                }
            }//end is_status_unknown
            //for checking item is_Status of all other product types
            else {

                if (is_active.equals(TAG_STATUS_ACTIVE)) {
                    displayItemStatusContainer(textView, getString(R.string.text_label_status_current));
                }
                //if is_obsolete == 1
                else if (is_obsolete.equals(TAG_STATUS_ACTIVE)) {
                    displayItemStatusContainer(textView, getString(R.string.text_label_status_discontinued));
                }
            }
        }
    }

    /**
     * The status resource is a format string with one placeholder for the label; Locale.US keeps
     * that formatting independent of the device locale.
     */
    public void displayItemStatusContainer(TextView textView, String status) {
        textView.setText(String.format(Locale.US, getString(R.string.text_label_status), status));
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Each click listener is attached only when its data is present, and the showOrHide calls at
     * the end then set visibility from the same data, so a hidden control never has a listener it
     * cannot use.
     */
    private void showProductDetails() {
        mProductCode.setText(mSelectedProduct.getCode());

        final String productManual = mSelectedProduct.getManual();
        if (productManual != null && !productManual.trim().isEmpty()) {
            mButtonViewManual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stored manual path gets the server host prepended only when clicked, and
                    // that full URL is both logged and opened.
                    final String productManualUrl = ServerRequest.addServerHostInPath(productManual);
                    getApplicationAnalytic().logEvent("view_manual", new HashMap<String, String>() {{
                        put("url", productManualUrl);
                    }});

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(productManualUrl));
                    startActivity(intent);
                }
            });
        }

        mProductDescription.setText(SystemUiHelper.fromHtml(mSelectedProduct.getDescription()));

        // Cleared first so that building the list again does not stack a second copy of every
        // group.
        mProductSpecificationListing.removeAllViews();
        List<SpecificationGroup> specificationGroupList = mSelectedProduct.getSpecificationGroupList();
        if (specificationGroupList != null) {

            // Each group adds a header row and then one key/value row per specification, all
            // directly into one flat LinearLayout.
            for (SpecificationGroup specificationGroup : specificationGroupList) {

                View headerContainer = getLayoutInflater().inflate(R.layout.layout_specification_header, mProductSpecificationListing, false);
                TextView textHeader = (TextView) headerContainer.findViewById(R.id.text_specification_header);
                textHeader.setText(specificationGroup.getName());
                mProductSpecificationListing.addView(headerContainer);

                List<Specification> specificationList = specificationGroup.getSpecificationList();
                if (specificationList != null) {
                    for (Specification specification : specificationList) {
                        View keyValueContainer = getLayoutInflater().inflate(R.layout.layout_keyvalue, mProductSpecificationListing, false);

                        TextView textKey = (TextView) keyValueContainer.findViewById(R.id.text_key);
                        TextView textValue = (TextView) keyValueContainer.findViewById(R.id.text_value);

                        textKey.setText(specification.getName());
                        // If the value renders to visible text, the rendered form is shown; if
                        // rendering leaves only whitespace, the raw string is shown instead, so
                        // the row does not appear empty.
                        if (SystemUiHelper.fromHtml(specification.getValue()).toString().trim().length() > 0) {
                            textValue.setText(SystemUiHelper.fromHtml(specification.getValue()));
                        } else {
                            textValue.setText(specification.getValue());
                        }

                        mProductSpecificationListing.addView(keyValueContainer);
                    }
                }
            }
        }

        Organization manufacturer = mSelectedProduct.getManufacturer();
        if (manufacturer != null) {
            // The website is opened exactly as stored, with no server host added, unlike the
            // manual and image paths.
            final String manufacturerWebsite = manufacturer.getWebsite();
            if (manufacturerWebsite != null && !manufacturerWebsite.trim().isEmpty()) {
                mButtonVisitWebsite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getApplicationAnalytic().logEvent("view_website", new HashMap<String, String>() {{
                            put("url", manufacturerWebsite);
                        }});

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(manufacturerWebsite));
                        startActivity(intent);
                    }
                });
            }
        }

        // Both where-to buttons go through the location-settings request rather than opening the
        // page directly.
        if (mSelectedProduct.hasWhereToBuy()) {
            mButtonWhereToBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestToUpdateLocationSettings(Clicked.WHERE_TO_BUY);
                }
            });
        }

        if (mSelectedProduct.hasWhereToRent()) {
            mButtonWhereToRent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestToUpdateLocationSettings(Clicked.WHERE_TO_RENT);
                }
            });
        }

        // Every section's visibility is set only now, after the fetched product is in place.
        showOrHideProductCode();
        showOrHideManualButton();
        showOrHideMedia();
        showOrHideProductSpecifications();
        showOrHideVisitWebsite();
        showOrHideWhereToBuy();
        showOrHideWhereToRent();
    }

    /**
     * A null path leaves the drawee unchanged. Otherwise the server host is prepended, and the
     * failure image set here is shown if loading that URL fails.
     */
    private void loadImage(final String image) {
        if (image == null) {
            return;
        }

        String imageUrl = ServerRequest.addServerHostInPath(image);

        DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(imageUrl))
                .build();

        mProductImage.setController(draweeController);
        mProductImage.getHierarchy().setFailureImage(R.drawable.image_not_found);
    }

    /**
     * The loader and the detail container are always toggled opposite each other, so only one of
     * them is visible at a time.
     */
    public void showLoader(boolean progressLoader) {
        if (progressLoader) {
            mProgressLoader.setVisibility(View.VISIBLE);
            mContainerProductDetails.setVisibility(View.GONE);
        } else {
            mProgressLoader.setVisibility(View.GONE);
            mContainerProductDetails.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or whitespace-only codes hide the code row; for example, "  " trims to empty and is
     * hidden.
     */
    public void showOrHideProductCode() {
        String code = mSelectedProduct.getCode();

        if (code == null) {
            mContainerProductCode.setVisibility(View.GONE);
            return;
        }

        if (code.trim().isEmpty()) {
            mContainerProductCode.setVisibility(View.GONE);
            return;
        }

        mContainerProductCode.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one row per media link with a separator between rows but not before the first, so
     * three links give link, separator, link, separator, link: five children. Null or empty lists
     * hide the container.
     */
    public void showOrHideMedia() {
        List<MediaLink> mediaList = mSelectedProduct.getMedia();

        if (mediaList == null) {
            mContainerMedia.setVisibility(View.GONE);
            return;
        }

        if (mediaList.isEmpty()) {
            mContainerMedia.setVisibility(View.GONE);
            return;
        }

        int i = 0;
        for (final MediaLink mediaLink : mediaList) {
            if (i != 0) {
                View lineView = getLayoutInflater().inflate(R.layout.layout_detail_seperator, mContainerMedia, false);
                mContainerMedia.addView(lineView);
            }

            final View v = getLayoutInflater().inflate(R.layout.layout_button_media_link_value, mContainerMedia, false);
            TextView textView = (TextView) v.findViewById(R.id.text_label_media_link);

            String text = mediaLink.getText();
            final String url = mediaLink.getUrl();

            // A link with an empty text falls back to the watch-video label.
            if (StringUtil.isEmpty(text)) {
                text = getString(R.string.label_watch_video);
            }

            // The label is rendered as an HTML anchor around the text, while the row's own click
            // listener is what logs the event and opens the URL.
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
            i = i + 1;
        }

        mContainerMedia.setVisibility(View.VISIBLE);
    }

    /**
     * Visibility depends only on whether any group exists; a group with no specifications still
     * counts.
     */
    public void showOrHideProductSpecifications() {
        List<SpecificationGroup> specificationGroupList = mSelectedProduct.getSpecificationGroupList();

        if (specificationGroupList == null) {
            mContainerProductSpecifications.setVisibility(View.GONE);
            return;
        }

        if (specificationGroupList.isEmpty()) {
            mContainerProductSpecifications.setVisibility(View.GONE);
            return;
        }

        mContainerProductSpecifications.setVisibility(View.VISIBLE);
    }

    /**
     * Matches the condition used when the manual listener was attached, so the button shows
     * exactly when it has a listener.
     */
    public void showOrHideManualButton() {
        String manual = mSelectedProduct.getManual();

        if (manual == null) {
            mButtonViewManual.setVisibility(View.GONE);
            return;
        }

        if (manual.trim().isEmpty()) {
            mButtonViewManual.setVisibility(View.GONE);
            return;
        }

        mButtonViewManual.setVisibility(View.VISIBLE);
    }

    /**
     * Hidden when there is no manufacturer or its website is null or blank, the same checks used
     * before attaching the website listener.
     */
    public void showOrHideVisitWebsite() {
        Organization manufacturer = mSelectedProduct.getManufacturer();

        if (manufacturer == null) {
            mContainerVisitWebsite.setVisibility(View.GONE);
            return;
        }

        String manufacturerWebsite = manufacturer.getWebsite();
        if (manufacturerWebsite == null) {
            mContainerVisitWebsite.setVisibility(View.GONE);
            return;
        }

        if (manufacturerWebsite.trim().isEmpty()) {
            mContainerVisitWebsite.setVisibility(View.GONE);
            return;
        }

        mContainerVisitWebsite.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same hasWhereToBuy check that decided whether the buy listener was attached.
     */
    public void showOrHideWhereToBuy() {
        if (mSelectedProduct.hasWhereToBuy()) {
            mContainerWhereToBuy.setVisibility(View.VISIBLE);
            return;
        }

        mContainerWhereToBuy.setVisibility(View.GONE);
    }

    /**
     * Uses the same hasWhereToRent check that decided whether the rent listener was attached.
     */
    public void showOrHideWhereToRent() {
        if (mSelectedProduct.hasWhereToRent()) {
            mContainerWhereToRent.setVisibility(View.VISIBLE);
            return;
        }

        mContainerWhereToRent.setVisibility(View.GONE);
    }

    /**
     * The base class handles the location response first; a where-to page then opens only if a
     * button press stored its choice in mClicked.
     */
    @Override
    public void onEnableLocationResponse(int resultCode, Intent data) {
        super.onEnableLocationResponse(resultCode, data);

        //when user has clicked button where to rent or where to buy - then open that page
        if (mClicked != null) {
            showWhereTo();
        }
    }

    /**
     * The choice must be stored before the request, because the response handler reads it to pick
     * the page.
     */
    public void requestToUpdateLocationSettings(Clicked clicked) {
        mClicked = clicked;
        getLocationServiceManager().requestToUpdateLocationSettings();
    }

    /**
     * Both cases forward the same product, parent name and gear, differing only in the
     * selected-page value, which sets the WhereToActivity page.
     */
    public void showWhereTo() {
        Intent intent;

        switch (mClicked) {
            case WHERE_TO_BUY:
                intent = new Intent(this, WhereToActivity.class);
                intent.putExtra("selected-page", WhereToActivity.Page.WHERE_TO_BUY);
                intent.putExtra(SELECTED_PRODUCT, mSelectedProduct);
                intent.putExtra(PARENT_NAME, mParentName);
                intent.putExtra(SELECTED_GEAR, mSelectedGear);
                startActivity(intent);
                break;
            case WHERE_TO_RENT:
                intent = new Intent(this, WhereToActivity.class);
                intent.putExtra("selected-page", WhereToActivity.Page.WHERE_TO_RENT);
                intent.putExtra(SELECTED_PRODUCT, mSelectedProduct);
                intent.putExtra(PARENT_NAME, mParentName);
                intent.putExtra(SELECTED_GEAR, mSelectedGear);
                startActivity(intent);
                break;
        }
    }

    //REPORT ISSUES
    public void showReportIssueDialog() throws Resources.NotFoundException {
        // The message uses the manufacturer name and the model as its two placeholders. A product
        // without a manufacturer leaves the name blank.
        Organization manufacturer = mSelectedProduct.getManufacturer();
        // Choosing yes shows the form first and loads types second, because loadReportTypeList
        // writes to the form's spinner, progress bar and submit button, which exist only after the
        // form has been built.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.text_label_report_issue);
        alertDialogBuilder.setMessage(String.format(Locale.US, getString(R.string.text_label_found_data_error_product),
                manufacturer == null ? "" : manufacturer.getName(),
                mSelectedProduct.getModel()));
        alertDialogBuilder.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showReportIssueForm();
                getReportTypeList();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * An empty gear key is sent when no gear was passed in. Any earlier request still running is
     * cancelled so only one list can reach the form.
     */
    public void getReportTypeList() {
        String gearKey = mSelectedGear == null ? "" : mSelectedGear.getKey();

        if (mReportTypeListTask != null) {
            mReportTypeListTask.cancel(true);
        }

        mReportTypeListTask = new ReportTypeListTask(this, gearKey, new ReportTypeListTask.ReportTypeListTaskListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onDone(ReportTypeListTask.Return returnVal) {
                // Failures are reported by toast only; the form keeps its progress bar and its
                // submit button stays disabled.
                if (returnVal == null) {
                    Toast.makeText(ProductDetailActivity.this, R.string.message_report_type_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (returnVal.getStatus() != 1) {
                    if (returnVal.getMessage() == null) {
                        Toast.makeText(ProductDetailActivity.this, R.string.message_report_type_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ProductDetailActivity.this, returnVal.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // The stored list is replaced before loading, since loadReportTypeList builds the
                // spinner from mReportType.
                mReportType = returnVal.getReportTypeList();
                loadReportTypeList();
            }
        });

        mReportTypeListTask.execute();
    }

    /**
     * Spinner positions follow the order of ReportType.toStringList, so position n selects element
     * n of the captured list. For example, position 2 selects the third type.
     */
    public void loadReportTypeList() {
        // Captured so the listener keeps indexing the list that built this adapter, even if
        // mReportType is replaced later.
        final List<ReportType> finalReportTypeList = mReportType;
        mSelectionAdapterReportType = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.spinner_spacer, ReportType.toStringList(mReportType));
        mSelectionAdapterReportType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSelectionReportType.setAdapter(mSelectionAdapterReportType);

        mSelectionReportType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    mSelectedReportType = finalReportTypeList.get(position);
                    Timber.tag(LOG_TAG).e("Selected Report Type : %s", mSelectedReportType.toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Reveals the type spinner and enables submit only after the types are in place.
        mIssueContentProgressBar.setVisibility(View.GONE);
        mSelectionReportType.setVisibility(View.VISIBLE);
        mButtonIssueSubmit.setEnabled(true);
    }

    /**
     * Builds a new form on every call and points the shared fields at its views, so later loads
     * update the newest form.
     */
    public void showReportIssueForm() throws Resources.NotFoundException {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View content_report_issue = inflater.inflate(R.layout.content_report_issue, null);

        alertDialogBuilder.setTitle(R.string.text_label_report_issue);
        alertDialogBuilder.setView(content_report_issue);

        mIssueContentProgressBar = (FrameLayout) content_report_issue.findViewById(R.id.container_progress_bar);

        mSelectionReportType = (Spinner) content_report_issue.findViewById(R.id.report_type);

        final EditText reportContent = (EditText) content_report_issue.findViewById(R.id.report_content);

        // Submission is refused only when both the type key and the content are empty. Only spaces
        // are removed for the content test, so "   " counts as empty while a lone tab or newline
        // does not.
        alertDialogBuilder.setPositiveButton(R.string.button_label_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no type offered none is selected, and the key is then empty.
                String report_type = mSelectedReportType == null ? "" : mSelectedReportType.getKey();

                if (report_type.length() <= 0 && reportContent.getText().toString().replaceAll(" ", "").length() <= 0) {
                    Toast.makeText(getBaseContext(), R.string.text_label_report_issue_missing_detail, Toast.LENGTH_LONG).show();
                } else {
                    submitReportIssue(report_type, reportContent.getText().toString());
                }
            }

        });

        alertDialogBuilder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // submit stays disabled until the report types are loaded
        mButtonIssueSubmit = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mButtonIssueSubmit.setEnabled(false);
    }

    /**
     * Cancels any earlier submission, then sends the product id as a string, the gear key (empty
     * without gear), the type key and the raw content.
     */
    public void submitReportIssue(String report_type, String report_content) {
        if (mReportIssueTask != null) {
            mReportIssueTask.cancel(true);
        }

        String gearKey = mSelectedGear == null ? "" : mSelectedGear.getKey();

        mReportIssueTask = new ReportIssueTask(this,
                String.valueOf(mSelectedProduct.getId()),
                gearKey,
                report_type,
                report_content, new ReportIssueTask.ReportIssueTaskListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onDone(ReportIssueTask.Return returnVal) {
                if (returnVal == null) {
                    Toast.makeText(getBaseContext(), R.string.text_label_report_issue_error, Toast.LENGTH_LONG).show();
                    return;
                }
                // Any non-null result starts as the error message and becomes success only for a
                // positive status: status 1 shows success, while 0 or -1 show the error.
                int resAlert = 0;
                if (returnVal != null) {
                    resAlert = R.string.text_label_report_issue_error;
                }
                if (returnVal.getStatus() != 0) {
                    resAlert = R.string.text_label_report_issue_error;
                }
                if (returnVal.getStatus() > 0) {
                    resAlert = R.string.text_label_report_issue_success;
                }
                Toast.makeText(getBaseContext(), resAlert, Toast.LENGTH_LONG).show();
            }
        });

        mReportIssueTask.execute();
    }

    /**
     * Returns the toolbar that onCreate installed as the support action bar.
     */
    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }
}
