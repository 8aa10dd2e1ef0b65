/*
 * Shows the stores where a product can be bought or rented, depending on the Page passed in the
 * launching intent, with banner, popup and in-list ads around the list. onCreate reads the intent
 * extras, sets the toolbar title and builds the recycler view. It then starts the search at once,
 * or after the first location update when location is enabled. The WhereToTask listener fills the
 * shared mSearchListViewModels list with header and organization rows, and an AdSetterTask then
 * chooses ad slots and inserts ad rows into that same list. Item clicks index that list by layout
 * position, so rows and list indexes must stay aligned.
 */
package com.beldavio.sound.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.beldavio.sound.R;
import com.beldavio.sound.adapter.OrganizationSearchAdapter;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.model.ContentQueueModel;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.LocationInformation;
import com.beldavio.sound.data.model.NearbyOrganization;
import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.OrganizationResult;
import com.beldavio.sound.data.model.OrganizationType;
import com.beldavio.sound.data.model.Product;
import com.beldavio.sound.data.model.SearchFilter;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.manager.LocationServiceManager;
import com.beldavio.sound.util.ContentQueue;
import com.beldavio.sound.util.SystemUiHelper;
import com.beldavio.sound.worker.WhereToTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sparklit.adbutler.Placement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class WhereToActivity extends BaseActivity {
    /**
     * Tag for the Timber calls in the item click handler.
     */
    private static String LOG_TAG = WhereToActivity.class.getSimpleName();
    /**
     * Intent extra keys read in onCreate; the page and product extras are needed for every switch,
     * the title, the analytics and the keywords.
     */
    public static final String PARENT_NAME = "parent-name";
    public static final String SELECTED_PAGE = "selected-page";
    public static final String SELECTED_GEAR = "selected-gear";
    public static final String SELECTED_PRODUCT = "selected-product";
    /**
     * One page key is used for banner, popup and content ad requests and for the random ad
     * frequency draws.
     */
    public static final PageKey PAGE_KEY = PageKey.PRODUCT_DETAIL;

    /**
     * The label of each page is sent as an ad keyword through getKeywords, not shown in the title.
     */
    public enum Page {
        WHERE_TO_BUY("Where To Buy"),
        WHERE_TO_RENT("Where To Rent");

        private String string;

        Page(String string) {
            this.string = string;
        }

        public String getString() {
            return string;
        }
    }

    /**
     * Set after the first initData call so that later location updates do not start another
     * search.
     */
    private boolean mLoaded;
    /**
     * Kept so that a new initData call can cancel a search still in flight.
     */
    private WhereToTask mCurrentSearchTask;
    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private View mProgressLoader;
    private LinearLayoutManager mLayoutManager;
    private OrganizationSearchAdapter mSearchAdapter;
    /**
     * Backing list shared with the adapter; onDone replaces its contents in place and the ad
     * callback inserts into it, so the adapter always keeps the same list instance.
     */
    private final List<SearchListViewModel> mSearchListViewModels = new ArrayList<>();

    private String mParentName;
    private Page mSelectedPage;
    private Product mSelectedProduct;
    private Gear mSelectedGear; // may be null
    private SimpleDraweeView mImageAdsTopBanner;
    private SimpleDraweeView mImageAdsBottomBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_where_to);

        Intent i = getIntent();
        // A switch on a null enum throws NullPointerException, so a launching intent without this
        // extra fails in the title switch below.
        mSelectedPage = (Page) i.getSerializableExtra(SELECTED_PAGE);
        mSelectedProduct = i.getParcelableExtra(SELECTED_PRODUCT);
        mParentName = i.getStringExtra(PARENT_NAME);
        mSelectedGear = i.getParcelableExtra(SELECTED_GEAR);

        // toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            String title = "";
            // The product model is formatted into the page's title template, e.g. the buy template
            // with model "X1" gives the buy title for X1.
            switch (mSelectedPage) {
                case WHERE_TO_BUY:
                    title = String.format(Locale.US, getString(R.string.text_label_where_to_buy), mSelectedProduct.getModel());
                    break;
                case WHERE_TO_RENT:
                    title = String.format(Locale.US, getString(R.string.text_label_where_to_rent), mSelectedProduct.getModel());
                    break;
            }
            actionBar.setTitle(title);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.cardList);
        mProgressLoader = findViewById(R.id.container_progress_bar);
        mImageAdsTopBanner = (SimpleDraweeView) findViewById(R.id.ad_space_top_banner);
        mImageAdsBottomBanner = (SimpleDraweeView) findViewById(R.id.ad_space_bottom_banner);

        initRecyclerView();

        // With location on, loading waits for the first location callback so the search can use a
        // position; with it off, loading starts right away.
        if (LocationServiceManager.isLocationEnabled(this)) {
            getLocationServiceManager().addLocationServiceManagerListener(new LocationServiceManager.LocationServiceManagerListener() {
                @Override
                public void onHasLocationOnChanged(LocationInformation locationInformation) {
                    // Only the first callback loads; later location changes leave the list as it
                    // is.
                    if (!mLoaded) {
                        initData();
                        mLoaded = true;
                    }
                }
            });
        } else {
            initData();
            mLoaded = true;
        }

        // Banners are requested whether or not the list has loaded yet.
        initBannerAdvertisement();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // page: where to buy listing / where to rent listing
        switch (mSelectedPage) {
            case WHERE_TO_BUY:
                // analytics log
                getApplicationAnalytic().logPresentedDisplay("Where To Buy Listing", new HashMap<String, String>() {{
                    put("item_id", String.valueOf(mSelectedProduct.getId()));
                    put("item_name", mSelectedProduct.getModel());
                }});
                break;

            case WHERE_TO_RENT:
                // analytics log
                getApplicationAnalytic().logPresentedDisplay("Where To Rent Listing", new HashMap<String, String>() {{
                    put("item_id", String.valueOf(mSelectedProduct.getId()));
                    put("item_name", mSelectedProduct.getModel());
                }});
                break;
        }

        AdsManager.shouldShowPopupAd(this, PAGE_KEY, PageKey.buildCounterKey(PAGE_KEY), getKeywords());
    }

    private void initBannerAdvertisement() {
        // Maps each banner slot to the view that should show its ad.
        HashMap<Position, SimpleDraweeView> positions = new HashMap<>();
        positions.put(Position.TOP, mImageAdsTopBanner);
        positions.put(Position.BOTTOM, mImageAdsBottomBanner);
        AdsManager.showBannerAd(this, PAGE_KEY, getKeywords(), positions);
    }

    private ArrayList<String> getKeywords() {
        // Keyword order is parent name, page label, then product model; the same list feeds the
        // banner, popup and content ad requests.
        ArrayList<String> result = new ArrayList<>();
        result.add(mParentName);
        result.add(mSelectedPage.getString());
        result.add(mSelectedProduct.getModel());

        return result;
    }

    private void initRecyclerView() {
        // Vertical linear layout so the list index and the on-screen order match one to one.
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLayoutManager);

        // set the adapter dengan passing parameter listener untuk callback method-nya kalau user menyentuh item
        mSearchAdapter = new OrganizationSearchAdapter(this, mSearchListViewModels, new OrganizationSearchAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                // Turns the tapped view into its adapter position, which indexes
                // mSearchListViewModels directly; this holds only while every list change has been
                // followed by notifyDataSetChanged.
                final int position = mRecyclerView.getChildLayoutPosition(view);
                SearchListViewModel searchListViewModel = mSearchListViewModels.get(position);

                // Header rows fall through both branches, so tapping them does nothing.
                if (searchListViewModel.getViewType() == SearchListViewModel.ViewType.CONTENT) {
                    Organization selectedOrganization = (Organization) searchListViewModel.getContent();

                    // The detail screen is started even when the row holds no organization; only
                    // the log line differs.
                    if (selectedOrganization != null) {
                        Timber.tag(LOG_TAG).e("Selected Organization : %s", selectedOrganization.getName());
                    } else {
                        Timber.tag(LOG_TAG).e("Selected Organization : (null)");
                    }

                    OrganizationType organizationType = null;
                    // Buy maps to the reseller and integrator type and rent maps to the rental
                    // type, so the detail screen knows which kind of store it shows.
                    switch (mSelectedPage) {
                        case WHERE_TO_BUY:
                            organizationType = OrganizationType.RESELLER_INTEGRATOR;
                            break;
                        case WHERE_TO_RENT:
                            organizationType = OrganizationType.RENTAL;
                            break;
                    }

                    // where to buy / where to rent detail
                    Intent intent = new Intent(WhereToActivity.this, OrganizationDetailActivity.class);
                    intent.putExtra("selected-organization-type", organizationType);
                    intent.putExtra("selected-organization", selectedOrganization);
                    intent.putExtra("parent-name", mParentName);
                    startActivity(intent);
                } else if (searchListViewModel.getViewType() == SearchListViewModel.ViewType.ADS) {
                    // Ad rows hold the Placement that the content ad callback inserted.
                    final Placement ads = (Placement) searchListViewModel.getContent();

                    // analytics log
                    getApplicationAnalytic().logEvent("view_link", new HashMap<String, String>() {{
                        put("link_type", "ads_link");
                        put("url", ads.getRedirectUrl());
                    }});

                    // open the ad link
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(ads.getRedirectUrl()));
                    // The click is recorded before the redirect URL is opened in a view intent.
                    ads.recordClick();
                    startActivity(intent);
                }
            }
        });
        mRecyclerView.setAdapter(mSearchAdapter);
    }

    private void initData() {
        // Cancelling the previous task keeps two searches from racing to fill the same list.
        if (mCurrentSearchTask != null) {
            // cancel task sebelumnya
            mCurrentSearchTask.cancel(true);
        }

        // parameter default
        SearchFilter searchFilter = new SearchFilter();

        // Hides the keyboard if any view holds focus, so it does not cover the list or loader.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        WhereToTask.Type type = null;
        switch (mSelectedPage) {
            case WHERE_TO_BUY:
                type = WhereToTask.Type.WHERE_TO_BUY;
                break;
            case WHERE_TO_RENT:
                type = WhereToTask.Type.WHERE_TO_RENT;
                break;
        }
        // With no gear selected, the task gets an empty key in place of null.
        String selectedGearKey = (mSelectedGear == null) ? ("") : (mSelectedGear.getKey());

        mCurrentSearchTask = new WhereToTask(this, type, mSelectedProduct.getId(), selectedGearKey, new WhereToTask.WhereToTaskListener() {

            @Override
            public void onStart() {
                // The loader hides the list until onDone runs.
                showLoader(true);
            }

            @Override
            public void onDone(WhereToTask.Return result) {
                showLoader(false);

                // A null result and a failed status both end here with a toast, leaving the
                // current rows as they are.
                if (result == null) {
                    Toast.makeText(WhereToActivity.this, R.string.message_fetch_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Status 1 is the only success; on any other status the server message is shown if
                // there is one, else the generic fetch error.
                if (result.getStatus() != 1) {
                    if (result.getMessage() == null) {
                        Toast.makeText(WhereToActivity.this, R.string.message_fetch_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(WhereToActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                final List<SearchListViewModel> searchListViewModels = new ArrayList<>();
                final OrganizationResult organizationResult = result.getOrganizationResult();
                final NearbyOrganization nearbyOrganization = organizationResult.getNearbyOrganization();

                // The nearby section exists only when the result has one. For example, 2 nearby
                // and 3 other stores give 7 rows: the radius header, 2 nearby rows, the other
                // stores header and 3 other rows.
                if (nearbyOrganization != null) {
                    if (nearbyOrganization.getOrganizationList().isEmpty()) {
                        // The header text uses the search radius and differs between an empty and
                        // a non-empty nearby list, but the section is added in both cases.
                        searchListViewModels.add(new SearchListViewModel(SearchListViewModel.ViewType.HEADER, SystemUiHelper.fromHtml(String.format(Locale.US, getString(R.string.text_label_no_stores_nearby), nearbyOrganization.getRadius()))));
                    } else {
                        searchListViewModels.add(new SearchListViewModel(SearchListViewModel.ViewType.HEADER, SystemUiHelper.fromHtml(String.format(Locale.US, getString(R.string.text_label_stores_nearby), nearbyOrganization.getRadius()))));
                    }

                    // add nearby organizations
                    for (Organization organization : nearbyOrganization.getOrganizationList()) {
                        searchListViewModels.add(new SearchListViewModel(SearchListViewModel.ViewType.CONTENT, organization));
                    }

                    searchListViewModels.add(new SearchListViewModel(SearchListViewModel.ViewType.HEADER, getString(R.string.text_label_other_stores)));
                }

                // add other organizations
                for (Organization organization : organizationResult.getOrganizationList()) {
                    searchListViewModels.add(new SearchListViewModel(SearchListViewModel.ViewType.CONTENT, organization));
                }

                // Cleared and refilled in place so that the adapter, which holds this list, sees
                // the new rows.
                mSearchListViewModels.clear();
                mSearchListViewModels.addAll(searchListViewModels);

                // setup ads
                AdSetterTask adSetterTask = new AdSetterTask(WhereToActivity.this, getKeywords(), organizationResult.getAllOrganizations());
                adSetterTask.execute();

                // The list without ads is shown first, and the view jumps back to the top for the
                // new result.
                mSearchAdapter.notifyDataSetChanged();
                mRecyclerView.scrollToPosition(0);

                // showLoader(false) has just made the list visible, so an empty result hides it
                // again here.
                if (organizationResult.isEmpty()) {
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
        mCurrentSearchTask.execute();
    }

    /**
     * The loader and the list are never visible together.
     */
    private void showLoader(boolean show) {
        if (show) {
            mProgressLoader.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mProgressLoader.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    // ASYNC TASK -----------------------------------------------------------------------------------------------------

    private class AdSetterTask extends AsyncTask<Void, Void, Void> {
        private List<String> keywords;
        private List<Organization> organizationList;
        private BaseActivity baseActivity;

        private AdSetterTask(BaseActivity baseActivity, List<String> keywords, List<Organization> organizationList) {
            this.keywords = keywords;
            this.organizationList = organizationList;
            this.baseActivity = baseActivity;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            mSearchAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final List<Integer> adIndexes = new ArrayList<>();

            // prepare ads
            ContentQueue contentQueue = new ContentQueue();

            // Starts as the organization count and grows by one for each placed ad, since each ad
            // adds a row.
            int rowCount = organizationList.size();
            // If this first draw is negative or not below rowCount, no index ever matches and no
            // ad slot is recorded. For example, a draw of 6 with 4 organizations places nothing.
            int nextAdIndex = AdsManager.getRandomFrequency(baseActivity, PAGE_KEY);

            // Walks the organization positions and marks where ads go. The first ad goes at the
            // index given by one random frequency draw. After each placed ad, a fresh draw moves
            // the next ad that many rows further on, plus one. Each placed ad also raises rowCount,
            // so the loop keeps going past the inserted row. For example, with 4 organizations, a
            // first draw of 1 and a second draw of 2, an ad goes at 1, the next target is 1 + 2 +
            // 1 = 4, and rowCount grows to 5, so index 4 can still be reached.
            for (int adIndex = 0; adIndex < rowCount; adIndex++) {
                if (nextAdIndex == adIndex) {
                    contentQueue.enqueue(new ContentQueueModel(PAGE_KEY, keywords));

                    // Only a positive draw records the index and advances the target. On a zero or
                    // negative draw no index is recorded and nextAdIndex stays at the current
                    // index, so the loop never matches again and no further ads are placed. The
                    // queue entry enqueued just above stays either way.
                    int adsFrequency = AdsManager.getRandomFrequency(baseActivity, PAGE_KEY);
                    if (adsFrequency > 0) {
                        nextAdIndex = adIndex + adsFrequency + 1;
                        adIndexes.add(adIndex);
                        rowCount++;
                    }
                }
            }

            // request for ads
            AdsManager.showContentAd(baseActivity, contentQueue, new AdsManager.AdShownListener() {

                @Override
                public void adsCanBeShown(List<Placement> adsList, int startIndex) {
                    // skip if the adapter has already shown advertisements
                    if (mSearchAdapter.hasShownAdvertisement())
                        return;

                    // Each recorded index is inserted into the shared list in ascending order. An
                    // earlier insert therefore shifts the later rows, and the stored indexes
                    // already count those earlier ads. Ads are taken from adsList starting at the
                    // given startIndex and moving up by one per slot, so adsList must hold at least
                    // startIndex plus the number of indexes.
                    for (int adIndex : adIndexes) {
                        // For example, with recorded indexes 1 and 4 and startIndex 0, adsList
                        // item 0 goes in at row 1, which shifts the old row 3 to row 4, and item 1
                        // then goes in at row 4.
                        final Placement ads = adsList.get(startIndex);
                        mSearchListViewModels.add(adIndex, new SearchListViewModel(SearchListViewModel.ViewType.ADS, ads));

                        startIndex++;
                    }
                    // A single notify covers all the inserted ad rows so click positions line up
                    // with the updated list.
                    mSearchAdapter.notifyDataSetChanged();
                }
            });


            return null;
        }
    }

}
