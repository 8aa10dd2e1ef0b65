/*
 * Runs a glossary search each time the search action or button fires. The typed text goes into a
 * SearchFilter as one keyword value, GlossaryTask fetches the matching terms, and the callback
 * refills mSearchListViewModels, shows the result count and starts AdSetterTask to insert content
 * ads among the terms. A new search cancels the search task and the ad task still running, and the
 * ad task checks its cancelled state before inserting. Banners are set once in onCreate, and the
 * list starts empty with the loader hidden.
 */
package com.beldavio.sound.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.beldavio.sound.R;
import com.beldavio.sound.adapter.GlossaryAdapter;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.model.ContentQueueModel;
import com.beldavio.sound.data.model.Glossary;
import com.beldavio.sound.data.model.SearchFilter;
import com.beldavio.sound.data.model.SearchFilterData;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.util.ContentQueue;
import com.beldavio.sound.worker.GlossaryTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sparklit.adbutler.Placement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Glossary search, opened from the Home tab: the typed words go to the glossary task and the
 * matching terms are listed with their definitions.
 */
public class GlossaryActivity extends BaseActivity {

    private static final String LOG_TAG = GlossaryActivity.class.getSimpleName();
    /**
     * Keys this page's banners and content ad frequencies in the ads manager.
     */
    public static final PageKey PAGE_KEY = PageKey.GLOSSARY_SEARCH;

    /**
     * Shared with the adapter and refilled in place, so a row's layout position is its index here.
     */
    private final List<SearchListViewModel> mSearchListViewModels = new ArrayList<>();
    private String mPageTitle;
    private Toolbar mToolbar;
    private TextView mSearchKey;
    private ImageButton mImageButton;
    private RecyclerView mRecyclerView;
    private GlossaryAdapter mGlossaryAdapter;
    private View mNumberOfResultView;
    private View mProgressLoader;
    private SimpleDraweeView mImageAdsTopBanner;
    private SimpleDraweeView mImageAdsBottomBanner;
    /**
     * The search in flight, cancelled when a newer one starts.
     */
    private GlossaryTask mCurrentSearchTask;
    /**
     * Ad placement for the latest results, cancelled together with the search task.
     */
    private AdSetterTask mAdSetterTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glossary);

        mPageTitle = getString(R.string.title_activity_glossary);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mPageTitle);
        }

        mSearchKey = (TextView) findViewById(R.id.input_search_key);
        mImageButton = (ImageButton) findViewById(R.id.button_search);
        mRecyclerView = (RecyclerView) findViewById(R.id.cardList);
        mNumberOfResultView = findViewById(R.id.view_number_of_results);
        mProgressLoader = findViewById(R.id.container_progress_bar);
        mImageAdsTopBanner = (SimpleDraweeView) findViewById(R.id.ad_space_top_banner);
        mImageAdsBottomBanner = (SimpleDraweeView) findViewById(R.id.ad_space_bottom_banner);

        initSearchView();
        initRecyclerView();
        initBannerAdvertisement();

        // Nothing is loading yet; this also shows the empty list while the result count stays
        // hidden.
        showLoader(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logged on every start, so each return to the screen counts as a display.
        getApplicationAnalytic().logPresentedDisplay(mPageTitle);
    }

    private void initBannerAdvertisement() {
        HashMap<Position, SimpleDraweeView> displays = new HashMap<>();
        displays.put(Position.TOP, mImageAdsTopBanner);
        displays.put(Position.BOTTOM, mImageAdsBottomBanner);

        // Keyed by PAGE_KEY with only the page title as keyword, since no search text exists yet.
        AdsManager.showBannerAd(this, PAGE_KEY, getKeywords(), displays);
    }

    private ArrayList<String> getKeywords() {
        // A new list on each call, so the search callback can add the search text without
        // affecting other callers.
        ArrayList<String> keywords = new ArrayList<>();
        keywords.add(mPageTitle);
        return keywords;
    }

    private void initSearchView() {
        mSearchKey.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; returning false leaves other editor actions
                // to their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // Terms have no screen of their own; only ad rows open something.
        mGlossaryAdapter = new GlossaryAdapter(this, mSearchListViewModels, new GlossaryAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                // The layout position equals the list index because ads are inserted into the same
                // list.
                int position = mRecyclerView.getChildLayoutPosition(view);
                SearchListViewModel vm = mSearchListViewModels.get(position);

                if (vm.getViewType() == SearchListViewModel.ViewType.ADS) {
                    final Placement ad = (Placement) vm.getContent();
                    getApplicationAnalytic().logEvent("view_link", new HashMap<String, String>() {
                        {
                            put("link_type", "ads_link");
                            put("url", ad.getRedirectUrl());
                        }
                    });

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(ad.getRedirectUrl()));
                    // The click is recorded on the placement before the link is opened.
                    ad.recordClick();
                    startActivity(intent);
                }
            }
        });
        mRecyclerView.setAdapter(mGlossaryAdapter);
    }

    private void search() {
        // Only the latest search may fill the list.
        if (mCurrentSearchTask != null) {
            mCurrentSearchTask.cancel(true);
        }

        // Taken as typed; an empty string is still sent as the keyword.
        final String searchString = mSearchKey.getText().toString();

        final SearchFilter searchFilter = new SearchFilter();
        // The filter holds one entry named keyword whose only value is the search text. The same
        // filter goes to analytics and to the task.
        searchFilter.addFilter(new SearchFilterData("keyword") {
            {
                addValue(searchString);
            }
        });

        // The keyboard is hidden through the focused view's window token; with no focused view
        // this step is skipped.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        getApplicationAnalytic().logSearch(mPageTitle, searchFilter);

        if (mAdSetterTask != null) {
            // Stops ad placement for the previous results, whose indexes belong to the list this
            // search replaces.
            mAdSetterTask.cancel(true);
        }

        mCurrentSearchTask = new GlossaryTask(this, searchFilter, new GlossaryTask.GlossaryTaskListener() {
            @Override
            public void onStart() {
                showLoader(true);
            }

            @Override
            public void onDone(GlossaryTask.Return result) {
                showLoader(false);

                // A null result means the task gave no answer; the old rows stay.
                if (result == null) {
                    Toast.makeText(GlossaryActivity.this, R.string.message_search_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Status 1 means success. Otherwise the backend's message, or the generic one when
                // it has none, is shown and the list is left as it was.
                if (result.getStatus() != 1) {
                    if (result.getMessage() == null) {
                        Toast.makeText(GlossaryActivity.this, R.string.message_search_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(GlossaryActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                List<Glossary> glossaryList = result.getGlossaryList();
                Timber.tag(LOG_TAG).e("Glossary terms found : %d", glossaryList.size());
                List<SearchListViewModel> viewModels = new ArrayList<>();
                for (Glossary glossary : glossaryList) {
                    viewModels.add(new SearchListViewModel(SearchListViewModel.ViewType.CONTENT, glossary));
                }
                // Filled in place: the adapter holds this same list.
                mSearchListViewModels.clear();
                mSearchListViewModels.addAll(viewModels);

                List<String> keywords = getKeywords();
                // Ad keywords are the page title followed by the search text.
                keywords.add(searchString);
                mAdSetterTask = new AdSetterTask(GlossaryActivity.this, keywords, glossaryList);
                // Started before the adapter is notified; it reads glossaryList, and its inserts
                // land in the shared list when AdsManager answers.
                mAdSetterTask.execute();

                mGlossaryAdapter.notifyDataSetChanged();
                // Returns to the top so a new result set is not shown mid-list.
                mRecyclerView.scrollToPosition(0);

                mNumberOfResultView.setVisibility(View.VISIBLE);
                TextView numberOfResults = (TextView) mNumberOfResultView.findViewById(R.id.text_number_of_results);

                // With no results the list is hidden and the no-results label replaces the count.
                if (glossaryList.isEmpty()) {
                    numberOfResults.setText(R.string.text_label_no_results);
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    // 's' after a count above 1, a space after 1: "1 result ", "2 results".
                    char suffix = glossaryList.size() > 1 ? 's' : ' ';
                    numberOfResults.setText(String.format(Locale.US,
                            getString(R.string.text_label_product_result_format),
                            glossaryList.size(), suffix));
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
        mCurrentSearchTask.execute();
    }

    /**
     * Hiding the loader shows the list; the result count is shown by the search callback.
     */
    private void showLoader(boolean show) {
        if (show) {
            mProgressLoader.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            // The count belongs to the previous search and stays hidden until the new one answers.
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
     * Works out where content ads go among the terms and inserts them once AdsManager answers.
     */
    private class AdSetterTask extends AsyncTask<Void, Void, Void> {

        private List<String> keywords;
        private List<Glossary> glossaryList;
        private BaseActivity baseActivity;

        private AdSetterTask(BaseActivity baseActivity, List<String> keywords, List<Glossary> glossaryList) {
            this.keywords = keywords;
            this.glossaryList = glossaryList;
            this.baseActivity = baseActivity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final List<Integer> adIndexes = new ArrayList<>();
            ContentQueue adContentQueue = new ContentQueue();

            // Indexes count the ads placed before them, so total grows by one per recorded slot.
            int total = glossaryList.size();
            // A value of 0 puts an ad before the first term, and a value at or past the term count
            // places none. Example with 3 terms and all frequencies 1: slot 1 is recorded, the
            // next is 3 and total becomes 4. Slot 3 is then recorded and total becomes 5, so the
            // list reads term, ad, term, ad, term.
            int adIndex = AdsManager.getRandomFrequency(baseActivity, PAGE_KEY);

            for (int ctr = 0; ctr < total; ctr++) {
                if (adIndex == ctr) {
                    adContentQueue.enqueue(new ContentQueueModel(PAGE_KEY, keywords));

                    // The new frequency is read into adIndex first. When it is 0 or less no slot
                    // is recorded, but the request just queued stays, and adIndex can no longer
                    // match a later ctr.
                    adIndex = AdsManager.getRandomFrequency(baseActivity, PAGE_KEY);
                    if (adIndex > 0) {
                        adIndex = ctr + 1 + adIndex;
                        adIndexes.add(ctr);
                        total++;
                    }
                }
            }

            AdsManager.showContentAd(baseActivity, adContentQueue, new AdsManager.AdShownListener() {
                @Override
                public void adsCanBeShown(List<Placement> placements, int startIndex) {
                    // An adapter that has already shown ads takes nothing from a later answer.
                    if (mGlossaryAdapter.hasShownAdvertisement()) {
                        return;
                    }

                    // A task cancelled by a newer search leaves the newer list alone.
                    if (!isCancelled()) {
                        // Ascending indexes already count earlier ads, so each insert lands in
                        // place. placements must hold an entry from startIndex onward for every
                        // recorded slot.
                        for (int index : adIndexes) {
                            Placement ad = placements.get(startIndex);
                            mSearchListViewModels.add(index, new SearchListViewModel(SearchListViewModel.ViewType.ADS, ad));
                            startIndex++;
                        }
                    }

                    mGlossaryAdapter.notifyDataSetChanged();
                }
            });

            return null;
        }
    }
}
