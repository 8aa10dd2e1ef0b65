/*
 * Binds a RecyclerView to a list of SearchListViewModel entries, where each entry's ViewType picks
 * both the row layout and the type its content is cast to: a String for HEADER, a News for CONTENT
 * and an ad Placement for ADS. getItemViewType hands the model's type to onCreateViewHolder, which
 * inflates the matching layout and holder, and onBindViewHolder looks up the same model by
 * position and casts the holder to match, so the list and the holders must agree on every
 * position. News and ad rows pass clicks to one shared OnItemClickListener, and binding an ad row
 * sets a flag that hasShownAdvertisement exposes to callers.
 */
package com.beldavio.sound.adapter;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.News;
import com.beldavio.sound.data.viewmodel.AdvertisementViewHolder;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.data.viewmodel.SearchListViewModel.ViewType;
import com.beldavio.sound.util.StringUtil;
import com.beldavio.sound.util.SystemUiHelper;
import com.beldavio.sound.view.CustomFrescoController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sparklit.adbutler.Placement;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class NewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String LOG_TAG = NewsListAdapter.class.getSimpleName();

    /**
     * Used only to resolve string resources for the author and date line.
     */
    private Activity mActivity;
    private List<SearchListViewModel> mSearchListViewModels;
    /**
     * Becomes true the first time an ad row is bound, whether or not its image later loads, and
     * nothing in this class resets it.
     */
    private boolean mHasShownAdvertisement;
    /**
     * May be null, in which case row clicks are ignored.
     */
    private OnItemClickListener mOnItemClickListener;

    public NewsListAdapter(Activity activity, List<SearchListViewModel> searchListViewModels,
                           OnItemClickListener onItemClickListener){
        mActivity = activity;
        mSearchListViewModels = searchListViewModels;
        mOnItemClickListener = onItemClickListener;

    }

    /**
     * The int viewType comes from getItemViewType; a value that matches none of the three types
     * gets a null holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == ViewType.CONTENT.getInt()) {
            final View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_listing_news, parent, false);

            // The listener receives the row view itself, not its position or model, so the
            // receiver has to map the view back to its item.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnItemClickListener != null)
                        mOnItemClickListener.onClick(v);
                }
            });

            return new SearchViewHolder(view);
        }
        else if(viewType == ViewType.HEADER.getInt()) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_listing_header, parent, false);
            return new HeaderViewHolder(view);
        }
        else if(viewType == ViewType.ADS.getInt()) {
            final View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_advertisement, parent, false);


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnItemClickListener != null)
                        mOnItemClickListener.onClick(v);
                }
            });

            return new AdvertisementViewHolder(view);
        }

        return null;
    }

    /**
     * The holder was created for the same position's view type, so each cast below matches the
     * branch it sits in.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SearchListViewModel searchListViewModel = mSearchListViewModels.get(position);
        ViewType viewType = searchListViewModel.getViewType();


        switch(viewType){
            case HEADER:  {
                String header = (String) searchListViewModel.getContent();
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
                headerViewHolder.viewTitle.setText(header);
                break;
            }
            case CONTENT: {
                SearchViewHolder searchViewHolder = (SearchViewHolder) viewHolder;
                News news = (News) searchListViewModel.getContent();
                // Title and body are stored as HTML and rendered as styled text through
                // SystemUiHelper.fromHtml.
                searchViewHolder.viewTitle.setText(SystemUiHelper.fromHtml(news.getTitle()));
                searchViewHolder.viewContent.setText(SystemUiHelper.fromHtml(news.getContent()));

                String date = news.getPubDate();
                // Stays null when the date is absent, cannot be parsed or parses to null, which
                // drops the date from the author line below.
                String formatted = null;

                // A bad date is logged and swallowed so the rest of the row still binds.
                try {
                    Date pubDate = News.parseDate(date);
                    if(pubDate != null)
                        formatted = News.formatDate(pubDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Timber.tag(LOG_TAG).e(Log.getStackTraceString(e));
                }


                //author and/or time
                String author = news.getAuthor();

                // a recycled view may have been hidden for a previous item
                searchViewHolder.viewAuthor.setVisibility(View.VISIBLE);
                // Picks the line from what is present: author and date together use
                // text_author_time, an author alone uses text_author, a date alone is shown as is,
                // and with neither the line is hidden.
                if(!StringUtil.isEmpty(author) && !StringUtil.isEmpty(formatted))
                    searchViewHolder.viewAuthor.setText(String.format(mActivity.getString(R.string.text_author_time), author, formatted));
                else if(!StringUtil.isEmpty(author))
                    searchViewHolder.viewAuthor.setText(String.format(mActivity.getString(R.string.text_author), author));
                else if(!StringUtil.isEmpty(formatted))
                    searchViewHolder.viewAuthor.setText(formatted);
                else{
                    searchViewHolder.viewAuthor.setVisibility(View.GONE);
                }

                // Hidden first so a recycled row does not keep the link label of a previous item;
                // a link of only spaces such as "  " leaves it hidden.
                searchViewHolder.viewReadMore.setVisibility(View.GONE);
                String link = news.getLink();
                if (link != null) {
                    if (!link.trim().isEmpty()) {
                        searchViewHolder.viewReadMore.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            case ADS: {
                // Set on bind, before the ad image is known to load.
                mHasShownAdvertisement = true;
                AdvertisementViewHolder adsViewHolder = (AdvertisementViewHolder) viewHolder;
                SimpleDraweeView image = adsViewHolder.getViewImage();

                Placement placement = (Placement) searchListViewModel.getContent();
                // Trimmed only to test for a blank URL; loadAdsImageFresco parses the untrimmed
                // value.
                String imageUrl = placement.getImageUrl().trim();
                if (imageUrl.length() > 0) {
                    loadAdsImageFresco(placement, image);
                } else {
                    // A blank URL shows the bundled placeholder through its resource URI, and no
                    // impression is recorded because no listening controller is attached.
                    final ImageRequest imageRequest = ImageRequestBuilder.
                            newBuilderWithResourceId(R.drawable.image_not_found).build();
                    image.setImageURI(imageRequest.getSourceUri());
                }
            }
        }

    }


    /**
     * Reads the type from the model so it stays in step with the switch in onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        SearchListViewModel model = mSearchListViewModels.get(position);
        return model.getViewType().getInt();
    }

    @Override
    public int getItemCount() {
        return mSearchListViewModels.size();
    }

    /**
     * Looks up the four text views of a news row once, so binding a recycled row does no view
     * search.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder{
        protected TextView viewTitle;
        protected TextView viewAuthor;
        protected TextView viewContent;
        protected TextView viewReadMore;

        public SearchViewHolder(View view) {
            super(view);
            viewTitle = (TextView) view.findViewById(R.id.text_news_title);
            viewAuthor = (TextView) view.findViewById(R.id.text_author);
            viewContent = (TextView) view.findViewById(R.id.text_news_content);
            viewReadMore = (TextView) view.findViewById(R.id.label_read_more);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder{
        protected TextView viewTitle;

        public HeaderViewHolder(View view) {
            super(view);
            viewTitle = (TextView) view.findViewById(R.id.text_title);
        }
    }

    /**
     * Only swaps the list reference; the caller has to notify the adapter of the change for the
     * list to redraw.
     */
    public void setSearchListViewModels(List<SearchListViewModel> searchListViewModels) {
        this.mSearchListViewModels = searchListViewModels;
    }

    /**
     * Builds a CustomFrescoController whose listener records the placement's impression only when
     * the final image is set; a failed load records nothing and the failure image is shown.
     */
    private void loadAdsImageFresco(final Placement placement, final SimpleDraweeView imageAds) {


        Uri imageUri = Uri.parse(placement.getImageUrl());
        CustomFrescoController customFrescoController = new CustomFrescoController(new CustomFrescoController.Listener() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                //record the impression once the image is shown
                placement.recordImpression();
            }

            @Override
            public void onFailure(String id, Throwable throwable) {

            }
        });
        customFrescoController.setView(imageAds);
        customFrescoController.setUri(imageUri);

        // load the image in the simpleDraweeView
        imageAds.setController(customFrescoController.createDraweeController());

        //set image failure
        imageAds.getHierarchy().setFailureImage(R.drawable.image_not_found);

        imageAds.setVisibility(View.VISIBLE);


    }

    /**
     * True once any ad row has been bound by this adapter.
     */
    public boolean hasShownAdvertisement() {
        return mHasShownAdvertisement;
    }

    public interface OnItemClickListener{
        void onClick(View view);
    }
}
