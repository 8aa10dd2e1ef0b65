/*
 * Binds a RecyclerView of organization search results to a list of SearchListViewModel entries
 * whose ViewType picks the row layout and the content type: a CharSequence header, an
 * Organization, or an ad Placement. getItemViewType passes the model's type to onCreateViewHolder,
 * which inflates the matching layout, and onBindViewHolder fetches the same model by position and
 * casts the holder to suit it. Organization rows show a name, an optional address, an image loaded
 * through Fresco with a placeholder fallback, and an optional distance cut to at most two
 * decimals. Clicks on organization and ad rows go to one shared OnItemClickListener, and binding
 * an ad sets the flag read by hasShownAdvertisement.
 */
package com.beldavio.sound.adapter;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Address;
import com.beldavio.sound.data.model.Organization;
import com.beldavio.sound.data.viewmodel.AdvertisementViewHolder;
import com.beldavio.sound.data.viewmodel.SearchListViewModel;
import com.beldavio.sound.data.viewmodel.SearchListViewModel.ViewType;
import com.beldavio.sound.manager.ServerRequest;
import com.beldavio.sound.util.SystemUiHelper;
import com.beldavio.sound.view.CustomFrescoController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sparklit.adbutler.Placement;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class OrganizationSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String LOG_TAG = OrganizationSearchAdapter.class.getSimpleName();

    /**
     * Used only to resolve the distance label string.
     */
    private Activity mActivity;
    private List<SearchListViewModel> mSearchListViewModels;
    /**
     * Turns true on the first ad bind and is never cleared in this class.
     */
    private boolean mHasShownAdvertisement;
    private OnItemClickListener mOnItemClickListener;

    public OrganizationSearchAdapter(Activity activity, List<SearchListViewModel> searchListViewModels,
                                     OnItemClickListener onItemClickListener){
        mActivity = activity;
        mSearchListViewModels = searchListViewModels;
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * An int that matches none of the three types gets a null holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == ViewType.CONTENT.getInt()) {
            final View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.layout_organization_listing, parent, false);

            // Forward clicks on the detail container to the item view
            view.findViewById(R.id.container_organization_list_detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail container takes its own clicks, so this forwards them to the row
                    // view, whose listener below then reports the row rather than the inner
                    // container.
                    view.callOnClick();
                }
            });

            // Receives the row view, not a position; with a null listener clicks are dropped.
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

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SearchListViewModel searchListViewModel = mSearchListViewModels.get(position);
        ViewType viewType = searchListViewModel.getViewType();


        // Shared by both image branches below; it only ever holds the placeholder request.
        ImageRequest imageRequest = null;

        switch(viewType){
            case HEADER:  {
                // Cast to CharSequence rather than String, so styled header text is accepted as
                // well.
                CharSequence header = (CharSequence) searchListViewModel.getContent();
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
                headerViewHolder.viewTitle.setText(header);
                break;
            }
            case CONTENT: {
                Organization organization = (Organization) searchListViewModel.getContent();

                SearchViewHolder searchViewHolder = (SearchViewHolder) viewHolder;
                searchViewHolder.viewName.setText(organization.getName());

                // Address text comes from Address.toString; without an address the view is hidden
                // so a recycled row shows no stale address.
                Address address = organization.getAddress();
                if(address != null){
                    searchViewHolder.viewAddress.setText(address.toString());
                    searchViewHolder.viewAddress.setVisibility(View.VISIBLE);
                }
                else
                    searchViewHolder.viewAddress.setVisibility(View.GONE);



                String image = organization.getImage();

                //fallback image when there is none
                imageRequest = ImageRequestBuilder.
                        newBuilderWithResourceId(R.drawable.image_not_found).build();


                // The placeholder request is built on every bind; a null or blank image path such
                // as "  " shows it, any other path goes through ServerRequest.addServerHostInPath
                // and is loaded by Fresco.
                if (image != null) {
                    if (!image.trim().isEmpty()) {
                        String imagePath = ServerRequest.addServerHostInPath(image);
                        loadImageFresco(imagePath, searchViewHolder.viewImage);
                    } else
                        searchViewHolder.viewImage.setImageURI(imageRequest.getSourceUri());

                } else
                    searchViewHolder.viewImage.setImageURI(imageRequest.getSourceUri());

                // Distance arrives as a string; null hides the view, anything else is parsed as a
                // double.
                String distance = organization.getDistance();
                if (distance != null) {
                    Double dist = Double.parseDouble(distance);
                    // "#.##" keeps at most two decimals and drops trailing zeros: "3.14159"
                    // becomes "3.14", "2.50" becomes "2.5" and "5" stays "5"; the decimal
                    // separator follows the device's default locale.
                    DecimalFormat format = new DecimalFormat("#.##");
                    String formattedDistance = format.format(dist);

                    // The number is inserted into the text_label_distance resource and the result
                    // rendered as HTML, so that resource may carry markup.
                    String distanceString = String.format(Locale.US, mActivity.getString(R.string.text_label_distance), formattedDistance);
                    searchViewHolder.viewDistance.setText(SystemUiHelper.fromHtml(distanceString));

                    searchViewHolder.viewDistance.setVisibility(View.VISIBLE);
                } else
                    searchViewHolder.viewDistance.setVisibility(View.GONE);

                break;
            }
            case ADS: {
                // Set on bind, before the ad image is known to load.
                mHasShownAdvertisement = true;
                AdvertisementViewHolder adsViewHolder = (AdvertisementViewHolder) viewHolder;
                SimpleDraweeView image = adsViewHolder.getViewImage();

                Placement placement = (Placement) searchListViewModel.getContent();
                // Trimmed only to test for blank; the untrimmed URL is what loadAdsImageFresco
                // parses.
                String imageUrl = placement.getImageUrl().trim();
                if (imageUrl.length() > 0) {
                    loadAdsImageFresco(placement, image);
                } else {
                    // A blank ad URL shows the placeholder and records no impression.
                    imageRequest = ImageRequestBuilder.
                            newBuilderWithResourceId(R.drawable.image_not_found).build();
                    image.setImageURI(imageRequest.getSourceUri());
                }
            }
        }

    }

    /**
     * Fresco loads the string path directly; the failure image set afterwards is what the view
     * shows if that load fails.
     */
    private void loadImageFresco(String uri, SimpleDraweeView imageOrganization) {
        imageOrganization.setImageURI(uri);

        //set image failure
        imageOrganization.getHierarchy().setFailureImage(R.drawable.image_not_found);
    }

    @Override
    public int getItemCount() {
        return mSearchListViewModels.size();
    }

    /**
     * Finds the image and three text views of an organization row once per holder.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder{
        protected TextView viewName;
        protected TextView viewAddress;
        protected TextView viewDistance;
        protected SimpleDraweeView viewImage;

        public SearchViewHolder(View view) {
            super(view);
            viewImage = (SimpleDraweeView) view.findViewById(R.id.image_organization);
            viewName = (TextView) view.findViewById(R.id.text_organization_name);
            viewAddress = (TextView) view.findViewById(R.id.text_organization_address);
            viewDistance = (TextView) view.findViewById(R.id.text_distance);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder{
        protected TextView viewTitle;

        public HeaderViewHolder(View view) {
            super(view);
            viewTitle = (TextView) view.findViewById(R.id.text_title);
            // Header titles in this list are centred, set once when the holder is made.
            viewTitle.setGravity(Gravity.CENTER);

        }
    }

    /**
     * True once any ad row has been bound by this adapter.
     */
    public boolean hasShownAdvertisement() {
        return mHasShownAdvertisement;
    }

    /**
     * Reads the type from the model so it matches the switch in onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        SearchListViewModel model = mSearchListViewModels.get(position);
        return model.getViewType().getInt();
    }

    /**
     * Swaps only the list reference; the caller must notify the adapter afterwards for the list to
     * redraw.
     */
    public void setSearchListViewModels(List<SearchListViewModel> searchListViewModels) {
        this.mSearchListViewModels = searchListViewModels;
    }

    /**
     * The controller's listener records the impression only once the final image is set; on
     * failure nothing is recorded and the failure image is shown.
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
