/*
 * Binds a RecyclerView of product search results to SearchListViewModel entries, where CONTENT
 * rows hold a Product and ADS rows hold an ad Placement. getItemViewType passes each model's type
 * to onCreateViewHolder for the layout choice, and onBindViewHolder reads the same model by
 * position and fills the holder. Product rows show the model, a trimmed manufacturer name, a
 * description, an image with a placeholder fallback, and a status label that displayItemStatus
 * derives from the product type and two "0"/"1" flags. Clicks on both row kinds go to one
 * OnItemClickListener, and binding an ad sets the flag that hasShownAdvertisement returns.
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
import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.model.Product;
import com.beldavio.sound.data.viewmodel.AdvertisementViewHolder;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.data.viewmodel.SearchListViewModel.ViewType;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.view.CustomFrescoController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sparklit.adbutler.Placement;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ProductSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String LOG_TAG = ProductSearchAdapter.class.getSimpleName();

    /**
     * Flag values as stored on a product: "0" for off and "1" for on.
     */
    private static final String TAG_STATUS_INACTIVE = "0";
    private static final String TAG_STATUS_ACTIVE = "1";
    /**
     * Lowercased product types whose flags may both be "0", a case then shown as an unknown status
     * instead of no status.
     */
    private static final String[] IS_PRODUCT_TYPE_STATUS_UNKNOWN = {"bulbs"};

    /**
     * Used to read the status label strings.
     */
    private Activity mActivity;
    private List<SearchListViewModel> mSearchListViewModels;
    /**
     * Becomes true on the first ad bind; nothing in this class resets it.
     */
    private boolean mHasShownAdvertisement;
    private ProductSearchAdapter.OnItemClickListener mOnItemClickListener;

    public ProductSearchAdapter(Activity activity, List<SearchListViewModel> searchListViewModels,
                                ProductSearchAdapter.OnItemClickListener onItemClickListener){
        mActivity = activity;
        mSearchListViewModels = searchListViewModels;
        mOnItemClickListener = onItemClickListener;

    }

    /**
     * Reads the type from the model so onCreateViewHolder and onBindViewHolder agree on each
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        SearchListViewModel model = mSearchListViewModels.get(position);
        return model.getViewType().getInt();
    }

    /**
     * Only CONTENT and ADS layouts exist here; any other type value, HEADER included, gets a null
     * holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == ViewType.CONTENT.getInt()) {
            final View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_product_listing, parent, false);

            // The listener is given the row view, not its position; clicks are dropped when it is
            // null.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnItemClickListener != null)
                        mOnItemClickListener.onClick(v);
                }
            });

            return new SearchViewHolder(view);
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


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SearchListViewModel searchListViewModel = mSearchListViewModels.get(position);
        ViewType viewType = searchListViewModel.getViewType();


        // There is no HEADER case, so a header model would bind nothing.
        switch(viewType){
            case CONTENT: {
                SearchViewHolder searchViewHolder = (SearchViewHolder) viewHolder;
                Product product = (Product) searchListViewModel.getContent();

                Organization productManufacturer = product.getManufacturer();
                // Starts empty so a product without a manufacturer shows a blank field; a present
                // name has its leading and trailing spaces removed.
                String manufacturer = "";
                if(productManufacturer != null){
                    manufacturer = productManufacturer.getName();
                    if(manufacturer != null)
                        manufacturer = manufacturer.trim();
                }

                searchViewHolder.viewProductModel.setText(product.getModel());
                searchViewHolder.viewManufacturer.setText(manufacturer);
                searchViewHolder.viewDescription.setText(product.getDescription());

                //display product status
                String productType = product.getProduct_type();
                String isActive = product.getIs_active();
                String isObsolete = product.getIs_obsolete();
                // Status goes through displayItemStatus, which hides the label unless one of its
                // rules matches.
                displayItemStatus(searchViewHolder.viewStatus, productType, isActive, isObsolete);

                //load image
                String image = product.getImage();
                // The placeholder request is built on every bind; a null or blank image path shows
                // it, any other path goes through ServerRequest.addServerHostInPath and is loaded
                // by Fresco.
                ImageRequest imageRequest = ImageRequestBuilder.
                        newBuilderWithResourceId(R.drawable.image_not_found).build();
                if (image != null) {
                    if (!image.trim().isEmpty()) {
                        String imagePath = ServerRequest.addServerHostInPath(image);
                        loadImageFresco(imagePath, searchViewHolder.viewImage);
                    } else
                        searchViewHolder.viewImage.setImageURI(imageRequest.getSourceUri());
                } else
                    searchViewHolder.viewImage.setImageURI(imageRequest.getSourceUri());

                break;
            }
            case ADS: {
                // Set on bind, before the ad image is known to load.
                mHasShownAdvertisement = true;
                AdvertisementViewHolder adsViewHolder = (AdvertisementViewHolder) viewHolder;
                SimpleDraweeView image = adsViewHolder.getViewImage();

                Placement placement = (Placement) searchListViewModel.getContent();
                // Trimmed only for the blank test; loadAdsImageFresco parses the untrimmed URL.
                String imageUrl = placement.getImageUrl().trim();
                if (imageUrl.length() > 0) {
                    loadAdsImageFresco(placement, image);
                } else {
                    // A blank ad URL shows the placeholder and records no impression.
                    final ImageRequest imageRequest = ImageRequestBuilder.
                            newBuilderWithResourceId(R.drawable.image_not_found).build();
                    image.setImageURI(imageRequest.getSourceUri());
                }
            }
        }

    }

    /**
     * Rules are checked in order: for a type in the unknown list, both flags "0" give unknown,
     * active "1" gives current and obsolete "1" gives discontinued, while other types can only get
     * current or discontinued. For example "Bulbs" with "0"/"0" shows unknown, another type with
     * "0"/"0" shows nothing, and since active is checked first, "1"/"1" shows current.
     */
    public void displayItemStatus(TextView status, String productType, String isActive, String isObsolete) {
        // a recycled view may still show the status of a previous item
        status.setVisibility(View.GONE);
        // A null type leaves the label hidden whatever the flags say.
        if (productType != null) {
            // The type is lowercased before the lookup, so "BULBS" and "bulbs" match alike.
            if (Arrays.asList(IS_PRODUCT_TYPE_STATUS_UNKNOWN).contains(productType.toLowerCase())) {
                if (isActive.equals(TAG_STATUS_INACTIVE) && isObsolete.equals(TAG_STATUS_INACTIVE))
                    displayItemStatusContainer(status, mActivity.getString(R.string.text_label_status_unknown));
                else if (isActive.equals(TAG_STATUS_ACTIVE))
                    displayItemStatusContainer(status, mActivity.getString(R.string.text_label_status_current));
                else if (isObsolete.equals(TAG_STATUS_ACTIVE))
                    displayItemStatusContainer(status, mActivity.getString(R.string.text_label_status_discontinued));
            } else {
                if (isActive.equals(TAG_STATUS_ACTIVE))
                    displayItemStatusContainer(status, mActivity.getString(R.string.text_label_status_current));
                else if (isObsolete.equals(TAG_STATUS_ACTIVE))
                    displayItemStatusContainer(status, mActivity.getString(R.string.text_label_status_discontinued));
            }
        }
    }

    /**
     * Wraps the status word in the text_label_status resource and makes the label visible, undoing
     * the hide done at the start of displayItemStatus.
     */
    public void displayItemStatusContainer(TextView status, String statusText) {
        status.setText(String.format(Locale.US, mActivity.getString(R.string.text_label_status), statusText));
        status.setVisibility(View.VISIBLE);
    }


    /**
     * Looks up the image and four text views of a product row once per holder.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder{
        protected SimpleDraweeView viewImage;
        protected TextView viewProductModel;
        protected TextView viewManufacturer, viewDescription;
        protected TextView viewStatus;

        public SearchViewHolder(View view) {
            super(view);
            viewImage = (SimpleDraweeView) view.findViewById(R.id.image_product);
            viewProductModel = (TextView) view.findViewById(R.id.text_product_model);
            viewManufacturer = (TextView) view.findViewById(R.id.text_product_manufacturer);
            viewDescription = (TextView) view.findViewById(R.id.text_product_description);
            viewStatus = (TextView) view.findViewById(R.id.text_product_status);
        }
    }

    /**
     * Fresco loads the string path directly; if that fails, the failure image set after it is
     * shown instead.
     */
    private void loadImageFresco(String uri, SimpleDraweeView imageProduct) {
        imageProduct.setImageURI(uri);

        //set image failure
        imageProduct.getHierarchy().setFailureImage(R.drawable.image_not_found);
    }

    @Override
    public int getItemCount() {
        return mSearchListViewModels.size();
    }

    /**
     * True once any ad row has been bound by this adapter.
     */
    public boolean hasShownAdvertisement() {
        return mHasShownAdvertisement;
    }

    /**
     * Swaps only the list reference; the caller must notify the adapter for the list to redraw.
     */
    public void setSearchListViewModels(List<SearchListViewModel> searchListViewModels) {
        this.mSearchListViewModels = searchListViewModels;
    }

    /**
     * Its listener records the placement's impression only when the final image is set; a failed
     * load records nothing and shows the failure image.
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

    public interface OnItemClickListener{
        void onClick(View view);
    }
}
