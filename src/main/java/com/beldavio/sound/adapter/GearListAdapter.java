/*
 * Binds a list of SearchListViewModel rows to a RecyclerView, where each row is either a gear
 * entry (icon plus label) or an advertisement placement. getItemViewType turns each row's view
 * type into an int, onCreateViewHolder inflates the matching layout and holder for that int, and
 * onBindViewHolder casts the holder back and fills it from the row's content. Clicks on either
 * kind of row go to one OnItemClickListener, which receives the clicked view. Binding an ad row
 * sets a flag that the owner can read through hasShownAdvertisement, and the placement records an
 * impression from its image callback.
 */
package com.beldavio.sound.adapter;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.viewmodel.AdvertisementViewHolder;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.view.CustomFrescoController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sparklit.adbutler.Placement;

import java.util.List;

public class GearListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String LOG_TAG = GearListAdapter.class.getSimpleName();
    /**
     * Optional; every click handler checks it for null, so passing null just makes rows
     * unclickable.
     */
    private OnItemClickListener mOnItemClickListener;
    private Activity mActivity;

    /**
     * Backing rows; the position indexes this list directly in getItemViewType, onBindViewHolder
     * and getItemCount, so all three must see the same list.
     */
    private List<SearchListViewModel> mSearchListViewModels;

    /**
     * Becomes true the first time any ad row is bound, and this class never resets it, even when
     * the list is replaced.
     */
    private boolean mHasShownAdvertisement = false;

    public interface OnItemClickListener {
        void onClick(View view);
    }

    public GearListAdapter(Activity activity, List<SearchListViewModel> searchListViewModels, OnItemClickListener onItemClickListener) {
        mActivity = activity;
        mSearchListViewModels = searchListViewModels;
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        // The int comparison relies on getItemViewType returning ViewType.getInt() for the same
        // row, so CONTENT rows get a GearViewHolder and ADS rows get an AdvertisementViewHolder.
        if(viewType == SearchListViewModel.ViewType.CONTENT.getInt()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_gears_listing, parent, false);
            // The listener is attached once per created view, not per bind, so a recycled view
            // keeps it; the callback gets the view, not a position or model.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClick(v);
                    }
                }
            });

            viewHolder = new GearViewHolder(view);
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
        final Gear gear;
        final Placement placement;
        GearViewHolder gearViewHolder;
        AdvertisementViewHolder advertisementViewHolder;
        SearchListViewModel searchListViewModel = mSearchListViewModels.get(position);

        switch(searchListViewModel.getViewType()) {
            case CONTENT:
                gearViewHolder = (GearViewHolder) viewHolder;
                gear = (Gear) searchListViewModel.getContent();

                // The icon path from the model goes through ServerRequest.addServerHostInPath
                // before loadImage parses it into a Uri; gear icons pass no listener, so nothing
                // is recorded when they load.
                String gearImageUrl = ServerRequest.addServerHostInPath(gear.getIcon());
                loadImage(gearImageUrl, gearViewHolder.buttonImage, null);

                gearViewHolder.buttonText.setText(gear.getLabel());
                break;
            case ADS:
                // Set at bind time, before the image loads or fails, so it reports that an ad row
                // was bound, not that its image appeared.
                mHasShownAdvertisement = true;
                advertisementViewHolder = (AdvertisementViewHolder) viewHolder;
                SimpleDraweeView viewAdImage = advertisementViewHolder.getViewImage();
                placement = (Placement) searchListViewModel.getContent();

                String placementImageUrl = placement.getImageUrl();
                // A blank or whitespace-only URL falls to the placeholder branch; a null URL would
                // throw here, so placements must carry a non-null image URL.
                if (placementImageUrl.trim().length() > 0) {
                    loadImage(placement.getImageUrl(),
                            viewAdImage,
                            new CustomFrescoController.Listener() {
                                // The impression is recorded only from the final-image callback;
                                // the placeholder branch and onFailure never record one.
                                @Override
                                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                    placement.recordImpression();
                                }

                                @Override
                                public void onFailure(String id, Throwable throwable) {

                                }
                            });
                } else {
                    // A Fresco resource request is built here only to get the local placeholder
                    // drawable's Uri.
                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithResourceId(R.drawable.image_not_found)
                            .build();
                    viewAdImage.setImageURI(request.getSourceUri());
                }
                break;
        }
    }

    /**
     * Shared by gear and ad rows: wraps the parsed Uri and the optional listener in a
     * CustomFrescoController, installs the controller it creates on the view, sets image_not_found
     * as the failure image and forces the view visible.
     */
    private void loadImage(String sUri, SimpleDraweeView viewImage, CustomFrescoController.Listener listener) {
        Uri uri = Uri.parse(sUri);
        CustomFrescoController customFrescoController = new CustomFrescoController(listener);
        customFrescoController.setView(viewImage);
        customFrescoController.setUri(uri);
        viewImage.setController(customFrescoController.createDraweeController());
        viewImage.getHierarchy().setFailureImage(R.drawable.image_not_found);
        viewImage.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mSearchListViewModels.size();
    }

    public boolean hasShownAdvertisement() {
        return mHasShownAdvertisement;
    }

    @Override
    public int getItemViewType(int position) {
        return mSearchListViewModels.get(position).getViewType().getInt();
    }

    /**
     * Only the reference is swapped; the caller must notify the adapter afterwards so the
     * RecyclerView re-reads counts and types.
     */
    public void setSearchListViewModels(List<SearchListViewModel> searchListViewModels) {
        this.mSearchListViewModels = searchListViewModels;
    }

    /**
     * Holds the icon and label views, looked up once per inflated gear row so that binding does no
     * view lookups.
     */
    public static class GearViewHolder extends RecyclerView.ViewHolder {
        protected SimpleDraweeView buttonImage;
        protected TextView buttonText;

        public GearViewHolder(View itemView) {
            super(itemView);
            buttonImage = (SimpleDraweeView) itemView.findViewById(R.id.button_image);
            buttonText = (TextView) itemView.findViewById(R.id.button_label);
        }
    }
}
