/*
 * Shows news categories in one RecyclerView and, after a tap, that category's news in the same
 * RecyclerView by swapping adapters, with mSelectedCategory telling which mode is active.
 * fetchCategories runs once from onCreate and fills mCategoryViewModels, while showCategoryNews
 * clears and refills mNewsViewModels on each tap. Each adapter renders the very list the activity
 * fills, so the click listeners find the tapped row by its layout position in that list. Once
 * content arrives, an AdSetterTask picks ad slots and later inserts ad rows into the same list.
 * Back from a news list cancels its load and ad task and restores the category adapter.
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
import android.widget.Toast;

import com.beldavio.sound.R;
import com.beldavio.sound.adapter.NewsCategoryAdapter;
import com.beldavio.sound.adapter.NewsListAdapter;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.model.ContentQueueModel;
import com.beldavio.sound.data.model.News;
import com.beldavio.sound.data.model.NewsCategory;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.util.ContentQueue;
import com.beldavio.sound.worker.NewsCategoryTask;
import com.beldavio.sound.worker.NewsListTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sparklit.adbutler.Placement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * News categories, opened from the News tab. A tap on a category lists its news in the same
 * screen; back returns to the categories.
 */
public class NewsCategoryActivity extends BaseActivity {

    private static final String LOG_TAG = NewsCategoryActivity.class.getSimpleName();
    /**
     * Keys category rows' content ads and both banners.
     */
    public static final PageKey PAGE_KEY = PageKey.NEWS_CATEGORY;
    /**
     * Keys only the content ads inserted into a category's news list.
     */
    public static final PageKey PAGE_KEY_NEWS_LISTING = PageKey.NEWS_LISTING;

    /**
     * Rendered by mNewsCategoryAdapter: category rows plus inserted ad rows, so a row's adapter
     * position is its index here; filled once and kept while news is shown.
     */
    private final List<SearchListViewModel> mCategoryViewModels = new ArrayList<>();
    /**
     * Rendered by mNewsListAdapter; cleared and refilled on every category tap.
     */
    private final List<SearchListViewModel> mNewsViewModels = new ArrayList<>();
    private String mPageTitle;
    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private View mProgressLoader;
    private NewsCategoryAdapter mNewsCategoryAdapter;
    private NewsListAdapter mNewsListAdapter;
    private SimpleDraweeView mImageAdsTopBanner;
    private SimpleDraweeView mImageAdsBottomBanner;
    /**
     * The category whose news is listed, or null while the categories are shown.
     */
    private NewsCategory mSelectedCategory;
    /**
     * The load for the current category, kept so back can cancel it; replaced on each tap.
     */
    private NewsListTask mNewsListTask;
    /**
     * Ad task of the current news list, cancelled on back so its ads are not inserted after the
     * list was left.
     */
    private AdSetterTask mNewsAdSetterTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_category);

        mPageTitle = getString(R.string.title_activity_news_category);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mPageTitle);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.cardList);
        mProgressLoader = findViewById(R.id.container_progress_bar);
        mImageAdsTopBanner = (SimpleDraweeView) findViewById(R.id.ad_space_top_banner);
        mImageAdsBottomBanner = (SimpleDraweeView) findViewById(R.id.ad_space_bottom_banner);

        // Both adapters must exist before fetchCategories, whose callback notifies
        // mNewsCategoryAdapter.
        initRecyclerView();
        initBannerAdvertisement();
        fetchCategories();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so returning from a browser opened by a tap logs the page again.
        getApplicationAnalytic().logPresentedDisplay(mPageTitle);
    }

    @Override
    public void onBackPressed() {
        // With no category selected, back leaves the activity as usual.
        if (mSelectedCategory == null) {
            super.onBackPressed();
            return;
        }

        // Back from a category's news shows the categories again.
        if (mNewsListTask != null) {
            mNewsListTask.cancel(true);
        }
        if (mNewsAdSetterTask != null) {
            mNewsAdSetterTask.cancel(true);
        }
        // Clearing the selection makes the next back leave the activity and makes getKeywords drop
        // the category name.
        mSelectedCategory = null;
        getSupportActionBar().setTitle(mPageTitle);
        // The category rows were kept in mCategoryViewModels, so they show again without a
        // refetch.
        mRecyclerView.setAdapter(mNewsCategoryAdapter);
        // Makes the list visible again even if the cancelled load had left the loader up.
        showLoader(false);
    }

    private void initBannerAdvertisement() {
        HashMap<Position, SimpleDraweeView> displays = new HashMap<>();
        displays.put(Position.TOP, mImageAdsTopBanner);
        displays.put(Position.BOTTOM, mImageAdsBottomBanner);

        // Called from onCreate before any category is chosen, so the banner keywords hold only the
        // page title.
        AdsManager.showBannerAd(this, PAGE_KEY, getKeywords(), displays);
    }

    /**
     * The page title, then the selected category's name when there is one.
     */
    private ArrayList<String> getKeywords() {
        ArrayList<String> keywords = new ArrayList<>();
        keywords.add(mPageTitle);
        if (mSelectedCategory != null) {
            keywords.add(mSelectedCategory.getName());
        }
        return keywords;
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mNewsCategoryAdapter = new NewsCategoryAdapter(this, mCategoryViewModels, new NewsCategoryAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                // The tapped row maps back to mCategoryViewModels because the adapter renders that
                // list, ad rows included.
                SearchListViewModel vm = mCategoryViewModels.get(mRecyclerView.getChildLayoutPosition(view));

                if (vm.getViewType() == SearchListViewModel.ViewType.CONTENT) {
                    NewsCategory newsCategory = (NewsCategory) vm.getContent();
                    Timber.tag(LOG_TAG).e("Selected News Category : %s", newsCategory.getName());
                    showCategoryNews(newsCategory);
                } else if (vm.getViewType() == SearchListViewModel.ViewType.ADS) {
                    // ADS rows hold the Placement that AdSetterTask put there.
                    openAd((Placement) vm.getContent());
                }
            }
        });

        mNewsListAdapter = new NewsListAdapter(this, mNewsViewModels, new NewsListAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                SearchListViewModel vm = mNewsViewModels.get(mRecyclerView.getChildLayoutPosition(view));

                if (vm.getViewType() == SearchListViewModel.ViewType.CONTENT) {
                    News news = (News) vm.getContent();
                    Timber.tag(LOG_TAG).e("Selected News : %s", news.getTitle());

                    final String link = news.getLink();
                    // Blank links open nothing, as on the News tab.
                    if (link != null && !link.trim().isEmpty()) {
                        // The event is logged before the browser intent starts.
                        getApplicationAnalytic().logEvent("view_link", new HashMap<String, String>() {
                            {
                                put("link_type", "news_link");
                                put("url", link);
                            }
                        });

                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                } else if (vm.getViewType() == SearchListViewModel.ViewType.ADS) {
                    openAd((Placement) vm.getContent());
                }
            }
        });

        // The category list is shown first; showCategoryNews and onBackPressed swap between the
        // two adapters.
        mRecyclerView.setAdapter(mNewsCategoryAdapter);
    }

    /**
     * Logs the placement's redirect URL, records the click on the placement, then opens that URL
     * with ACTION_VIEW.
     */
    private void openAd(final Placement placement) {
        getApplicationAnalytic().logEvent("view_link", new HashMap<String, String>() {
            {
                put("link_type", "ads_link");
                put("url", placement.getRedirectUrl());
            }
        });

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(placement.getRedirectUrl()));
        placement.recordClick();
        startActivity(intent);
    }

    private void fetchCategories() {
        new NewsCategoryTask(this, new NewsCategoryTask.NewsCategoryTaskListener() {
            @Override
            public void onStart() {
                showLoader(true);
            }

            @Override
            public void onDone(NewsCategoryTask.Return result) {
                showLoader(false);

                // A null result is treated as a failed fetch; the loader was already hidden above,
                // so the empty list shows with a toast.
                if (result == null) {
                    Toast.makeText(NewsCategoryActivity.this, R.string.message_fetch_news_category_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Any status other than 1 is a failure; the returned message is shown when
                // present, else the generic error text.
                if (result.getStatus() != 1) {
                    if (result.getMessage() == null) {
                        Toast.makeText(NewsCategoryActivity.this, R.string.message_fetch_news_category_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewsCategoryActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                List<NewsCategory> categoryList = result.getNewsCategoryList();
                for (NewsCategory newsCategory : categoryList) {
                    mCategoryViewModels.add(new SearchListViewModel(SearchListViewModel.ViewType.CONTENT, newsCategory));
                }

                // Ad slots are worked out from the content count alone; the ads arrive later and
                // go into the same list the adapter renders.
                new AdSetterTask(PAGE_KEY, getKeywords(), categoryList.size(), mCategoryViewModels, mNewsCategoryAdapter).execute();

                // Notified now so categories show at once, before any ad is inserted.
                mNewsCategoryAdapter.notifyDataSetChanged();
            }
        }).execute();
    }

    /**
     * Selects the category, shows an empty news list under its name, then loads its news; the
     * loader hides the list until the load ends.
     */
    private void showCategoryNews(NewsCategory newsCategory) {
        mSelectedCategory = newsCategory;
        getSupportActionBar().setTitle(newsCategory.getName());

        // Clearing and notifying before the swap keeps the previous category's news from showing
        // while the new one loads.
        mNewsViewModels.clear();
        mNewsListAdapter.notifyDataSetChanged();
        mRecyclerView.setAdapter(mNewsListAdapter);

        mNewsListTask = new NewsListTask(this, NewsListTask.Type.CATEGORY_NEWS, new NewsListTask.NewsListTaskListener() {
            @Override
            public void onStart() {
                showLoader(true);
            }

            @Override
            public void onDone(NewsListTask.Return result) {
                showLoader(false);

                if (result == null) {
                    Toast.makeText(NewsCategoryActivity.this, R.string.message_fetch_news_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (result.getStatus() != 1) {
                    if (result.getMessage() == null) {
                        Toast.makeText(NewsCategoryActivity.this, R.string.message_fetch_news_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewsCategoryActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                List<News> newsList = result.getNewsList();
                for (News news : newsList) {
                    mNewsViewModels.add(new SearchListViewModel(SearchListViewModel.ViewType.CONTENT, news));
                }

                // The news list uses its own page key, and keywords now include the selected
                // category's name.
                mNewsAdSetterTask = new AdSetterTask(PAGE_KEY_NEWS_LISTING, getKeywords(), newsList.size(), mNewsViewModels, mNewsListAdapter);
                mNewsAdSetterTask.execute();

                mNewsListAdapter.notifyDataSetChanged();
                // Each new category starts at its first row.
                mRecyclerView.scrollToPosition(0);
            }
        });
        // The category id has to be set before execute.
        mNewsListTask.setCategoryId(newsCategory.getId());
        mNewsListTask.execute();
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

    /**
     * Works out where content ads go in one list (categories or a category's news) and inserts
     * them once AdsManager answers, unless the list was left or replaced in the meantime.
     */
    private class AdSetterTask extends AsyncTask<Void, Void, Void> {

        private PageKey pageKey;
        private List<String> keywords;
        /**
         * Content rows only, counted before any ad is inserted.
         */
        private int contentSize;
        /**
         * The list the adapter renders; ads are inserted into it directly.
         */
        private List<SearchListViewModel> viewModels;
        private RecyclerView.Adapter adapter;

        private AdSetterTask(PageKey pageKey, List<String> keywords, int contentSize,
                             List<SearchListViewModel> viewModels, RecyclerView.Adapter adapter) {
            this.pageKey = pageKey;
            this.keywords = keywords;
            this.contentSize = contentSize;
            this.viewModels = viewModels;
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Final so the AdsManager callback can read the chosen slots.
            final List<Integer> adIndexes = new ArrayList<>();
            ContentQueue contentQueue = new ContentQueue();

            // Indexes count the ads placed before them, so total grows by one per recorded slot.
            int total = contentSize;
            // The first frequency is the index of the first ad row.
            int adIndex = AdsManager.getRandomFrequency(NewsCategoryActivity.this, pageKey);

            // The bound grows inside the loop, so later slots past the original content count can
            // still be reached.
            for (int ctr = 0; ctr < total; ctr++) {
                if (adIndex == ctr) {
                    // One queue entry per matched slot.
                    contentQueue.enqueue(new ContentQueueModel(pageKey, keywords));

                    // A positive frequency records this slot and puts the next ad that many
                    // content rows after it: with contentSize 5, first frequency 2 and next 3, the
                    // ad goes at 2, the next target is 2+1+3=6, total becomes 6, and the loop
                    // stops before 6. A frequency of zero or less leaves adIndex at or below zero,
                    // so no later ctr matches and this entry records no slot.
                    adIndex = AdsManager.getRandomFrequency(NewsCategoryActivity.this, pageKey);
                    if (adIndex > 0) {
                        adIndex = ctr + 1 + adIndex;
                        adIndexes.add(ctr);
                        total++;
                    }
                }
            }

            // AdsManager gets the queue and answers with placements plus the index of the first
            // one to use.
            AdsManager.showContentAd(NewsCategoryActivity.this, contentQueue, new AdsManager.AdShownListener() {
                @Override
                public void adsCanBeShown(List<Placement> placements, int startIndex) {
                    // Set when back cancelled this task; the list has been left, so nothing is
                    // inserted.
                    if (isCancelled()) {
                        return;
                    }

                    // Slots go in ascending order and each already counts the ads before it: slots
                    // 2 and 6 over ten contents give c0 c1 ad c2 c3 c4 ad c5 onward, three content
                    // rows apart.
                    for (int index : adIndexes) {
                        // Placements are taken one per slot, consecutively from startIndex.
                        viewModels.add(index, new SearchListViewModel(SearchListViewModel.ViewType.ADS, placements.get(startIndex)));
                        startIndex++;
                    }
                    adapter.notifyDataSetChanged();
                }
            });

            // Insertion happens later in the callback, not in onPostExecute.
            return null;
        }
    }
}
