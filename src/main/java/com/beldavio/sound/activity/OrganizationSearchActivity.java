/*
 * Shows a searchable list of organizations of the one type passed in the launching intent, with
 * banner, pop-up and in-list ads. onCreate maps that type to a data type and page title, then
 * wires the search field, the filter fragment, the list and the banners. search() builds a
 * SearchFilter from the typed keyword plus the fragment's selections, updates the filter label and
 * runs an OrganizationSearchTask. Its onDone callback rebuilds mSearchListViewModels and starts an
 * AdSetterTask, which inserts ad rows into that same list. Each new search cancels both earlier
 * tasks before starting its own.
 */
package com.beldavio.sound.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavio.sound.R;
import com.beldavio.sound.TurnItUpApplication;
import com.beldavio.sound.adapter.OrganizationSearchAdapter;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.model.ContentQueueModel;
import com.beldavio.sound.data.model.DataType;
import com.beldavio.sound.data.model.Filter;
import com.beldavio.sound.data.model.FilterCountries;
import com.beldavio.sound.data.model.FilterValue;
import com.beldavio.sound.data.model.NearbyOrganization;
import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.OrganizationResult;
import com.beldavio.sound.data.model.OrganizationType;
import com.beldavio.sound.data.model.SearchFilter;
import com.beldavio.sound.data.model.SearchFilterData;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.fragment.SearchFilterFragment;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.util.ContentQueue;
import com.beldavio.sound.util.SystemUiHelper;
import com.beldavio.sound.view.ExpandablePanel;
import com.beldavio.sound.worker.OrganizationSearchTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sparklit.adbutler.Placement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class OrganizationSearchActivity extends BaseActivity {

    /**
     * Intent extra key for the OrganizationType; onCreate reads it and the item click forwards it
     * unchanged to OrganizationDetailActivity.
     */
    public static final String SELECTED_ORGANIZATION_TYPE = "selected-organization-type";
    /**
     * Page key shared by the banner, pop-up and content ad requests, and the base of the pop-up
     * counter key.
     */
    public static final PageKey PAGE_KEY = PageKey.ORGANIZATION_SEARCH;
    private static String LOG_TAG = OrganizationSearchActivity.class.getSimpleName();
    /**
     * List behind the adapter, changed in place by both onDone, which clears and refills it, and
     * the ad callback, which inserts ad rows into it.
     */
    private final List<SearchListViewModel> mSearchListViewModels = new ArrayList<>();
    private OrganizationType mOrganizationType;
    private String mPageTitle;
    private TextView mSearchKey;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private OrganizationSearchAdapter mSearchAdapter;
    private DataType mDataType;
    private View mNumberOfResultView;
    private View mProgressLoader;
    private Toolbar mToolbar;
    private ImageButton mImageButton;
    private SimpleDraweeView mImageAdsTopBanner;
    private SimpleDraweeView mImageAdsBottomBanner;
    /**
     * Latest search task, kept so the next search can cancel it.
     */
    private OrganizationSearchTask mCurrentSearchTask;
    private ExpandablePanel mExpandableFilter;
    private SearchFilterFragment mSearchFilterFragment;
    /**
     * Filter selections read from the filter fragment at each search; unassigned until the first
     * search runs.
     */
    private ArrayList<SearchFilterData> mSelectedFilters;
    private ArrayAdapter<String> statesSelectionAdapter;
    private ArrayAdapter<String> citiesSelectionAdapter;
    private ArrayAdapter<String> countriesSelectionAdapter;

    private List<FilterCountries> mLocationData;
    private List<String> mStatesData;
    private List<String> mCitiesData;
    private List<String> mCountriesData;

    private boolean isCityListLoaded = false;

    private TextView mLabelSelectedFilter;
    /**
     * Task that inserts ad rows into the current results; search() cancels it before starting a
     * new search.
     */
    private AdSetterTask adSetterTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_search);

        Intent intent = getIntent();

        // The caller must set this extra, since the switch below reads it directly.
        mOrganizationType = (OrganizationType) intent.getSerializableExtra(SELECTED_ORGANIZATION_TYPE);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The data type selects the filter definitions and the fragment's contents. The title
        // serves as action bar title, analytics value and ad keyword. Any other type leaves both
        // null.
        switch (mOrganizationType) {
            case RESELLER:
                mDataType = DataType.RESELLERS;
                mPageTitle = getString(R.string.button_text_resellers);
                break;
            case RENTAL:
                mDataType = DataType.RENTALS;
                mPageTitle = getString(R.string.button_text_rental);
                break;
            case INTEGRATOR:
                mDataType = DataType.INTEGRATORS;
                mPageTitle = getString(R.string.button_text_integrators);
                break;
                default:
                    break;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mPageTitle);
        }

        mSearchKey = (TextView) findViewById(R.id.input_search_key);

        mRecyclerView = (RecyclerView) findViewById(R.id.cardList);
        mNumberOfResultView = findViewById(R.id.view_number_of_results);
        mProgressLoader = findViewById(R.id.container_progress_bar);
        mImageButton = (ImageButton) findViewById(R.id.button_search);

        mImageAdsTopBanner = (SimpleDraweeView) findViewById(R.id.ad_space_top_banner);
        mImageAdsBottomBanner = (SimpleDraweeView) findViewById(R.id.ad_space_bottom_banner);

        mExpandableFilter = (ExpandablePanel) findViewById(R.id.expandableFilter);
        mLabelSelectedFilter = (TextView) findViewById(R.id.label_selected_filter);

        initSearchView();

        initRecyclerView();

        initBannerAdvertisement();

        // Starts with the spinner hidden and the list shown, before any search has run.
        showLoader(false);

        getLocationServiceManager().requestToUpdateLocationSettings();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logs the screen each time the activity becomes visible, tagged with the page title as
        // data_type.
        getApplicationAnalytic().logPresentedDisplay(
                getString(R.string.title_activity_organization_search),
                new HashMap<String, String>() {
                    {
                        put("data_type", mPageTitle);
                    }
                });

        // The pop-up check uses the page key, a counter key built from it, and the title-only
        // keyword list.
        AdsManager.shouldShowPopupAd(this, PAGE_KEY,
                PageKey.buildCounterKey(PAGE_KEY),
                getKeywords());
    }

    private void initBannerAdvertisement() {
        // Maps each banner slot to the view that displays its image.
        HashMap<Position, SimpleDraweeView> displays = new HashMap<>();

        displays.put(Position.TOP, mImageAdsTopBanner);
        displays.put(Position.BOTTOM, mImageAdsBottomBanner);

        AdsManager.showBannerAd(this, PAGE_KEY, getKeywords(), displays);
    }

    /**
     * Keywords for banners and the pop-up hold only the title; onDone adds the typed search text
     * for content ads.
     */
    private ArrayList<String> getKeywords() {
        ArrayList<String> keywords = new ArrayList<>();
        keywords.add(mPageTitle);
        return keywords;
    }

    private void initSearchView() {
        mSearchKey.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed by returning true; other editor actions
                // return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        mSearchKey.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Brings back the cursor that search() hides; returning false lets the touch
                // continue to the field's normal handling.
                mSearchKey.setCursorVisible(true);
                return false;
            }
        });

        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        mExpandableFilter.setOnExpandListener(new ExpandablePanel.OnExpandListener() {
            @Override
            public void onExpand(View handle, View content) {

            }

            @Override
            public void onCollapse(View handle, View content) {

            }
        });

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft;

        // mSelectedFilters has not been assigned yet at this point, because only search() sets it.
        mSearchFilterFragment = SearchFilterFragment.newInstance(mDataType, mSelectedFilters);

        ft = fm.beginTransaction();
        ft.replace(R.id.filter_holder, mSearchFilterFragment);
        ft.commit();
    }

    private void initRecyclerView() {
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mSearchAdapter = new OrganizationSearchAdapter(
                this,
                mSearchListViewModels,
                new OrganizationSearchAdapter.OnItemClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row's layout position is used as an index into
                        // mSearchListViewModels, so this relies on rows being laid out in that
                        // list's order.
                        int position = mRecyclerView.getChildLayoutPosition(view);
                        SearchListViewModel vm = mSearchListViewModels.get(position);

                        // CONTENT rows open the detail screen and ADS rows open the ad link;
                        // HEADER rows do nothing on click.
                        if (vm.getViewType() == SearchListViewModel.ViewType.CONTENT) {

                            // CONTENT rows built in onDone always carry an Organization, so this
                            // cast holds for them.
                            Organization organization = (Organization) vm.getContent();
                            if (organization != null) {
                                Timber.tag(LOG_TAG).e("Selected Organization : %s", organization.getName());
                            } else {
                                Timber.tag(LOG_TAG).e("Selected Organization : %s", "(null)");
                            }

                            Intent detailIntent = new Intent(OrganizationSearchActivity.this, OrganizationDetailActivity.class);
                            detailIntent.putExtra(SELECTED_ORGANIZATION_TYPE, mOrganizationType);
                            detailIntent.putExtra("selected-organization", organization);
                            detailIntent.putExtra("parent-name", mPageTitle);

                            startActivity(detailIntent);

                        } else if (vm.getViewType() == SearchListViewModel.ViewType.ADS) {
                            // ADS rows carry the Placement inserted by AdSetterTask; its redirect
                            // URL is both logged and opened.
                            final Placement ad = (Placement) vm.getContent();
                            getApplicationAnalytic().logEvent("view_link", new HashMap<String, String>() {
                                {
                                    put("link_type", "ads_link");
                                    put("url", ad.getRedirectUrl());
                                }
                            });

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(ad.getRedirectUrl()));
                            // The click is recorded on the placement before the view intent
                            // starts.
                            ad.recordClick();
                            startActivity(intent);
                        }
                    }
                }
        );
        mRecyclerView.setAdapter(mSearchAdapter);
    }

    private void search() {
        // Stops any running search so only the newest one proceeds.
        if (mCurrentSearchTask != null) {
            mCurrentSearchTask.cancel(true);
        }

        mSearchKey.setCursorVisible(false);

        final String searchString = mSearchKey.getText().toString();

        // The keyword entry is added first on every search, even when the field is empty.
        final SearchFilter searchFilter = new SearchFilter();

        searchFilter.addFilter(new SearchFilterData("keyword") {
            {
                addValue(searchString);
            }
        });

        mExpandableFilter.collapse();

        // Selections are read fresh from the fragment on every search.
        mSelectedFilters = mSearchFilterFragment.getSearchFilterDataList();
        StringBuilder filterNames = new StringBuilder();

        // First pass builds the comma-separated label. ctr counts names already appended, so a
        // comma goes only between names. For example, two filters whose values resolve to A and B
        // give "A, B".
        if (mSelectedFilters != null) {
            int ctr = 0;
            for (SearchFilterData item : mSelectedFilters) {
                // Definitions come from the application's search filters, keyed by the API string
                // of mDataType. A selection with no matching definitions adds nothing.
                List<Filter> filters = ((TurnItUpApplication) getApplication()).getSearchFilters().get(mDataType.toApiDataTypeString());
                if (filters != null) {
                    Filter f = Filter.getFilterForKey(item.getKey(), filters);
                    Timber.tag(LOG_TAG).e("Filter.getFilterForKey : %s", f);
                    if (f != null) {
                        List<String> values = item.getValueList();
                        Timber.tag(LOG_TAG).e("Search Filter Data Value List : %s", values);

                        for (String value : values) {
                            // Each selected value must be a decimal id, since Integer.parseInt
                            // throws otherwise; ids with no matching FilterValue are skipped.
                            FilterValue fv = Filter.getFilterValueForId(Integer.parseInt(value), f);
                            if (fv != null) {
                                if (ctr != 0) {
                                    filterNames.append(", ");
                                }
                                filterNames.append(fv.getName());
                                ctr++;
                            }
                        }
                    }
                }

                Timber.tag(LOG_TAG).e("Selected Filters Name Values : %s", filterNames.toString());
            }
        } else {
            mLabelSelectedFilter.setText(R.string.message_filter_not_set);
        }

        // Second pass adds the selections to the request, looking up the same definitions again
        // for each item.
        if (mSelectedFilters != null) {
            for (SearchFilterData item : mSelectedFilters) {
                List<Filter> filters = ((TurnItUpApplication) getApplication()).getSearchFilters().get(mDataType.toApiDataTypeString());
                if (filters != null) {
                    // The return type read here picks the branch of the switch below.
                    String returnType = Filter.getFilterReturnTypeForKey(item.getKey(), filters);
                    Filter f = Filter.getFilterForKey(item.getKey(), filters);
                    if (f != null) {
                        List<String> values = item.getValueList();
                        // every value that resolves is kept, as in the label above
                        final List<String> filterValueNames = new ArrayList<>();
                        for (String value : values) {
                            FilterValue fv = Filter.getFilterValueForId(Integer.parseInt(value), f);
                            if (fv != null) {
                                filterValueNames.add(fv.getName());
                            }
                        }
                        if (!filterValueNames.isEmpty()) {
                            // The filter's return type decides how it is sent. "id" sends the
                            // selected ids as they are, and "name" sends the resolved names in
                            // their place. Any other return type adds nothing for this filter.
                            switch (returnType) {
                                case "id":
                                    searchFilter.addFilter(item);
                                    break;
                                case "name":
                                    searchFilter.addFilter(new SearchFilterData(item.getKey()) {{
                                        for (String filterValueName : filterValueNames) {
                                            addValue(filterValueName);
                                        }
                                    }});
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // When no value resolved, including when nothing is selected, the label shows the not-set
        // message instead of names.
        if (filterNames.length() > 0) {
            mLabelSelectedFilter.setText(filterNames.toString());
        } else {
            mLabelSelectedFilter.setText(R.string.message_filter_not_set);
        }

        // The keyboard is hidden only when some view holds focus, since its window token is
        // needed.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Logs the search with the page title and the full filter, keyword included.
        getApplicationAnalytic().logSearch(mPageTitle, searchFilter);

        // Cancelling lets an ad task left from the previous results see isCancelled and skip
        // inserting ads into the list being replaced.
        if (adSetterTask != null) {
            adSetterTask.cancel(true);
        }

        mCurrentSearchTask = new OrganizationSearchTask(this, mOrganizationType, searchFilter, new OrganizationSearchTask.OrganizationSearchTaskListener() {
            @Override
            public void onStart() {
                // The spinner hides the list and the count until onDone runs.
                showLoader(true);


            }

            @Override
            public void onDone(OrganizationSearchTask.Return result) {
                showLoader(false);
                // Three outcomes: a null result shows the generic error, status 1 shows results,
                // and any other status shows the returned message or the generic error when that
                // is null.
                if (result == null) {
                    Toast.makeText(OrganizationSearchActivity.this, R.string.message_search_error, Toast.LENGTH_SHORT).show();
                } else if (result.getStatus() == 1) {
                    final OrganizationResult organizationResult = result.getOrganizationResult();

                    // With nearby data, the rows are a radius header, the nearby organizations, an
                    // other-stores header, then the full list. For example, 2 nearby and 5 others
                    // give 1+2+1+5 = 9 rows. Without nearby data, only the full list is shown.
                    NearbyOrganization nearbyOrganization = organizationResult.getNearbyOrganization();
                    List<SearchListViewModel> updatedViewModelList = new ArrayList<>();

                    if (nearbyOrganization != null) {
                        // An empty nearby list still gets a header, worded for no stores and still
                        // showing the radius.
                        if (nearbyOrganization.getOrganizationList().isEmpty()) {
                            SearchListViewModel headerLabel = new SearchListViewModel(
                                    SearchListViewModel.ViewType.HEADER,
                                    SystemUiHelper.fromHtml(
                                            String.format(
                                                    Locale.US,
                                                    getString(R.string.text_label_no_stores_nearby),
                                                    nearbyOrganization.getRadius()
                                            )
                                    )
                            );
                            updatedViewModelList.add(headerLabel);
                        } else {
                            SearchListViewModel headerLabel = new SearchListViewModel(
                                    SearchListViewModel.ViewType.HEADER,
                                    SystemUiHelper.fromHtml(
                                            String.format(
                                                    Locale.US,
                                                    getString(R.string.text_label_stores_nearby),
                                                    nearbyOrganization.getRadius()
                                            )
                                    ));
                            updatedViewModelList.add(headerLabel);
                        }

                        for (Organization organization : nearbyOrganization.getOrganizationList()) {
                            SearchListViewModel searchListViewModel = new SearchListViewModel(
                                    SearchListViewModel.ViewType.CONTENT,
                                    organization);
                            updatedViewModelList.add(searchListViewModel);
                        }

                        SearchListViewModel headerLabel = new SearchListViewModel(
                                SearchListViewModel.ViewType.HEADER,
                                getString(R.string.text_label_other_stores));
                        updatedViewModelList.add(headerLabel);
                    }

                    // Add all organizations
                    for (Organization organization : organizationResult.getOrganizationList()) {
                        SearchListViewModel searchListViewModel = new SearchListViewModel(
                                SearchListViewModel.ViewType.CONTENT,
                                organization);
                        updatedViewModelList.add(searchListViewModel);
                    }

                    // The new rows are built in a separate list first, then swapped into the
                    // shared list in one step.
                    mSearchListViewModels.clear();
                    mSearchListViewModels.addAll(updatedViewModelList);

                    // Content-ad keywords are the title plus the text that was searched.
                    final List<String> keywords = new ArrayList<>();
                    keywords.add(mPageTitle);
                    keywords.add(searchString);

                    // The ad task plans slots from getAllOrganizations, whose size sets how many
                    // rows it walks.
                    adSetterTask = new AdSetterTask(
                            OrganizationSearchActivity.this,
                            keywords,
                            organizationResult.getAllOrganizations());
                    adSetterTask.execute();

                    mSearchAdapter.notifyDataSetChanged();
                    // Jumps back to the top so a new result set starts at its first row.
                    mRecyclerView.scrollToPosition(0);

                    mNumberOfResultView.setVisibility(View.VISIBLE);
                    TextView numberOfResults = (TextView)
                            mNumberOfResultView.findViewById(R.id.text_number_of_results);

                    // An empty result overrides showLoader(false), which made the list visible
                    // again, by hiding it.
                    if (organizationResult.isEmpty()) {
                        numberOfResults.setText(R.string.text_label_no_results);
                        mRecyclerView.setVisibility(View.GONE);
                    } else {
                        // The suffix is passed as the second format argument: a size of 3 gives
                        // 's', and a size of 1 gives a space.
                        char suffix = organizationResult.size() > 1 ? 's' : ' ';
                        numberOfResults.setText(
                                String.format(
                                        Locale.US,
                                        getString(R.string.text_label_organization_result_format),
                                        organizationResult.size(),
                                        suffix
                                ));
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (result.getMessage() == null) {
                        Toast.makeText(OrganizationSearchActivity.this, R.string.message_search_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(OrganizationSearchActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mCurrentSearchTask.execute();
    }

    /**
     * Showing the loader hides both the list and the count. Hiding it shows the list but leaves
     * the count view as it was, for onDone to set.
     */
    private void showLoader(boolean show) {
        if (show) {
            mProgressLoader.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mNumberOfResultView.setVisibility(View.GONE);
        } else {
            mProgressLoader.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Plans where content ads go among the results in the background, then asks AdsManager for
     * content ads and inserts them into the shared list when they arrive.
     */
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
        protected Void doInBackground(Void... params) {

            // Indexes in mSearchListViewModels where ad rows will be inserted.
            final List<Integer> adIndexes = new ArrayList<>();

            ContentQueue adContentQueue = new ContentQueue();


            // total grows by one for each recorded slot, so the walk also covers the rows the ads
            // add.
            int total = organizationList.size();
            int adIndex = AdsManager.getRandomFrequency(baseActivity, PAGE_KEY);

            for (int ctr = 0; ctr < total; ctr++) {
                // Example: 5 organizations and a first frequency of 2. At ctr 2 an ad is queued,
                // and a next frequency of 3 gives adIndex 2+1+3 = 6 with total 6. The loop then
                // ends at ctr 5, so one ad row goes at index 2.
                if (adIndex == ctr) {
                    adContentQueue.enqueue(new ContentQueueModel(PAGE_KEY, keywords));

                    adIndex = AdsManager.getRandomFrequency(baseActivity, PAGE_KEY);
                    // When the next frequency is not positive, adIndex never matches a later ctr,
                    // so no further ads are planned.
                    if (adIndex > 0) {
                        adIndex = ctr + 1 + adIndex;

                        adIndexes.add(ctr);
                        total++;
                    }
                }
            }

            // The queue holds one request per planned ad. The callback receives the placements and
            // the index of the first one to use.
            AdsManager.showContentAd(baseActivity, adContentQueue, new AdsManager.AdShownListener() {
                @Override
                public void adsCanBeShown(List<Placement> placements, int startIndex) {
                    // When the adapter reports that ads were already shown, none are inserted
                    // again.
                    if (mSearchAdapter.hasShownAdvertisement()) {
                        return;
                    }

                    if (!isCancelled()) {
                        // The recorded indexes are ascending and already count earlier ad rows, so
                        // inserting them in order puts each ad where it was planned. Ads are taken
                        // from the placements list starting at startIndex.
                        for (int adIndex : adIndexes) {
                            Placement ad = placements.get(startIndex);
                            mSearchListViewModels.add(adIndex, new SearchListViewModel(SearchListViewModel.ViewType.ADS, ad));

                            startIndex++;
                        }
                    }

                    // The list is refreshed even when the task was cancelled or nothing was
                    // inserted.
                    mSearchAdapter.notifyDataSetChanged();
                }
            });

            // The result is unused; all work happens through the callback above.
            return null;
        }
    }
}
