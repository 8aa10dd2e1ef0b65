/*
 * Binds search result rows to a RecyclerView, where each row is either a PaginatedProduct or an
 * advertisement placement, with a simple mode chosen at construction. getItemViewType gives each
 * row's type as an int, onCreateViewHolder inflates the simple listing, the full product listing
 * or the ad layout, and onBindViewHolder casts the holder and fills it. In full mode a product row
 * also shows its manufacturer, a status label built by displayItemStatus and an image fetched from
 * the server, with a local placeholder when no image path is given. Ad images load through
 * CustomFrescoController so the placement records an impression when its image is set. Clicks on
 * any row go to one listener, which receives the clicked view.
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
import com.beldavio.sound.data.model.PaginatedProduct;
import com.beldavio.sound.data.viewmodel.AdvertisementViewHolder;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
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

public class GlobalSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String LOG_TAG = GlobalSearchAdapter.class.getSimpleName();
    private List<SearchListViewModel> mSearchListViewModels;
    /**
     * Optional; the click handlers check it for null.
     */
    private OnItemClickListener mOnItemClickListener;
    /**
     * Fixed for the adapter's lifetime; it picks the content layout in onCreateViewHolder and
     * decides how much onBindViewHolder fills, so both must agree.
     */
    private boolean mSimpleMode = false;
    /**
     * Used to resolve the status string resources.
     */
    private Activity mActivity;

    public interface OnItemClickListener {
        void onClick(View view);
    }

    public GlobalSearchAdapter(Activity activity, boolean simpleMode, List<SearchListViewModel> searchListViewModels, OnItemClickListener onItemClickListener) {
        mSimpleMode = simpleMode;
        mSearchListViewModels = searchListViewModels;
        mOnItemClickListener = onItemClickListener;
        mActivity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        // Matches the int from getItemViewType; CONTENT rows use one SearchViewHolder class in
        // both modes, whichever layout is inflated.
        if(viewType == SearchListViewModel.ViewType.CONTENT.getInt()) {
            if(mSimpleMode) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_global_search_listing, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_product_listing, parent, false);
            }

            // Attached once per created view, so recycled views keep it; the listener receives the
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
    public int getItemViewType(int position) {
        return mSearchListViewModels.get(position).getViewType().getInt();
    }


    /*
        Status label creation in product list view screen
     */
    private static final String[] IS_PRODUCT_TYPE_STATUS_UNKNOWN = { "bulbs" };

    /**
     * Flags are compared by string equality, so only exactly "1" and "0" count; values such as
     * "true" or " 1" match neither.
     */
    private static final String TAG_STATUS_ACTIVE = "1";
    private static final String TAG_STATUS_INACTIVE = "0";
    /**
     * Display the item status depending on its status code
     * and its product type
     *
     * @param dtvProductStatus
     * @param productType
     * @param isActive
     * @param isObsolete
     */
    public void displayItemStatus(TextView dtvProductStatus, String productType, String isActive, String isObsolete) {
        // a recycled view may still show the status of a previous item
        dtvProductStatus.setVisibility(View.GONE);
        // Worked cases: type "Bulbs" lowercases to "bulbs" and matches the list, so flags "0"/"0"
        // show unknown, "1"/anything show current and "0"/"1" show discontinued; type "speaker"
        // with "0"/"0" shows nothing and the view stays GONE. A null type also leaves the view
        // hidden.
        if(productType != null) {
            if(Arrays.asList(IS_PRODUCT_TYPE_STATUS_UNKNOWN).contains(productType.toLowerCase())) {
                // Only these types can show "unknown", when both flags are "0"; a null flag throws
                // here. For any other combination no status is shown.
                if(isActive.equals(TAG_STATUS_INACTIVE) && isObsolete.equals(TAG_STATUS_INACTIVE)) {
                    //product_status_unknown
                    displayItemStatusContainer(dtvProductStatus, mActivity.getString(R.string.text_label_status_unknown));
                } else if(isActive.equals(TAG_STATUS_ACTIVE)) {
                    //product_status_current
                    displayItemStatusContainer(dtvProductStatus, mActivity.getString(R.string.text_label_status_current));
                } else if(isObsolete.equals(TAG_STATUS_ACTIVE)) {
                    //product_status_discontinued
                    displayItemStatusContainer(dtvProductStatus, mActivity.getString(R.string.text_label_status_discontinued));
                }
            } else {
                // Outside the listed types a null isActive throws, and a null isObsolete throws
                // when isActive is not "1".
                if(isActive.equals(TAG_STATUS_ACTIVE)) {
                    //product_status_current
                    displayItemStatusContainer(dtvProductStatus, mActivity.getString(R.string.text_label_status_current));
                } else if(isObsolete.equals(TAG_STATUS_ACTIVE)) {
                    //product_status_discontinued
                    displayItemStatusContainer(dtvProductStatus, mActivity.getString(R.string.text_label_status_discontinued));
                }

            }
        }
    }

    /**
     * Fills the status template with the chosen label and makes the view visible.
     */
    public void displayItemStatusContainer(TextView dtvProductStatus, String productStatus) {
        // The label is substituted into the text_label_status template, so it only appears if that
        // template has a placeholder for it.
        dtvProductStatus.setText(String.format(Locale.US, mActivity.getString(R.string.text_label_status), productStatus));
        dtvProductStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SearchViewHolder searchViewHolder;
        final PaginatedProduct paginatedProduct;
        final Placement placement;
        AdvertisementViewHolder advertisementViewHolder;
        // The holder cast below depends on this row's type matching the type the holder was
        // created for.
        SearchListViewModel searchListViewModel = mSearchListViewModels.get(position);

        switch(searchListViewModel.getViewType()) {
            case CONTENT:
                // Simple mode binds only model and description; manufacturer, status and image are
                // left as inflated.
                if(mSimpleMode) {
                    searchViewHolder = (SearchViewHolder) viewHolder;
                    paginatedProduct = (PaginatedProduct) searchListViewModel.getContent();
                    searchViewHolder.viewProductModel.setText(paginatedProduct.getModel());
                    searchViewHolder.viewDescription.setText(paginatedProduct.getDescription());
                } else {
                    searchViewHolder = (SearchViewHolder) viewHolder;
                    paginatedProduct = (PaginatedProduct) searchListViewModel.getContent();
                    // Falls back to an empty string when there is no manufacturer; a manufacturer
                    // with a null name still yields null here, which TextView.setText shows as
                    // empty.
                    String manufacturerName = "";
                    Organization manufacturer = paginatedProduct.getManufacturer();
                    if (manufacturer != null) {
                        manufacturerName = manufacturer.getName();
                        if (manufacturerName != null)
                            manufacturerName = manufacturerName.trim();
                    }
                    searchViewHolder.viewProductModel.setText(paginatedProduct.getModel());
                    searchViewHolder.viewManufacturer.setText(manufacturerName);
                    searchViewHolder.viewDescription.setText(paginatedProduct.getDescription());

                    String productType = paginatedProduct.getProduct_type();
                    String isActiveStatus = paginatedProduct.getIs_active();
                    String isDiscontinuedStatus = paginatedProduct.getIs_obsolete();
                    // Called on every full-mode bind because it first hides the status view, which
                    // clears whatever a recycled holder showed.
                    displayItemStatus(searchViewHolder.viewStatus, productType, isActiveStatus, isDiscontinuedStatus);

                    String imageUrl = paginatedProduct.getImage();
                    // Built up front only to supply the local placeholder drawable's Uri for rows
                    // without an image.
                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithResourceId(R.drawable.image_not_found)
                            .build();

                    // Null, empty or whitespace-only paths use the placeholder; any other path
                    // gets the server host added and loads directly, with no impression listener.
                    if (imageUrl != null && !imageUrl.trim().isEmpty()) {
                        imageUrl = ServerRequest.addServerHostInPath(imageUrl);
                        loadImageFresco(imageUrl, searchViewHolder.viewImage);
                    } else {
                        searchViewHolder.viewImage.setImageURI(request.getSourceUri());
                    }
                }
                break;
            case ADS:
                // No flag is kept here for bound ad rows, so this adapter offers no way to ask
                // whether an ad was shown.
                advertisementViewHolder = (AdvertisementViewHolder) viewHolder;
                SimpleDraweeView viewAdImage = advertisementViewHolder.getViewImage();
                placement = (Placement) searchListViewModel.getContent();

                String placementImageUrl = placement.getImageUrl();
                // A blank URL shows the placeholder and records no impression; a null URL would
                // throw here.
                if (placementImageUrl.trim().length() > 0) {
                    loadAdsImageFresco(placement, viewAdImage);
                } else {
                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithResourceId(R.drawable.image_not_found)
                            .build();
                    viewAdImage.setImageURI(request.getSourceUri());
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mSearchListViewModels.size();
    }

    /**
     * Only the reference is replaced; the caller must notify the adapter so the RecyclerView
     * re-reads counts and types.
     */
    public void setSearchListViewModels(List<SearchListViewModel> searchListViewModels) {
        this.mSearchListViewModels = searchListViewModels;
    }

    /**
     * Product images go straight to the view's own setImageURI, and the failure image is set so
     * that a URL that cannot load shows image_not_found.
     */
    private void loadImageFresco(String sUri, SimpleDraweeView draweeView) {
        draweeView.setImageURI(sUri);
        draweeView.getHierarchy().setFailureImage(R.drawable.image_not_found);
    }

    /**
     * Ad images need a custom controller so its listener can call recordImpression once the final
     * image is set; onFailure does nothing, so failed loads record nothing, and the view is forced
     * visible.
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

    /**
     * One holder serves both content layouts; each view is looked up once when the row is
     * inflated.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        protected SimpleDraweeView viewImage;
        protected TextView viewProductModel;
        protected TextView viewManufacturer;
        protected TextView viewDescription;
        protected TextView viewStatus;

        public SearchViewHolder(View itemView) {
            super(itemView);
            viewImage = (SimpleDraweeView) itemView.findViewById(R.id.image_product);
            viewProductModel = (TextView) itemView.findViewById(R.id.text_product_model);
            viewManufacturer = (TextView) itemView.findViewById(R.id.text_product_manufacturer);
            viewDescription = (TextView) itemView.findViewById(R.id.text_product_description);
            viewStatus = (TextView) itemView.findViewById(R.id.text_product_status);
        }
    }
}
