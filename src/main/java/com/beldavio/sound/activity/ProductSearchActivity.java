/*
 * Shows a searchable product list for one gear category passed in the launching intent, with a
 * filter panel, top and bottom banner ads, a popup ad check on start, and content ads mixed into
 * the results. The search box's keyboard search action and the search button both call search(),
 * which reads the typed text and the filter fragment's selections, updates the filter label and
 * starts a ProductSearchTask. When that task finishes, its listener refills the shared
 * mSearchListViewModels list that the adapter displays, then starts an AdSetterTask that works out
 * ad positions and inserts ad rows into the same list. Any earlier search task, or earlier ad
 * task, is cancelled before its replacement starts.
 */
package com.beldavio.sound.activity;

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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavio.sound.R;
import com.beldavio.sound.TurnItUpApplication;
import com.beldavio.sound.adapter.ProductSearchAdapter;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.model.ContentQueueModel;
import com.beldavio.sound.data.model.Filter;
import com.beldavio.sound.data.model.FilterValue;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.Product;
import com.beldavio.sound.data.model.SearchFilter;
import com.beldavio.sound.data.model.SearchFilterData;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.fragment.SearchFilterFragment;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.util.ContentQueue;
import com.beldavio.sound.view.ExpandablePanel;
import com.beldavio.sound.worker.ProductSearchTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sparklit.adbutler.Placement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class ProductSearchActivity extends BaseActivity {

    private static final String LOG_TAG = "ProductSearchActivity";
    /**
     * Intent extra key for the Gear this screen searches in; onCreate calls getLabel() on the
     * extra at once, so the launching intent must supply it.
     */
    public static final String SELECTED_GEAR = "selected-gear";
    /**
     * Page key passed to every banner, popup and content ad request made here, and used to build
     * the popup counter key.
     */
    public static final PageKey PAGE_KEY = PageKey.PRODUCT_SEARCH;

    private RecyclerView mRecyclerView;
    private View mProgressLoader, mNumberOfResultView;
    private ProductSearchAdapter mSearchAdapter;
    /**
     * Most recently started search, kept so the next call to search() can cancel it first.
     */
    private ProductSearchTask mCurrentSearchTask;
    /**
     * Backing list shared with the adapter: onDone replaces its contents with product rows, and
     * the ad listener inserts ad rows into it. Click handling indexes it by layout position, so
     * its order must match what the adapter shows.
     */
    private final List<SearchListViewModel> mSearchListViewModels = new ArrayList<>();
    private TextView mSearchKey, mLabelSelectedFilter;
    private Gear mSelectedGear;
    private Toolbar mToolbar;
    private ImageButton mImageButton;
    private LinearLayoutManager mLayoutManager;
    private SimpleDraweeView mImageAdsTopBanner, mImageAdsBottomBanner;
    private ExpandablePanel mExpandableFilter;
    private SearchFilterFragment mSearchFilterFragment;
    /**
     * Filter selections, read from the fragment on each search; still null when initSearchView
     * creates the fragment.
     */
    private ArrayList<SearchFilterData> mSelectedFilters;
    /**
     * Gear label, used as toolbar title, analytics data type, the first ad keyword and the
     * parent-name extra for the detail screen.
     */
    private String mPageTitle;
    /**
     * Last started ad-insertion task, cancelled when a newer search result arrives.
     */
    private AdSetterTask adSetterTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_search);

        Intent intent = getIntent();
        mSelectedGear = intent.getParcelableExtra(SELECTED_GEAR);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Set header title
        mPageTitle = mSelectedGear.getLabel();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mPageTitle);
        }

        // Search key view
        mSearchKey = (TextView) findViewById(R.id.input_search_key);
        mRecyclerView = (RecyclerView) findViewById(R.id.cardList);
        mNumberOfResultView = findViewById(R.id.view_number_of_results);
        mProgressLoader = findViewById(R.id.container_progress_bar);
        mImageButton = (ImageButton) findViewById(R.id.button_search);
        mLabelSelectedFilter = (TextView) findViewById(R.id.label_selected_filter);

        mImageAdsTopBanner = (SimpleDraweeView) findViewById(R.id.ad_space_top_banner);
        mImageAdsBottomBanner = (SimpleDraweeView) findViewById(R.id.ad_space_bottom_banner);

        mExpandableFilter = (ExpandablePanel) findViewById(R.id.expandableFilter);

        // Initialize all components
        initSearchView();
        // These run after every view lookup above because they register listeners on those views
        // and pass mSelectedGear to the filter fragment.
        initRecyclerView();
        initBannerAdvertisement();

        // Hides the progress container and shows the empty list before any search has run.
        showLoader(false);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logged on every start, not only on creation, with the gear label as the data type.
        getApplicationAnalytic().logPresentedDisplay(getString(R.string.title_activity_product_search), new HashMap<String, String>() {{
            put("data_type", mPageTitle);
        }});

        // The counter key is built from the page key and the gear label; the listener does nothing
        // once the popup is shown.
        AdsManager.shouldShowPopupAd(this, PAGE_KEY, PageKey.buildCounterKey(PageKey.PRODUCT_SEARCH, mPageTitle),
                getKeywords(), new AdsManager.PopupShownListener() {
                    @Override
                    public void onShow() {
                    }
                });

    }

    /**
     * Maps each banner position to its image view so AdsManager can fill the top and bottom slots
     * using the gear label as keyword.
     */
    private void initBannerAdvertisement() {
        HashMap<Position, SimpleDraweeView> map = new HashMap<>();
        map.put(Position.TOP, mImageAdsTopBanner);
        map.put(Position.BOTTOM, mImageAdsBottomBanner);
        AdsManager.showBannerAd(this, PAGE_KEY, getKeywords(), map);
    }

    /**
     * Builds a new list on each call, so onDone can append the search text without changing the
     * list used by banners or the popup.
     */
    private ArrayList<String> getKeywords() {
        ArrayList<String> keywords = new ArrayList<>();
        keywords.add(mPageTitle);
        return keywords;
    }

    private void initSearchView() {
        // Makes the keyboard offer a search action; the listener below consumes only that action
        // and lets others pass through.
        mSearchKey.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                 @Override
                                                 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                     if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                                         search();
                                                         return true;
                                                     }
                                                     return false;
                                                 }
                                             }
        );

        // Set cursor visible
        mSearchKey.setOnTouchListener(new View.OnTouchListener() {
                                          @Override
                                          public boolean onTouch(View v, MotionEvent event) {
                                              mSearchKey.setCursorVisible(true);
                                              return false;
                                          }
                                      }
        );

        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        // Created with mSelectedFilters, which is still null here, and placed into filter_holder;
        // search() later reads the user's choices back from it.
        mSearchFilterFragment = SearchFilterFragment.newInstance(mSelectedGear, mSelectedFilters);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.filter_holder, mSearchFilterFragment);
        fragmentTransaction.commit();
    }

    private void initRecyclerView() {
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Specify an adapter: remember to notifyDataSetChanged
        mSearchAdapter = new ProductSearchAdapter(this, mSearchListViewModels, new ProductSearchAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                // The row's layout position is used as the index into mSearchListViewModels, which
                // holds both product rows and inserted ad rows.
                int itemPosition = mRecyclerView.getChildLayoutPosition(view);
                SearchListViewModel viewModel = mSearchListViewModels.get(itemPosition);

                // Product rows open the detail screen with the product, the page title and the
                // gear.
                if (viewModel.getViewType() == SearchListViewModel.ViewType.CONTENT) {
                    final Product content = (Product) viewModel.getContent();
                    if (content != null) {
                        Timber.tag(LOG_TAG).e("Selected Product : %s", content.getModel());
                    }
                    else {
                        Timber.tag(LOG_TAG).e("Selected Product : (null)");
                    }

                    Intent intent = new Intent(ProductSearchActivity.this, ProductDetailActivity.class);
                    intent.putExtra("selected-product", content);
                    intent.putExtra("parent-name", mPageTitle);
                    // Same key as SELECTED_GEAR, so the detail screen gets the gear under the key
                    // this screen reads.
                    intent.putExtra("selected-gear", mSelectedGear);
                    startActivity(intent);
                }
                else if (viewModel.getViewType() == SearchListViewModel.ViewType.ADS) {
                    // Ad rows log the redirect URL, record the click on the placement, then open
                    // the URL with a view intent.
                    final Placement placement = (Placement) viewModel.getContent();
                    getApplicationAnalytic().logEvent("view_link", new HashMap<String, String>() {
                        {
                            put("link_type", "ads_link");
                            put("url", placement.getRedirectUrl());
                        }
                    });

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(placement.getRedirectUrl()));
                    placement.recordClick();
                    startActivity(i);
                }
            }
        });

        mRecyclerView.setAdapter(mSearchAdapter);
    }

    private void search() {
        // Cancels the previous search so two tasks are not running at once; the new task then
        // replaces it in mCurrentSearchTask.
        if (mCurrentSearchTask != null) {
            mCurrentSearchTask.cancel(true);
        }

        // hides the blinking cursor
        mSearchKey.setCursorVisible(false);
        // Get search value
        final String searchString = mSearchKey.getText().toString();

        // The keyword filter is always first and is added even when the text is empty.
        final SearchFilter filter = new SearchFilter();
        filter.addFilter(new SearchFilterData("keyword") {{
            addValue(searchString);
        }});
        // Takes fresh selections from the fragment on every search, so the label and the request
        // match its current state.
        mSelectedFilters = mSearchFilterFragment.getSearchFilterDataList();

        // Set filter label
        if (mSelectedFilters != null) {
            final StringBuilder filterSelectedNames = new StringBuilder();
            int nameCount = 0;
            for (SearchFilterData searchFilterData : mSelectedFilters) {
                // Looks up the gear's filter definitions by gear key; if none are stored, no names
                // are collected for this entry.
                final List<Filter> availableFilters = ((TurnItUpApplication) getApplication()).getSearchFilters().get(mSelectedGear.getKey());
                if (availableFilters != null) {
                    // Each selected value id is parsed as an int and resolved to a display name.
                    // For example, ids naming A and B give "A, B"; nameCount keeps the separator
                    // off the first name. Ids must be numeric strings, since parseInt throws
                    // otherwise.
                    Filter selectedFilter = Filter.getFilterForKey(searchFilterData.getKey(), availableFilters);
                    Timber.tag(LOG_TAG).e("Filter.getFilterForKey : %s", selectedFilter);

                    if (selectedFilter != null) {
                        final List<String> valueList = searchFilterData.getValueList();
                        Timber.tag(LOG_TAG).e("Search Filter Data Value List : %s", valueList);
                        for (String selectedId : valueList) {
                            FilterValue filterValue = Filter.getFilterValueForId(Integer.parseInt(selectedId), selectedFilter);
                            if (filterValue != null) {
                                if (nameCount != 0) {
                                    filterSelectedNames.append(", ");
                                }
                                filterSelectedNames.append(filterValue.getName());
                                nameCount++;
                            }
                        }
                    }
                }

                Timber.tag(LOG_TAG).e("Selected Filters Name Values : %s", filterSelectedNames.toString());
            }

            // If no id resolved to a name, the label falls back to the not-set message, the same
            // as when there are no selections.
            if (filterSelectedNames.length() > 0) {
                mLabelSelectedFilter.setText(filterSelectedNames.toString());
            }
            else {
                mLabelSelectedFilter.setText(R.string.message_filter_not_set);
            }
        }
        else {
            mLabelSelectedFilter.setText(R.string.message_filter_not_set);
        }
        // Collapses the filter panel so the results are visible.
        mExpandableFilter.collapse();

        // Selected filters follow the keyword filter in the request.
        if (mSelectedFilters != null) {
            for (SearchFilterData filterData : mSelectedFilters) {
                filter.addFilter(filterData);
            }
        }

        // Hides the soft keyboard from whichever view currently has focus.
        final View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        getApplicationAnalytic().logSearch(mPageTitle, mSelectedGear, filter);

        // onStart shows the loader; onDone hides it and handles the result.
        mCurrentSearchTask = new ProductSearchTask(this, mSelectedGear, filter, new ProductSearchTask.ProductSearchTaskListener() {
            @Override
            public void onStart() {
                showLoader(true);
            }

            @Override
            public void onDone(ProductSearchTask.Return result) {
                showLoader(false);
                // On a null result or a status other than 1, shows a toast and returns, leaving
                // the previous rows in the list.
                if (result == null) {
                    Toast.makeText(ProductSearchActivity.this, R.string.message_search_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (result.getStatus() != 1) {
                    if (result.getMessage() == null) {
                        Toast.makeText(ProductSearchActivity.this, R.string.message_search_error, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(ProductSearchActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // Each product becomes a CONTENT row, and the shared list is emptied and refilled
                // rather than replaced, because the adapter and the ad task refer to it.
                final List<Product> productList = result.getProductList();
                final List<SearchListViewModel> viewModels = new ArrayList<>();
                for (Product product : productList) {
                    SearchListViewModel viewModel = new SearchListViewModel(SearchListViewModel.ViewType.CONTENT, product);
                    viewModels.add(viewModel);
                }
                mSearchListViewModels.clear();
                mSearchListViewModels.addAll(viewModels);

                // Ad keywords are the gear label followed by the search text.
                final List<String> keywords = getKeywords();
                keywords.add(searchString);

                // Cancels any older ad task before starting one for this product list.
                if (adSetterTask != null) {
                    adSetterTask.cancel(true);
                }

                adSetterTask = new AdSetterTask(ProductSearchActivity.this, keywords, productList);
                adSetterTask.execute();
                // Passes the same shared list back to the adapter before refreshing it.
                mSearchAdapter.setSearchListViewModels(mSearchListViewModels);
                mSearchAdapter.notifyDataSetChanged();

                // scroll to top
                mRecyclerView.scrollToPosition(0);

                // show result table
                mNumberOfResultView.setVisibility(View.VISIBLE);
                final TextView toolbarNumberOfResultLabel = (TextView) mNumberOfResultView.findViewById(R.id.text_number_of_results);
                // An empty result shows the no-results label and hides the list.
                if (productList.isEmpty()) {
                    toolbarNumberOfResultLabel.setText(R.string.text_label_no_results);
                    mRecyclerView.setVisibility(View.GONE);
                }
                else {
                    // The format gets the count and a suffix character: 's' for more than one
                    // product, a space for exactly one, so 3 gives 's' and 1 gives ' '. Locale.US
                    // fixes how the number is formatted.
                    final String labelString = getString(R.string.text_label_product_result_format);
                    char suffixChar = ' ';
                    if (productList.size() > 1) {
                        suffixChar = 's';
                    }
                    toolbarNumberOfResultLabel.setText(String.format(Locale.US,
                            labelString, productList.size(), suffixChar));
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
        mCurrentSearchTask.execute();
    }

    /**
     * Works out where content ads go in the result list, then asks AdsManager for placements and
     * inserts them as ADS rows.
     */
    private class AdSetterTask extends AsyncTask<Void, Void, Void> {

        private List<String> keywords;
        private List<Product> productList;
        private BaseActivity baseActivity;

        private AdSetterTask(BaseActivity activity, List<String> keywords, List<Product> productList) {
            this.keywords = keywords;
            this.productList = productList;
            this.baseActivity = activity;
        }

        /**
         * Walks positions while size grows by one per recorded ad. With 10 products, a first
         * frequency of 2 and later ones of 3: position 2 matches, the next index becomes 2+1+3=6
         * and size 11; position 6 then matches, so adIndexes is [2, 6].
         */
        @Override
        protected Void doInBackground(Void... params) {
            int size = productList.size();
            final ContentQueue contentQueue = new ContentQueue();
            final List<Integer> adIndexes = new ArrayList<>();
            int index = AdsManager.getRandomFrequency(baseActivity, PAGE_KEY);

            for (int i = 0; i < size; i++) {
                // Each match queues one ad request, but its position is recorded only if the next
                // frequency is positive; otherwise index stays at a passed position and no later
                // position matches. A first frequency of size or more gives no ads.
                if (index == i) {
                    contentQueue.enqueue(new ContentQueueModel(PAGE_KEY, keywords));
                    int nextFrequency = AdsManager.getRandomFrequency(baseActivity, PAGE_KEY);
                    if (nextFrequency > 0) {
                        index = i + 1 + nextFrequency;
                        adIndexes.add(i);
                        size += 1;
                    }
                }
            }

            // The listener inserts nothing if the adapter has already shown an ad, and nothing if
            // this task was cancelled, though it still refreshes the adapter in that case.
            AdsManager.showContentAd(baseActivity, contentQueue, new AdsManager.AdShownListener() {
                @Override
                public void adsCanBeShown(List<Placement> placements, int initialSequence) {
                    if (mSearchAdapter.hasShownAdvertisement()) return;

                    if (!isCancelled()) {
                        for (Integer adIndex : adIndexes) {
                            // Placements are taken in order from initialSequence. Inserting at the
                            // ascending positions shifts later rows, so with [2, 6] the rows
                            // become p0 p1 ad p2 p3 p4 ad p5, with three products between the two
                            // ads, matching the frequency.
                            Placement placement = placements.get(initialSequence);
                            mSearchListViewModels.add(adIndex, new SearchListViewModel(SearchListViewModel.ViewType.ADS, placement));
                            initialSequence++;
                        }
                    }
                    mSearchAdapter.notifyDataSetChanged();
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            mSearchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Showing the loader hides the list and the result count; hiding it shows the list again but
     * leaves the result count hidden, and only a successful onDone makes that count visible.
     */
    private void showLoader(boolean show) {
        if (show) {
            mProgressLoader.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mNumberOfResultView.setVisibility(View.GONE);
        }
        else {
            mProgressLoader.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives outside callers the search text field.
     */
    public TextView getSearchKeyView() {
        return mSearchKey;
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }
}
