/*
 * Fetches the gear list with GearListTask and fills mSearchListViewModels with one content row per
 * gear. It then runs AdSetterTask, which picks ad slots from the page's random frequencies and
 * inserts ad rows at those slots when AdsManager answers. The adapter and the click handler share
 * that one list, so rows are added and cleared in place and a row's layout position is its list
 * index. Banner ads are set once in onCreate and a pop-up ad is offered on every start, all keyed
 * by PAGE_KEY with the page title as keyword.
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
import com.beldavio.sound.adapter.GearListAdapter;
import com.beldavio.sound.data.advertisement.PageKey;
import com.beldavio.sound.data.advertisement.Position;
import com.beldavio.sound.data.model.ContentQueueModel;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.manager.AdsManager;
import com.beldavio.sound.util.ContentQueue;
import com.beldavio.sound.worker.GearListTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sparklit.adbutler.Placement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Lists the gear types from the backend, with content ads among them; a tap on a gear opens the
 * product search for that gear.
 */
public class GearsActivity extends BaseActivity {
    private static final String LOG_TAG = GearsActivity.class.getSimpleName();
    /**
     * Key under which the ads manager looks up this page's banners, pop-up counter and content
     * frequencies.
     */
    public static final PageKey PAGE_KEY = PageKey.GEAR_LISTING;

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private View mProgressLoader;
    private GearListAdapter mGearListAdapter;
    /**
     * Final and shared with the adapter, so rows must be changed in place rather than by assigning
     * a new list.
     */
    private final List<SearchListViewModel> mSearchListViewModels = new ArrayList<>();
    private SimpleDraweeView mImageAdsTopBanner;
    private SimpleDraweeView mImageAdsBottomBanner;
    private String mPageTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gears);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Kept because it serves as both the analytics display name and the only ad keyword.
        mPageTitle = getString(R.string.title_activity_gears);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mPageTitle);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.cardList);
        mProgressLoader = findViewById(R.id.container_progress_bar);
        mImageAdsTopBanner = (SimpleDraweeView) findViewById(R.id.ad_space_top_banner);
        mImageAdsBottomBanner = (SimpleDraweeView) findViewById(R.id.ad_space_bottom_banner);

        initRecyclerView();
        initBannerAdvertisement();
        // The list and adapter must exist before initData, whose callback fills and notifies them.
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();

        getApplicationAnalytic().logPresentedDisplay(mPageTitle);
        // Offered on every start, not only on create, so returning to the list can bring a pop-up.
        AdsManager.shouldShowPopupAd(this, PAGE_KEY, PageKey.buildCounterKey(PAGE_KEY), getKeywords());
    }

    private void initBannerAdvertisement() {
        HashMap<Position, SimpleDraweeView> positions = new HashMap<>();
        positions.put(Position.TOP, mImageAdsTopBanner);
        positions.put(Position.BOTTOM, mImageAdsBottomBanner);
        // Each position maps to the view that shows that banner.
        AdsManager.showBannerAd(this, PAGE_KEY, getKeywords(), positions);
    }

    /**
     * A new list holding only the page title, so callers may add to it.
     */
    private ArrayList<String> getKeywords() {
        ArrayList<String> keywords = new ArrayList<>();
        keywords.add(mPageTitle);
        return keywords;
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mGearListAdapter = new GearListAdapter(this, mSearchListViewModels, new GearListAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view) {
                // The layout position indexes mSearchListViewModels, ad rows included.
                int position = mRecyclerView.getChildLayoutPosition(view);
                SearchListViewModel viewModel = mSearchListViewModels.get(position);

                if (viewModel.getViewType() == SearchListViewModel.ViewType.CONTENT) {
                    Gear gear = (Gear) viewModel.getContent();
                    Timber.tag(LOG_TAG).e("Selected Gear : %s", gear.getLabel());

                    Intent intent = new Intent(GearsActivity.this, ProductSearchActivity.class);
                    intent.putExtra(ProductSearchActivity.SELECTED_GEAR, gear);
                    startActivity(intent);
                } else if (viewModel.getViewType() == SearchListViewModel.ViewType.ADS) {
                    // Ad rows log a view_link event with the redirect URL, record the click on the
                    // placement and open the URL with ACTION_VIEW.
                    final Placement placement = (Placement) viewModel.getContent();
                    getApplicationAnalytic().logEvent("view_link", new HashMap<String, String>() {{
                        put("link_type", "ads_link");
                        put("url", placement.getRedirectUrl());
                    }});

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(placement.getRedirectUrl()));
                    placement.recordClick();
                    startActivity(intent);
                }
            }
        });
        mRecyclerView.setAdapter(mGearListAdapter);
    }

    private void initData() {
        new GearListTask(this, new GearListTask.GearListTaskListener() {
            @Override
            public void onStart() {
                showLoader(true);
            }

            @Override
            public void onDone(GearListTask.Return ret) {
                showLoader(false);

                // Any status other than 1 is a failure: the backend's message is shown and the
                // list keeps its old rows.
                if (ret.getStatus() != 1) {
                    Toast.makeText(GearsActivity.this, ret.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Filled in place: the adapter and the click handler use this same list.
                mSearchListViewModels.clear();
                for (Gear gear : ret.getGearList()) {
                    mSearchListViewModels.add(new SearchListViewModel(SearchListViewModel.ViewType.CONTENT, gear));
                }
                mGearListAdapter.notifyDataSetChanged();

                // Ads are placed only after the content rows exist, since their indexes count into
                // that list.
                new AdSetterTask(GearsActivity.this, getKeywords(), ret.getGearList()).execute();
            }
        }).execute();
    }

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
     * Picks the ad slots among the gears by the page's content frequencies and inserts the
     * placements AdsManager returns at those slots.
     */
    private class AdSetterTask extends AsyncTask<Void, Void, Void> {
        private List<String> keywords;
        private List<Gear> gearList;
        private BaseActivity baseActivity;

        private AdSetterTask(BaseActivity baseActivity, List<String> keywords, List<Gear> gearList) {
            this.keywords = keywords;
            this.gearList = gearList;
            this.baseActivity = baseActivity;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final List<Integer> adIndexes = new ArrayList<>();
            ContentQueue contentQueue = new ContentQueue();

            // Each placed ad moves the next slot a fresh frequency further on and lengthens the
            // list by one, so the indexes count the ads placed before them.
            int size = gearList.size();
            // The first frequency is the number of gears before the first ad. A value of 0 puts an
            // ad at the top, and a value at or past the list size places none.
            int index = AdsManager.getRandomFrequency(baseActivity, PAGE_KEY);
            for (int i = 0; i < size; i++) {
                if (index == i) {
                    contentQueue.enqueue(new ContentQueueModel(PAGE_KEY, keywords));
                    int nextFrequency = AdsManager.getRandomFrequency(baseActivity, PAGE_KEY);
                    // A frequency of 0 or less records no slot, but the request just queued stays.
                    // Because index then stays at i, no later slot matches.
                    if (nextFrequency > 0) {
                        // The next slot skips the ad just placed plus nextFrequency gears. Example
                        // with 5 gears and frequencies 2, 2 and 2: slot 2 is recorded and the next
                        // slot is 5, with size 6. Slot 5 is recorded and the next is 8, with size
                        // 7, and the loop ends after i = 6. The list then reads gear, gear, ad,
                        // gear, gear, ad, gear.
                        index = i + 1 + nextFrequency;
                        adIndexes.add(i);
                        size++;
                    }
                }
            }

            // The queue holds one request per matched slot, and adIndexes holds only the slots
            // whose next frequency was positive.
            AdsManager.showContentAd(baseActivity, contentQueue, new AdsManager.AdShownListener() {
                @Override
                public void adsCanBeShown(List<Placement> placements, int initialSequence) {
                    // Once the adapter reports an ad shown, later answers add nothing.
                    if (mGearListAdapter.hasShownAdvertisement()) return;

                    for (int adIndex : adIndexes) {
                        // Inserted in ascending order, so each index already allows for the ads
                        // before it. placements must hold an entry from initialSequence onward for
                        // every recorded slot.
                        mSearchListViewModels.add(adIndex, new SearchListViewModel(SearchListViewModel.ViewType.ADS, placements.get(initialSequence)));
                        initialSequence++;
                    }
                    mGearListAdapter.notifyDataSetChanged();
                }
            });
            return null;
        }
    }
}
