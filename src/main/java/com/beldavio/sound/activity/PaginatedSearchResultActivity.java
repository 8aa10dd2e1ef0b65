/*
 * Shows the products matching a search key in a scrolling list, one page at a time, with ad rows
 * mixed in. onCreate reads the key from the launching intent, builds the list and banners, and
 * loads the first page through GlobalSearchTask. Scrolling to the end reveals a load-more button
 * that asks for the next page. Each successful page is appended to mSearchListViewModels, the list
 * the adapter draws from, and then starts an AdSetterTask. That task reserves ad slots across the
 * growing list and inserts the returned ad placements at those slots, using counters kept on the
 * activity from page to page.
 */
package com.beldavio.sound.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavio.sound.R;
import com.beldavio.sound.adapter.GlobalSearchAdapter;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.model.ContentQueueModel;
import com.beldavio.sound.data.model.PaginatedProduct;
import com.beldavio.sound.data.model.ProductPaginatedSearch;
import com.beldavio.sound.data.model.SearchFilter;
import com.beldavio.sound.data.model.SearchFilterData;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.util.ContentQueue;
import com.beldavio.sound.worker.GlobalSearchTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sparklit.adbutler.Placement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PaginatedSearchResultActivity extends BaseActivity {
    private static final String LOG_TAG = PaginatedSearchResultActivity.class.getSimpleName();

    /**
     * Page key under which AdsManager looks up the banner, popup and in-list ad settings and ad
     * frequencies for this screen.
     */
    public static final PageKey PAGE_KEY = PageKey.GENERAL_SEARCH;
    /**
     * Intent extra holding the search text. onCreate reads it without a default, and loadProduct
     * ignores it when it is blank.
     */
    public static final String SEARCH_KEY = "search-key";

    /**
     * Number of results requested for each page.
     */
    private static final int SEARCH_RESULT_COUNT = 100;
    private static final int FIRST_RESULT_PAGE = 1;

    private String mSearchKey;

    private Toolbar mToolbar;
    private RecyclerView mSearchRecyclerView;
    private ProgressBar mSearchProgressBar;
    private GlobalSearchAdapter mGlobalSearchAdapter;
    private View mButtonLoadMore;
    private ProgressBar mLoadMoreProgressBar;
    private TextView mLabelSearchCount;

    private SimpleDraweeView mImageAdsTopBanner;
    private SimpleDraweeView mImageAdsBottomBanner;

    private AdSetterTask adSetterTask;

    /**
     * Paging info from the last successful response. The scroll listener reads its last page to
     * decide whether loading more is possible.
     */
    private ProductPaginatedSearch mProductPaginatedSearch;
    private GlobalSearchTask mCurrentSearchTask;
    private int mCurrentPage;

    /**
     * Rows shown by the adapter. Product rows are appended per page and ad rows are inserted
     * between them, so a row's position is not a product index.
     */
    private final List<SearchListViewModel> mSearchListViewModels = new ArrayList<>();

    /**
     * Number of ad slots already reserved before the current AdSetterTask pass. It is passed to
     * AdsManager as the offset of the first new slot.
     */
    private int lastPreviousAdSize;
    /**
     * Products loaded so far across all pages, ad rows excluded.
     */
    private int productTotalCount;
    /**
     * Ad slots reserved so far. Together with productTotalCount it gives the full list length that
     * the slot search runs to.
     */
    private int contentQueueTotalCount;
    /**
     * List positions of reserved ad slots, in ascending order. Each position counts the ad slots
     * before it.
     */
    private List<Integer> adIndexes = new ArrayList<>();
    /**
     * List position where the next ad slot will go. It starts at one random frequency, so the
     * first ad follows that many products.
     */
    private int adNextIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paginated_search_result);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mSearchKey = getIntent().getStringExtra(SEARCH_KEY);

        mSearchRecyclerView = (RecyclerView) findViewById(R.id.card_list_search);
        mSearchProgressBar = (ProgressBar) findViewById(R.id.progress_bar_search);
        mButtonLoadMore = findViewById(R.id.button_load_more);
        mLoadMoreProgressBar = (ProgressBar) findViewById(R.id.progress_bar_more);
        mLabelSearchCount = (TextView) findViewById(R.id.label_search_count);

        mImageAdsTopBanner = (SimpleDraweeView) findViewById(R.id.ad_space_top_banner);
        mImageAdsBottomBanner = (SimpleDraweeView) findViewById(R.id.ad_space_bottom_banner);

        mCurrentPage = FIRST_RESULT_PAGE;
        lastPreviousAdSize = 0;
        productTotalCount = 0;
        contentQueueTotalCount = 0;
        // With a frequency of 3, for example, the first ad slot is position 3, the fourth row.
        adNextIndex = AdsManager.getRandomFrequency(this, PAGE_KEY);

        setTitle(String.format(getString(R.string.text_label_result), mSearchKey));
        initRecyclerView();
        initListeners();
        initBannerAdvertisement();

        // The first load shows the full-screen loader rather than the load-more spinner.
        loadProduct(mSearchKey, mCurrentPage, true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logs the screen view and lets AdsManager decide, from a per-page counter, whether a
        // popup ad is due on this visit.
        getApplicationAnalytic().logPresentedDisplay(getTitle().toString());
        AdsManager.shouldShowPopupAd(this, PAGE_KEY, PageKey.buildCounterKey(PAGE_KEY), getKeywords());
    }

    @Override
    protected void onDestroy() {
        // The screen is gone, so its search and ad tasks must not reach its views and list.
        if (mCurrentSearchTask != null) mCurrentSearchTask.cancel(true);
        // The ad task's callback checks isCancelled before inserting rows.
        if (adSetterTask != null) adSetterTask.cancel(true);
        super.onDestroy();
    }

    private void initRecyclerView() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mSearchRecyclerView.setLayoutManager(layoutManager);
        mGlobalSearchAdapter = new GlobalSearchAdapter(this, false, mSearchListViewModels, new GlobalSearchAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                // Positions are looked up in mSearchListViewModels, so taps on ad rows fall
                // through without opening anything.
                int selectedItemPosition = mSearchRecyclerView.getChildLayoutPosition(view);

                SearchListViewModel selectedItem = mSearchListViewModels.get(selectedItemPosition);
                if (selectedItem.getViewType() == SearchListViewModel.ViewType.CONTENT) {
                    // The row content is an Object, and only CONTENT rows hold a PaginatedProduct.
                    PaginatedProduct selectedProduct = (PaginatedProduct)selectedItem.getContent();

                    Intent intent = new Intent(PaginatedSearchResultActivity.this, ProductDetailActivity.class);
                    intent.putExtra("selected-product", selectedProduct);
                    intent.putExtra("parent-name", getTitle());
                    intent.putExtra("selected-gear", selectedProduct.getGear());
                    startActivity(intent);
                }
            }
        });

        mSearchRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // True once the last row is on screen. For example, 8 visible rows starting at
                // position 92 of 100 gives 100 >= 100.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                    // findFirstVisibleItemPosition gives -1 when nothing is laid out, and that
                    // case is skipped.
                    if (firstVisibleItemPosition >= 0) {
                        // Not while a page is still loading, so a press cannot skip it.
                        if (mCurrentPage < mProductPaginatedSearch.getLastPage()
                                && mCurrentSearchTask.getStatus() == AsyncTask.Status.FINISHED) {
                            showLoadMoreButton(true);
                            enableLoadMoreButton(true);
                        }
                    }
                }
            }
        });

        // The adapter is attached after the scroll listener is added.
        mSearchRecyclerView.setAdapter(mGlobalSearchAdapter);
    }

    private void initListeners() {
        mButtonLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is advanced before the request. A failed load steps it back in onDone,
                // so the next press asks for the same page again.
                mCurrentPage++;
                loadProduct(mSearchKey, mCurrentPage, false);
            }
        });
    }

    private void enableLoadMoreButton(boolean isEnabled) {
        // Disabled while a page is loading so repeated presses cannot each start a request.
        mButtonLoadMore.setEnabled(isEnabled);
    }

    private void showLoadMoreLoading(boolean isLoading) {
        if (isLoading) {
            mLoadMoreProgressBar.setVisibility(View.VISIBLE);
        } else {
            mLoadMoreProgressBar.setVisibility(View.GONE);
        }
    }

    private void showLoadMoreButton(boolean isVisible) {
        if (isVisible) {
            mButtonLoadMore.setVisibility(View.VISIBLE);
        } else {
            mButtonLoadMore.setVisibility(View.GONE);
        }
    }

    private void loadProduct(final String searchKey, int page, final boolean firstLoad) {
        // A blank key starts no request, so the loader is never shown and the list stays empty.
        if (searchKey.trim().isEmpty()) return;
        // Only the latest request is kept in mCurrentSearchTask. An earlier one still running is
        // cancelled first.
        if (mCurrentSearchTask != null) mCurrentSearchTask.cancel(true);

        SearchFilter searchFilter = new SearchFilter();
        searchFilter.addFilter(new SearchFilterData("keyword") {
            {
                addValue(searchKey);
            }
        });
        // The keyword is sent as the only filter, and the same filter is logged for analytics.
        getApplicationAnalytic().logSearch(getTitle().toString(), searchFilter);

        mCurrentSearchTask = new GlobalSearchTask(this, searchFilter, page, SEARCH_RESULT_COUNT, new GlobalSearchTask.GlobalSearchTaskListener() {
            @Override
            public void onStart() {
                if (firstLoad) {
                    showSearchLoader(true);
                } else {
                    enableLoadMoreButton(false);
                    showLoadMoreLoading(true);
                }
            }

            @Override
            public void onDone(GlobalSearchTask.Return aReturn) {
                if (firstLoad) {
                    showSearchLoader(false);
                } else {
                    showLoadMoreLoading(false);
                    // The button stays hidden after every load-more attempt until the user scrolls
                    // to the end again.
                    showLoadMoreButton(false);
                    // Only status 1 counts as success. Any other result steps the page back.
                    if (aReturn == null || aReturn.getStatus() != 1) {
                        mCurrentPage--;
                    }
                }

                if (aReturn == null) {
                    Toast.makeText(PaginatedSearchResultActivity.this, R.string.message_search_error, Toast.LENGTH_SHORT).show();
                } else {
                    // New rows are appended after the existing ones, and ad rows already inserted
                    // keep their positions.
                    if (aReturn.getStatus() == 1) {
                        mProductPaginatedSearch = aReturn.getProductPaginatedSearch();
                        List<PaginatedProduct> paginatedProductList = mProductPaginatedSearch.getItems();

                        List<SearchListViewModel> searchListViewModelList = new ArrayList<>();
                        for (PaginatedProduct product : paginatedProductList) {
                            searchListViewModelList.add(new SearchListViewModel(SearchListViewModel.ViewType.CONTENT, product));
                        }

                        productTotalCount += paginatedProductList.size();
                        mSearchListViewModels.addAll(searchListViewModelList);

                        // The adapter gets the same list instance, so later ad inserts into
                        // mSearchListViewModels also reach it.
                        mGlobalSearchAdapter.setSearchListViewModels(mSearchListViewModels);
                        mGlobalSearchAdapter.notifyDataSetChanged();

                        // getKeywords returns a new list each call, so adding the search key here
                        // does not change what other callers get.
                        List<String> keywords = getKeywords();
                        keywords.add(mSearchKey);

                        // The previous page's task is left to run: the slots it reserved are
                        // counted by this page's pass, so its ads must still be placed.
                        adSetterTask = new AdSetterTask(PaginatedSearchResultActivity.this, keywords, paginatedProductList);
                        adSetterTask.execute();
                        // The shown count is the products loaded so far, ads left out, against
                        // the server's total.
                        mLabelSearchCount.setText(String.format(getString(R.string.text_label_showing), productTotalCount, mProductPaginatedSearch.getTotal()));
                    } else {
                        // A failure carrying no server message falls back to the generic search
                        // error text.
                        if (aReturn.getMessage() == null) {
                            Toast.makeText(PaginatedSearchResultActivity.this, R.string.message_search_error, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PaginatedSearchResultActivity.this, aReturn.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        mCurrentSearchTask.execute();
    }

    /**
     * Holds just the screen title, which is set from the search key in onCreate.
     */
    private ArrayList<String> getKeywords() {
        ArrayList<String> keywords = new ArrayList<>();
        keywords.add(getTitle().toString());
        return keywords;
    }

    private void initBannerAdvertisement() {
        final HashMap<Position, SimpleDraweeView> adImageViews = new HashMap<>();

        adImageViews.put(Position.TOP, mImageAdsTopBanner);
        adImageViews.put(Position.BOTTOM, mImageAdsBottomBanner);

        // The map tells AdsManager which view shows the top and which the bottom banner.
        AdsManager.showBannerAd(this, PAGE_KEY, getKeywords(), adImageViews);
    }

    private void showSearchLoader(boolean isLoading) {
        // During the first load the list and count label are hidden, so no empty list shows behind
        // the spinner.
        if (isLoading) {
            mSearchProgressBar.setVisibility(View.VISIBLE);
            mSearchRecyclerView.setVisibility(View.GONE);
            mLabelSearchCount.setVisibility(View.GONE);
        } else {
            mSearchProgressBar.setVisibility(View.GONE);
            mSearchRecyclerView.setVisibility(View.VISIBLE);
            mLabelSearchCount.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Works out where ads go among the loaded results and asks AdsManager for content ads to fill
     * those slots. It reads and changes the activity's ad bookkeeping fields directly, so only one
     * instance should run at a time; AsyncTask.execute runs them one after another.
     */
    private class AdSetterTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the search key and the title, sent with each ad request.
         */
        private List<String> keywords;
        /**
         * Products of the page just loaded. Slot placement uses the running counters instead of
         * this list.
         */
        private List<PaginatedProduct> productList;
        private BaseActivity baseActivity;

        private AdSetterTask(BaseActivity baseActivity, List<String> keywords, List<PaginatedProduct> productList) {
            this.keywords = keywords;
            this.productList = productList;
            this.baseActivity = baseActivity;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Slots from earlier passes keep their indexes, and the new ones are appended after
            // them.
            lastPreviousAdSize = adIndexes.size();

            // Reserve ad slots among the listed items at random intervals; each slot widens the range by one
            ContentQueue contentQueue = new ContentQueue();
            // The loop runs to the current full list length. Example: adNextIndex 3, 10 products,
            // no ads yet, so l is 10. A slot goes at 3; with frequency 4 the next target is 8 and
            // l becomes 11. A slot goes at 8; the next target is 13 and l becomes 12. The loop
            // ends at 11, with slots 3 and 8 kept for the next page.
            for (int i = adNextIndex, l = productTotalCount + contentQueueTotalCount; i < l; i++) {
                if (adNextIndex == i) {
                    adIndexes.add(i);

                    contentQueue.enqueue(new ContentQueueModel(PAGE_KEY, keywords));

                    int nextFrequency = AdsManager.getRandomFrequency(baseActivity, PAGE_KEY);
                    if (nextFrequency > 0) {
                        // The target skips past this slot and the next nextFrequency positions.
                        adNextIndex = i + 1 + nextFrequency;
                        // Each reserved slot adds one row to the final list, so the end of the
                        // range moves out by one.
                        l++;
                    }
                }
            }

            // Every enqueued request is counted as a reserved row, whether or not an ad is later
            // returned for it.
            contentQueueTotalCount += contentQueue.size();
            // relativeOffset in the callback indexes adIndexes from lastPreviousAdSize onward, so
            // placements map to the slots this pass reserved.
            AdsManager.showContentAd(baseActivity, contentQueue, lastPreviousAdSize, new AdsManager.AdShownListener() {
                @Override
                public void adsCanBeShown(List<Placement> placements, int relativeOffset) {
                    // A task cancelled because the screen closed adds no placements. The adapter
                    // is still notified below either way.
                    if (!isCancelled()) {
                        for (Placement placement : placements) {
                            // Placements are inserted at ascending slot positions. Each position
                            // already counts the ads before it, so earlier inserts shift later
                            // rows into line.
                            int insertionIdx = adIndexes.get(relativeOffset);
                            mSearchListViewModels.add(insertionIdx, new SearchListViewModel(SearchListViewModel.ViewType.ADS, placement));
                            relativeOffset++;
                        }
                    }
                    mGlobalSearchAdapter.notifyDataSetChanged();
                }
            });

            // doInBackground returns null, and the task defines no onPostExecute, so the result
            // goes unused.
            return null;
        }
    }
}
