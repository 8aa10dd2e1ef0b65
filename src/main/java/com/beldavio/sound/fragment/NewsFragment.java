/*
 * Shows the latest-news list in a RecyclerView, with banner ads, popup ads and content ads placed
 * between items. onCreateView builds the list with a header entry, shows the loader and starts
 * NewsListTask through fetchData. It then wires the listeners and banners; pull-to-refresh calls
 * fetchData again. mSearchListViewModels is the single list the adapter reads: fetchData replaces
 * its contents with news entries, and AdSetterTask later inserts ad entries at computed positions.
 * Ads and analytics run only when the host activity is a BaseActivity; otherwise an error is
 * logged and they are skipped.
 */
package com.beldavio.sound.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.beldavio.sound.R;
import com.beldavio.sound.activity.BaseActivity;
import com.beldavio.sound.activity.NewsCategoryActivity;
import com.beldavio.sound.adapter.NewsListAdapter;
import com.beldavio.sound.analytic.ApplicationAnalytic;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.model.ContentQueueModel;
import com.beldavio.sound.data.model.News;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.util.ContentQueue;
import com.beldavio.sound.util.SystemUiHelper;
import com.beldavio.sound.view.TabIndicator;
import com.beldavio.sound.worker.NewsListTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sparklit.adbutler.Placement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class NewsFragment extends Fragment {

    private static final String LOG_TAG = "NewsFragment";

    /**
     * Page key used for every ad request and ad counter on this screen.
     */
    public static final PageKey PAGE_KEY = PageKey.LATEST_NEWS;
    public static final TabIndicator INDICATOR = new TabIndicator(R.string.tab_news, R.drawable.ic_news);

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private NewsListAdapter mNewsListAdapter;
    private View mProgressLoader;
    private NewsListTask mNewsListTask;
    private View mButtonNewsCategory;
    /**
     * Backing list shared with the adapter; it is final and changed only in place, so the
     * adapter's reference stays valid.
     */
    private final List<SearchListViewModel> mSearchListViewModels = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SimpleDraweeView mImageAdsTopBanner;
    private SimpleDraweeView mImageAdsBottomBanner;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_news, container, false);

        mButtonNewsCategory = view.findViewById(R.id.button_news_category);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.cardList);
        mProgressLoader =  view.findViewById(R.id.progress_loader);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);

        mSwipeRefreshLayout.setColorSchemeColors(SystemUiHelper.getColor(getContext(), R.color.colorRed500),
                SystemUiHelper.getColor(getContext(), R.color.colorGreen700),
                SystemUiHelper.getColor(getContext(), R.color.colorBlue700));

        mImageAdsTopBanner = (SimpleDraweeView) view.findViewById(R.id.ad_space_top_banner);
        mImageAdsBottomBanner = (SimpleDraweeView) view.findViewById(R.id.ad_space_bottom_banner);

        // The RecyclerView and adapter are set up first because showLoader and the fetch callback
        // both use them.
        initRecyclerView();
        showLoader(true);
        fetchData();
        initListeners();
        initBannerAdvertisement();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can arrive before the fragment is resumed; requiring both means analytics and
        // the popup-ad check fire only when the tab is actually shown.
        if (isVisibleToUser && isResumed()) {
            Activity currentActivity = getActivity();
            if (currentActivity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) currentActivity;
                baseActivity.getApplicationAnalytic().logPresentedDisplay(getString(R.string.tab_news));
                AdsManager.shouldShowPopupAd(baseActivity, PAGE_KEY, PageKey.buildCounterKey(PAGE_KEY), getKeywords());
            } else {
                Timber.tag(LOG_TAG).e("[Unable to load ads]: Activity is not instance of BaseActivity");
            }
        }
    }

    private void initListeners() {
        mButtonNewsCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewsCategoryActivity.class);
                startActivity(intent);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Keeps the spinner showing while the fetch runs; onDone turns it off.
                mSwipeRefreshLayout.setRefreshing(true);
                fetchData();
            }
        });
    }

    private void initBannerAdvertisement() {
        Activity currentActivity = getActivity();
        if (currentActivity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) currentActivity;
            // Maps each banner position to its image view so AdsManager can fill both slots in one
            // call.
            HashMap<Position, SimpleDraweeView> positionMap = new HashMap<>();
            positionMap.put(Position.TOP, mImageAdsTopBanner);
            positionMap.put(Position.BOTTOM, mImageAdsBottomBanner);

            AdsManager.showBannerAd(baseActivity, PAGE_KEY, getKeywords(), positionMap);
        } else {
            Timber.tag(LOG_TAG).e("[Unable to load ads]: Activity is not instance of BaseActivity");
        }
    }

    private void initRecyclerView() {

        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mNewsListAdapter = new NewsListAdapter(getActivity(), mSearchListViewModels, new NewsListAdapter.OnItemClickListener() {

            @Override
            public void onClick(View view) {
                // The tapped view's layout position indexes straight into mSearchListViewModels,
                // which holds header, news and ad entries in display order.
                int itemPosition = mRecyclerView.getChildLayoutPosition(view);
                SearchListViewModel searchListViewModel = mSearchListViewModels.get(itemPosition);

                // News entries open their link only when it is non-blank; header taps match
                // neither branch and do nothing.
                if (searchListViewModel.getViewType() == SearchListViewModel.ViewType.CONTENT) {
                    final News news = (News) searchListViewModel.getContent();
                    if (news != null) {
                        Timber.tag(LOG_TAG).e("Selected News : %s", news.getTitle());
                    } else {
                        Timber.tag(LOG_TAG).e("Selected News : (null)");
                    }

                    if (news != null) {
                        final String link = news.getLink();
                        if(link != null && !link.trim().isEmpty()) {

                            Activity currentActivity = getActivity();
                            // The link is logged as a news-link view before the browser intent
                            // starts.
                            if (currentActivity instanceof BaseActivity) {
                                ((BaseActivity) currentActivity).getApplicationAnalytic()
                                        .logEvent(ApplicationAnalytic.Event.VIEW_LINK, new HashMap<String, String>() {
                                            {
                                                put(ApplicationAnalytic.Param.LINK_TYPE, ApplicationAnalytic.LinkType.NEWS_LINK);
                                                put(ApplicationAnalytic.Param.URL, link);
                                            }
                                        });
                            }

                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(webIntent);
                        }
                    }
                } else if (searchListViewModel.getViewType() == SearchListViewModel.ViewType.ADS) {

                    // For an ad tap, the redirect URL is logged, the click is recorded on the
                    // placement, and then the URL is opened.
                    final Placement placement = (Placement) searchListViewModel.getContent();
                    Activity currentActivity = getActivity();
                    if (currentActivity instanceof BaseActivity) {
                        ((BaseActivity) currentActivity).getApplicationAnalytic()
                                .logEvent(ApplicationAnalytic.Event.VIEW_LINK, new HashMap<String, String>() {
                                    {
                                        put(ApplicationAnalytic.Param.LINK_TYPE, ApplicationAnalytic.LinkType.ADS_LINK);
                                        put(ApplicationAnalytic.Param.URL, placement.getRedirectUrl());
                                    }
                                });
                    }

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(placement.getRedirectUrl()));
                    placement.recordClick();
                    startActivity(browserIntent);
                }
            }
        });
        // The header entry is added before any news arrives, so the label is in the list while
        // loading.
        mSearchListViewModels.add(new SearchListViewModel(SearchListViewModel.ViewType.HEADER, getString(R.string.text_label_latest_news)));
        mRecyclerView.setAdapter(mNewsListAdapter);
    }

    /**
     * Keywords are only the localized latest-news label, and they are used for every ad request on
     * this screen.
     */
    private ArrayList<String> getKeywords() {
        ArrayList<String> newsKeywords = new ArrayList<>();
        newsKeywords.add(getString(R.string.text_label_latest_news));
        return newsKeywords;
    }

    private void fetchData() {

        // Cancels any earlier fetch so only the newest task updates the list.
        if (mNewsListTask != null) {
            mNewsListTask.cancel(true);
        }

        // getActivity is used without a null check here, so fetchData expects the fragment to be
        // attached.
        View view = getActivity().getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard so it does not cover the refreshed list.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        mNewsListTask = new NewsListTask(getActivity(), NewsListTask.Type.LATEST_NEWS, new NewsListTask.NewsListTaskListener() {

            @Override
            public void onDone(NewsListTask.Return ret) {
                // The loader and refresh spinner are turned off on every result, failures
                // included.
                showLoader(false);

                mSwipeRefreshLayout.setRefreshing(false);

                // A null result gets a generic error toast, shown only if the fragment is still
                // attached.
                if (ret == null) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.message_fetch_news_error, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // Any status other than 1 is a failure: the server's message is shown when
                // present, otherwise the generic text, and the current list is left as it is.
                if (ret.getStatus() != 1) {
                    if (ret.getMessage() == null) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.message_fetch_news_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), ret.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    List<News> newsList = ret.getNewsList();

                    List<SearchListViewModel> contentList = new ArrayList<>();
                    for(News news: newsList) {
                        contentList.add(new SearchListViewModel(SearchListViewModel.ViewType.CONTENT, news));
                    }
                    // The list is refilled in place rather than reassigned, so the adapter, which
                    // holds the same object, sees the new entries.
                    mSearchListViewModels.clear();
                    mSearchListViewModels.addAll(contentList);
                    Activity currentActivity = getActivity();
                    if (currentActivity instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) currentActivity;
                        // Ad positions are worked out on a background task, after the news entries
                        // are already in the list.
                        new AdSetterTask(baseActivity, getKeywords(), newsList).execute();
                    } else {
                        Timber.tag(LOG_TAG).e("[Unable to load ads]: Activity is not instance of BaseActivity");
                    }
                    mNewsListAdapter.notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(0);
                    // An empty result hides the list, even though showLoader(false) made it
                    // visible above.
                    if(newsList.isEmpty()) {
                        mRecyclerView.setVisibility(View.GONE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onStart() {

            }
        });
        mNewsListTask.execute();
    }

    private void showLoader(boolean value) {

        if (value) {
            mProgressLoader.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mProgressLoader.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Computes where content ads go for the given news list and queues one ad request per chosen
     * slot. Once AdsManager reports placements, it inserts them into the shared list.
     */
    private class AdSetterTask extends AsyncTask<Void, Void, Void> {
        private List<String> keywords;
        private List<News> newsList;
        private BaseActivity baseActivity;

        private AdSetterTask(BaseActivity baseActivity, List<String> keywords, List<News> newsList) {
            this.keywords = keywords;
            this.newsList = newsList;
            this.baseActivity = baseActivity;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            mNewsListAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Indexes in the final list, ad slots included, at which ads will be inserted.
            final List<Integer> adIndexes = new ArrayList<>();
            ContentQueue contentQueue = new ContentQueue();
            int contentCount = 0;
            int contentSize = newsList.size();
            // Choose the list positions where content ads are inserted between news items
            int frequency = AdsManager.getRandomFrequency(baseActivity, PAGE_KEY);
            // contentSize grows by one for each recorded slot, so positions also count earlier
            // ads. Example: 5 news items, a first frequency of 2 and a next gap of 3. At count 2 a
            // request is queued, 2 is recorded, frequency becomes 6 and contentSize becomes 6.
            // Counts 3 to 5 pass and the walk stops at 6, leaving adIndexes as [2].
            while (contentCount < contentSize) {
                if (frequency == contentCount) {
                    ContentQueueModel model = new ContentQueueModel(PAGE_KEY, keywords);
                    contentQueue.enqueue(model);
                    int adFrequency = AdsManager.getRandomFrequency(baseActivity, PAGE_KEY);
                    // A gap of zero or less still queues the request above but records no slot and
                    // leaves frequency unchanged, so no later count can match it again.
                    if (adFrequency > 0) {
                        frequency = contentCount + 1 + adFrequency;
                        adIndexes.add(contentCount);
                        ++contentSize;
                    }
                }
                ++contentCount;
            }
            AdsManager.showContentAd(baseActivity, contentQueue, new AdsManager.AdShownListener() {
                @Override
                public void adsCanBeShown(List<Placement> placements, int placementCount) {
                    // Ads are inserted only if the adapter reports none shown yet. The indexes are
                    // applied in ascending order, which matches how they were computed with
                    // earlier ads already counted.
                    if (!mNewsListAdapter.hasShownAdvertisement()) {
                        for (int adIndex : adIndexes) {
                            // placementCount starts as the offset AdsManager passes in and moves
                            // on by one for each slot.
                            final Placement placement = placements.get(placementCount);
                            SearchListViewModel searchListViewModel = new SearchListViewModel(SearchListViewModel.ViewType.ADS, placement);
                            mSearchListViewModels.add(adIndex, searchListViewModel);
                            ++placementCount;
                        }
                        mNewsListAdapter.notifyDataSetChanged();
                    }
                }
            });
            return null;
        }
    }
}
