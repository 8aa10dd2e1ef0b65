/*
 * Binds glossary rows and advertisement placements from one SearchListViewModel list to a
 * RecyclerView. getItemViewType yields each row's type as an int, onCreateViewHolder inflates the
 * glossary or ad layout for it, and onBindViewHolder casts the holder and fills it with either a
 * title plus an HTML-rendered description or an ad image. Binding an ad row sets a flag that can
 * be read through hasShownAdvertisement, and the placement records an impression once its image is
 * set. All row clicks go to one listener, which receives the clicked view.
 */
package com.beldavio.sound.adapter;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Glossary;
import com.beldavio.sound.data.viewmodel.AdvertisementViewHolder;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.view.CustomFrescoController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sparklit.adbutler.Placement;

import java.util.List;

public class GlossaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String LOG_TAG = GlossaryAdapter.class.getSimpleName();
    private List<SearchListViewModel> mSearchListViewModels;
    /**
     * Optional; the click handlers skip it when it is null.
     */
    private OnItemClickListener mOnItemClickListener;
    private Activity mActivity;
    /**
     * Set true when any ad row is bound and never cleared, including across
     * setSearchListViewModels.
     */
    private boolean mHasShownAdvertisement = false;

    public interface OnItemClickListener {
        void onClick(View view);
    }

    public GlossaryAdapter(Activity activity, List<SearchListViewModel> searchListViewModels, OnItemClickListener onItemClickListener) {
        mActivity = activity;
        mSearchListViewModels = searchListViewModels;
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        // Relies on getItemViewType returning ViewType.getInt() for the row, so CONTENT rows get
        // this class's SearchViewHolder and ADS rows get an AdvertisementViewHolder.
        if(viewType == SearchListViewModel.ViewType.CONTENT.getInt()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_glossary_listing, parent, false);
            // Attached once per created view, so recycled rows keep it; the callback gets the
            // view, not a position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClick(v);
                    }
                }
            });

            viewHolder = new SearchViewHolder(view);
        } else if (viewType == SearchListViewModel.ViewType.ADS.getInt()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_advertisement, parent, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClick(v);
                    }
                }
            });

            viewHolder = new AdvertisementViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SearchViewHolder searchViewHolder;
        final Glossary glossery;
        final Placement placement;
        AdvertisementViewHolder advertisementViewHolder;
        SearchListViewModel searchListViewModel = mSearchListViewModels.get(position);

        switch(searchListViewModel.getViewType()) {
            case CONTENT:
                searchViewHolder = (SearchViewHolder) viewHolder;
                // The cast assumes that CONTENT rows carry a Glossary.
                glossery = (Glossary) searchListViewModel.getContent();

                searchViewHolder.viewTitle.setText(glossery.getTitle());

                // Html.fromHtml turns the description's markup into styled text, so tags render
                // instead of showing literally.
                searchViewHolder.viewDescription.setText(Html.fromHtml(glossery.getDescription()));
                break;
            case ADS:
                // Set at bind time, before the image result is known.
                mHasShownAdvertisement = true;
                advertisementViewHolder = (AdvertisementViewHolder) viewHolder;
                SimpleDraweeView viewAdImage = advertisementViewHolder.getViewImage();
                placement = (Placement) searchListViewModel.getContent();

                String placementImageUrl = placement.getImageUrl();
                // A blank URL shows the placeholder and records no impression; a null URL would
                // throw here.
                if (placementImageUrl.trim().length() > 0) {
                    loadAdsImageFresco(placement, viewAdImage);
                } else {
                    // The resource request exists only to produce the placeholder drawable's Uri.
                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithResourceId(R.drawable.image_not_found)
                            .build();
                    viewAdImage.setImageURI(request.getSourceUri());
                }
                break;
        }
    }

    /**
     * Loads the ad image through a CustomFrescoController whose listener calls recordImpression
     * once the final image is set; onFailure does nothing, so failed loads record nothing. It also
     * sets image_not_found as the failure image and makes the view visible.
     */
    private void loadAdsImageFresco(final Placement placement, SimpleDraweeView draweeView) {
        Uri uri = Uri.parse(placement.getImageUrl());
        CustomFrescoController customFrescoController = new CustomFrescoController(
                new CustomFrescoController.Listener() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        placement.recordImpression();
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {

                    }
                });
        customFrescoController.setView(draweeView);
        customFrescoController.setUri(uri);
        draweeView.setController(customFrescoController.createDraweeController());
        draweeView.getHierarchy().setFailureImage(R.drawable.image_not_found);
        draweeView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemViewType(int position) {
        return mSearchListViewModels.get(position).getViewType().getInt();
    }

    @Override
    public int getItemCount() {
        return mSearchListViewModels.size();
    }

    /**
     * Reports whether any ad row has been bound so far.
     */
    public boolean hasShownAdvertisement() {
        return mHasShownAdvertisement;
    }

    /**
     * Swaps only the reference; the caller must notify the adapter so the RecyclerView re-reads
     * counts and types.
     */
    public void setSearchListViewModels(List<SearchListViewModel> searchListViewModels) {
        this.mSearchListViewModels = searchListViewModels;
    }

    /**
     * Title and description views are looked up once per inflated glossary row.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        protected TextView viewTitle;
        protected TextView viewDescription;

        public SearchViewHolder(View itemView) {
            super(itemView);
            viewTitle = (TextView) itemView.findViewById(R.id.text_glossary_title);
            viewDescription = (TextView) itemView.findViewById(R.id.text_glossary_description);
        }
    }
}
