package com.beldavio.sound.fragment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beldavio.sound.R;
import com.beldavio.sound.TurnItUpApplication;
import com.beldavio.sound.data.model.DataType;
import com.beldavio.sound.data.model.Filter;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.SearchFilterData;
import com.beldavio.sound.view.FilterView;
import com.beldavio.sound.worker.FilterListTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for selecting dynamic filters before conducting a search
 */
public class SearchFilterFragment extends DialogFragment {

    public SearchFilterFragment() {
        // Required empty public constructor
    }

    // A unique fragment tag for the dialog fragment
    public static final String DIALOG_TAG = "search-filter-fragment";

    // Argument keys
    private static final String SELECTED_GEAR = "selected-gear";
    private static final String DATA_TYPE = "data-type";
    private static final String SELECTED_FILTERS = "selected-filters";

    // Message logging
    private static final String LOG_TAG = SearchFilterFragment.class.getSimpleName();

    // The view objects
    private View mInflatedView;
    private ProgressBar mProgressBar;
    private LinearLayout mLayoutSelectionContainer;

    // View object related classes
    private FilterView mFilterView;

    // Internal reference for the gear
    private Gear mSelectedGear;

    // Internal reference for the data type
    private DataType mDataType;

    // Internal list of search filter data
    private ArrayList<SearchFilterData> mSelectedFilters;

    /**
     * Create a new instance of the fragment
     * @param gear Associated gear. Required
     * @return A new instance of the fragment
     */
    public static SearchFilterFragment newInstance(Gear gear) {
        return newInstance(gear, null);
    }

    /**
     * Create a new instance of the fragment
     * @param dataType Associated data type. Required
     * @return A new instance of the fragment
     */
    public static SearchFilterFragment newInstance(DataType dataType) {
        return newInstance(dataType, null);
    }

    /**
     * Create a new instance of the fragment
     * @param gear Associated gear. Required
     * @param filters List of filters to fill out
     * @return A new instance of the fragment
     */
    public static SearchFilterFragment newInstance(Gear gear, ArrayList<SearchFilterData> filters) {
        SearchFilterFragment fragment = new SearchFilterFragment();

        final Bundle args = new Bundle();
        args.putParcelable(SELECTED_GEAR, gear);
        args.putParcelableArrayList(SELECTED_FILTERS, filters);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Create a new instance of the fragment
     * @param dataType Associated data type. Required
     * @param filters List of filters to fill out
     * @return A new instance of the fragment
     */
    public static SearchFilterFragment newInstance(DataType dataType, ArrayList<SearchFilterData> filters) {
        SearchFilterFragment fragment = new SearchFilterFragment();

        final Bundle args = new Bundle();
        args.putSerializable(DATA_TYPE, dataType);
        args.putParcelableArrayList(SELECTED_FILTERS, filters);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if (arguments != null) {
            // Pull the gear from the fragment
            mSelectedGear = arguments.getParcelable(SELECTED_GEAR);
            // Pull the data type from the fragment
            mDataType = (DataType) arguments.getSerializable(DATA_TYPE);
            // Pull the list of filters from the fragment
            mSelectedFilters = arguments.getParcelableArrayList(SELECTED_FILTERS);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return initView(inflater, container);
    }

    /**
     * Inflate the view and set up all of the objects.
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @return The inflated view
     */
    private View initView(LayoutInflater inflater, ViewGroup container) {
        View returnView;

        // The inflated view is cached so that recreating the view (for example after the dialog is
        // detached and reattached) reuses the same layout and does not start a second filter load.
        if (mInflatedView == null) {
            returnView = inflater.inflate(R.layout.fragment_search_filter, container, false);

            mLayoutSelectionContainer = (LinearLayout) returnView.findViewById(R.id.selection_container);

            mProgressBar = (ProgressBar) returnView.findViewById(R.id.loader);

            // Cleared before loading so getSearchFilterDataList returns null until the new filters
            // are shown.
            mFilterView = null;

            loadSearchFilters();

            mInflatedView = returnView;
        } else {
            returnView = mInflatedView;
        }

        return returnView;
    }

    /**
     * Load the search filters for this fragment's associated gear or data type
     */
    public void loadSearchFilters() {
        List<Filter> filterList = getSearchFilters();

        // A null list and an empty list are both treated as "not cached", so an empty result from
        // the server is fetched again on every load.
        boolean gotFilters = filterList == null ? false : !filterList.isEmpty();

        if (!gotFilters) {

            FilterListTask filterTask;
            // Gear is only consulted when no data type was given; the two keys are exclusive, and
            // the same rule picks the cache key in getSearchFilters and setSearchFilters.
            if (mDataType == null) {
                filterTask = new FilterListTask(getActivity(), mSelectedGear, new FilterListTask.FilterListTaskListener() {

                    @Override
                    public void onStart() {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onDone(FilterListTask.Return ret) {

                        // A null result and any status other than 1 leave the progress bar
                        // visible; only the success branch hides it.
                        if (ret == null) {
                            // The task may finish after the fragment is detached, so the activity
                            // is checked before each toast.
                            if (null != getActivity()) {
                                Toast.makeText(getActivity(), R.string.message_product_filter_error, Toast.LENGTH_SHORT).show();
                            }
                        } else if (ret.getStatus() != 1) {

                            if (ret.getMessage() == null) {
                                if (null != getActivity()) {
                                    Toast.makeText(getActivity(), R.string.message_product_filter_error, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (null != getActivity()) {
                                    Toast.makeText(getActivity(), ret.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // Results are stored in the application cache before showing, because
                            // showFilters reads them back through getSearchFilters rather than
                            // using this list directly.
                            setSearchFilters(ret.getFilterList());
                            showFilters();

                            if (mProgressBar != null ) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        }
                    }

                });

            } else {
                filterTask = new FilterListTask(getActivity(), mDataType, new FilterListTask.FilterListTaskListener() {

                    @Override
                    public void onStart() {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onDone(FilterListTask.Return ret) {

                        if (ret == null) {
                            if (null != getActivity()) {
                                Toast.makeText(getActivity(), R.string.message_product_filter_error, Toast.LENGTH_SHORT).show();
                            }
                        } else if (ret.getStatus() != 1) {

                            if (ret.getMessage() == null) {
                                if (null != getActivity()) {
                                    Toast.makeText(getActivity(), R.string.message_product_filter_error, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (null != getActivity()) {
                                    Toast.makeText(getActivity(), ret.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            setSearchFilters(ret.getFilterList());
                            showFilters();

                            if (mProgressBar != null ) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        }
                    }

                });

            }

            // The task runs asynchronously; the listener callbacks touch views, so they rely on
            // initView having assigned mProgressBar and the container first.
            filterTask.execute();

        } else {
            showFilters();
            // The cached path hides the progress bar at once since no task is started.
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Get the filter data selected in the filter view
     * @return The selected filter data, or null if the filters are not shown yet
     */
    public ArrayList<SearchFilterData> getSearchFilterDataList() {
        // Null until showFilters has run, for example while filters are still loading or after a
        // failed load.
        return mFilterView != null ? mFilterView.getSearchFilterDataList() : null;
    }

    /**
     * Get the search filters saved in the shared application class, filtered for this gear
     * @return A List of Filters
     */
    public List<Filter> getSearchFilters() {
        // Returns null when detached, when the application is not TurnItUpApplication, or when
        // nothing is cached for the key.
        List<Filter> filters = null;

        Activity activity = getActivity();
        if (activity != null) {
            Application application = activity.getApplication();
            if (application instanceof TurnItUpApplication) {
                TurnItUpApplication turnItUpApplication = (TurnItUpApplication) application;

                if (mDataType == null) {
                    // With no data type this requires mSelectedGear to be non-null, otherwise
                    // getKey throws.
                    filters = turnItUpApplication.getSearchFilters().get(mSelectedGear.getKey());
                } else {
                    filters = turnItUpApplication.getSearchFilters().get(mDataType.toApiDataTypeString());
                }
            }
        }

        return filters;
    }

    /**
     * Save updated gear search filters for this gear to the shared application class
     * @param filters List of filters to save
     */
    public void setSearchFilters(List<Filter> filters) {
        // Does nothing when detached, so results arriving after detachment are not cached.
        Activity activity = getActivity();
        if (activity != null) {
            Application application = activity.getApplication();
            if (application instanceof TurnItUpApplication) {
                TurnItUpApplication turnItUpApplication = (TurnItUpApplication) application;

                if (mDataType == null) {
                    turnItUpApplication.getSearchFilters().put(mSelectedGear.getKey(), filters);
                } else {
                    turnItUpApplication.getSearchFilters().put(mDataType.toApiDataTypeString(), filters);
                }
            }
        }
    }

    /**
     * Display filters
     */
    private void showFilters() {
        // A new FilterView is built on each call, discarding any selections made in the previous
        // one; mSelectedFilters supplies the initial selections.
        mFilterView = new FilterView(getActivity(),
                getSearchFilters(),
                mSelectedFilters,
                mLayoutSelectionContainer);

        mFilterView.populateFilterView();
    }

}
