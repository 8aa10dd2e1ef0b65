/*
 * Builds a column of filter spinners in the container, one per filter with data plus a nested
 * spinner under each chosen value that has sub values, and records the chosen value ids per filter
 * key. Preset values from the given search data and filter defaults are replayed when each spinner
 * delivers its first selection, while mSelectedFilterCounter counts presets still pending and
 * blocks normal selection handling. Views and spinners are found again through string tags built
 * from filter keys and value ids. Choosing a value rebuilds every filter it affects, narrowed
 * against the current selection. Call populateFilterView after construction and read the result
 * with getSearchFilterDataList.
 */
package com.beldavio.sound.view;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.beldavio.sound.R;
import com.beldavio.sound.data.model.Filter;
import com.beldavio.sound.data.model.FilterDataFor;
import com.beldavio.sound.data.model.FilterValue;
import com.beldavio.sound.data.model.SearchFilterData;
import com.beldavio.sound.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FilterView {

    private Activity mActivity;
    private List<Filter> mFilterList;
    private LinearLayout mContainer;
    /**
     * Number of preset value ids not yet applied to a spinner; isSettingValue treats any positive
     * count as the preset replay still running.
     */
    private int mSelectedFilterCounter;
    /**
     * The "key:id" of each preset value already set on its spinner; a later replay skips it, so it
     * lowers the counter once.
     */
    private final Set<String> mAppliedPresets = new HashSet<>();
    /**
     * Selected value ids keyed by filter key; the linked map keeps insertion order, which
     * getSearchFilterDataList starts from.
     */
    private HashMap<String, SearchFilterData> mSelectedFilterData;

    /**
     * Incoming search data is stored as clones, so the caller's objects are not changed by later
     * selections.
     */
    public FilterView(Activity activity, List<Filter> filterList,
                      List<SearchFilterData> searchFilterDataList,
                      LinearLayout container) {

        mActivity = activity;
        mFilterList = filterList;
        mContainer = container;
        mSelectedFilterData = new LinkedHashMap<>();

        if (searchFilterDataList != null) {
            for (SearchFilterData sfd : searchFilterDataList) {
                mSelectedFilterData.put(sfd.getKey(), sfd.getClone());
            }
        }

        if (filterList != null) {

            for (Filter f : filterList) {
                String defaultValue = f.getDefaultValue();
                if (!StringUtil.isEmpty(defaultValue)) {
                    SearchFilterData selectedFilter =
                            getSelectedFilterDataByKey(f.getKey());

                    // A filter's non-empty default is added to whatever that key already holds,
                    // and the entry is put back because getSelectedFilterDataByKey may have made a
                    // fresh object.
                    selectedFilter.addValue(defaultValue);

                    // add
                    mSelectedFilterData.put(f.getKey(), selectedFilter);
                }
            }
        }

        prepareSelectedFilters();
    }

    /**
     * Sums the value counts of all entries; for example two keys holding two and one ids give a
     * counter of three.
     */
    private void prepareSelectedFilters() {

        int counter = 0;

        if (mSelectedFilterData.size() > 0) {
            for (Map.Entry<String, SearchFilterData> me : mSelectedFilterData
                    .entrySet()) {

                SearchFilterData selectedFilter = me.getValue();
                List<String> values = selectedFilter.getClone().getValueList();

                counter += values.size();
            }

        }

        mSelectedFilterCounter = counter;
    }

    /**
     * A value with a parent gets a nested tag; for example key "size", parent "Big" with id 4 and
     * value "XL" with id 9 give "size:Big[4][size:XL[9]]", while a root level gives
     * "size:null[-1]".
     */
    private String createViewTag(Filter filter, FilterValue currentFilterValue) {

        if (currentFilterValue != null) {

            FilterValue parent = currentFilterValue.getParent();
            if (parent != null) {
                return String.format(Locale.US, "%s[%s]",
                        createViewTagHelper(filter, parent),
                        createViewTagHelper(filter, currentFilterValue));
            }
        }

        return createViewTagHelper(filter, currentFilterValue);
    }

    /**
     * Identifies the spinner listing one level, for example "filter[size]:4" for children of value
     * 4 and "filter[size]:-1" for the root level.
     */
    private String createSpinnerTag(String key, FilterValue parent) {

        return String.format(Locale.US, "filter[%s]:%d",
                key, parent == null ? -1 : parent.getId());

    }

    /**
     * Same tag with an "inactive|" prefix, which marks a spinner that has not yet delivered its
     * first selection.
     */
    private String createInactiveSpinnerTag(String key, FilterValue parent) {

        return String.format(Locale.US, "inactive|filter[%s]:%d",
                key, parent == null ? -1 : parent.getId());
    }

    private String createViewTagHelper(Filter filter,
                                       FilterValue currentFilterValue) {
        if (currentFilterValue == null) {
            return String.format(Locale.US, "%s:%s[%d]", filter.getKey(),
                    "null", -1);
        }

        return String.format(Locale.US, "%s:%s[%d]", filter.getKey(),
                currentFilterValue.getName(), currentFilterValue.getId());
    }

    /**
     * Removes views depth first, the deepest sub levels before the view tagged for this value.
     */
    private void removeViewWithParent(Filter filter,
                                      FilterValue currentFilterValue) {

        if (currentFilterValue != null) {
            List<FilterValue> currentFilterValueMoreList = currentFilterValue.getMore();

            if (currentFilterValueMoreList != null) {
                for (FilterValue fv : currentFilterValueMoreList) {
                    removeViewWithParent(filter, fv);
                }
            }
        }

        View filterView = mContainer
                .findViewWithTag(createViewTag(filter, currentFilterValue));

        mContainer.removeView(filterView);
    }

    /**
     * Keeps the nested views below the chosen value and removes those under every other value on
     * the same level, taken from the filter root when parent is null.
     */
    private void removeSiblingViews(Filter filter, FilterValue parent, FilterValue currentFilterValue) {
        if (filter == null && parent == null) {
            return;
        }

        List<FilterValue> siblings;
        if (parent == null) {
            //get from root
            siblings = filter.getData();
        } else {
            siblings = parent.getMore();
        }

        for (FilterValue fv : siblings) {
            if (fv.equals(currentFilterValue)) {
                //skip
                continue;
            }

            //remove all filter values in this position
            removeSubViews(filter, fv);
        }
    }

    /**
     * Runs only while presets are pending; for each stored id it locates the value, computes its
     * spinner position and selects it in the spinner for that level.
     */
    private void setSelectedFilters() {

        if (isSettingValue()) {

            for (Map.Entry<String, SearchFilterData> me : mSelectedFilterData
                    .entrySet()) {

                SearchFilterData sfd = me.getValue();
                String key = sfd.getKey();
                List<String> selectedValues = sfd.getValueList();
                Filter filter = Filter.getFilterForKey(key, mFilterList);

                if (filter == null || selectedValues == null) {
                    continue;
                }

                // Each stored value must be a decimal id string, since Integer.parseInt throws
                // otherwise.
                for (Iterator<String> iter = selectedValues.iterator(); iter.hasNext(); ) {

                    String item = iter.next();

                    FilterValue selectedFilterValue =
                            Filter.getFilterValueForId(Integer.parseInt(item), filter);

                    if (selectedFilterValue != null) {

                        FilterValue parent = selectedFilterValue.getParent();

                        ArrayList<FilterValue> filterValueList;
                        if (parent == null) {
                            filterValueList = filter.getData();
                        } else {
                            filterValueList = parent.getMore();
                        }

                        if (filterValueList != null) {

                            // Positions are counted in the same narrowed list that
                            // createFilterView gives the adapter, so index and spinner entry line
                            // up.
                            filterValueList = removeValuesRuledByFilter(filter, filterValueList);

                            int index = FilterValue.getPosition(selectedFilterValue, filterValueList);

                            if (index > -1) {

                                // A display-all filter has one leading entry before its values, so
                                // value index 2 becomes spinner position 3.
                                if (Filter.getDisplayAllParameter(filter)) {
                                    index++;
                                }

                                Spinner spinner = (Spinner) mContainer.findViewWithTag(
                                        createSpinnerTag(key, parent));
                                // A spinner not yet created, such as a sub level whose parent was
                                // not chosen yet, is left for a later call; the set stops a preset
                                // from lowering the counter twice.
                                if (spinner != null && mAppliedPresets.add(key + ":" + item)) {
                                    spinner.setSelection(index);
                                    mSelectedFilterCounter--;
                                }

                            } else {
                                //the value is no longer offered, so drop it
                                mSelectedFilterCounter--;
                                iter.remove();
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one root spinner view per filter with non-null data, in list order, each tagged as the
     * root level of its filter.
     */
    public void populateFilterView() {

        if (mFilterList == null) {
            return;
        }

        for (Filter f : mFilterList) {

            ArrayList<FilterValue> filterData = null;

            filterData = f.getData();

            if (filterData != null) {

                View filterView = createFilterView(f, null, filterData,
                        new FilterViewListener() {

                            @Override
                            public void onItemSelected(Filter filter, FilterValue parent,
                                                       FilterValue filterValue) {

                                String key = filter.getKey();

                                // Selections triggered while presets are replayed are not recorded
                                // and do not rebuild affected filters.
                                if (!isSettingValue()) {

                                    // Clears ids of other values on this level and all levels
                                    // below it before the new id is added.
                                    removeSiblingValues(filter, parent, filterValue);

                                    if (filterValue != null) {
                                        SearchFilterData selectedFilter =
                                                getSelectedFilterDataByKey(key);

                                        selectedFilter.addValue(
                                                String.valueOf(filterValue.getId()));

                                        mSelectedFilterData.put(key, selectedFilter);
                                    }

                                    // getAffects must return a list, since its size is read
                                    // without a null check.
                                    List<Filter> affectedList = filter.getAffects();

                                    if (affectedList.size() > 0) {

                                        for (Filter affected : affectedList) {

                                            // removeAffectedFilter returns -1 when the filter had
                                            // no root view, and addView with index -1 appends to
                                            // the end.
                                            int position = removeAffectedFilter(affected);

                                            ArrayList<FilterValue> affectedData = affected.getData();

                                            if (affectedData != null) {

                                                FilterValue currentFilterValue
                                                        = null;

                                                String viewTag
                                                        = createViewTag(affected, currentFilterValue);

                                                // Passing this listener on makes selections in the
                                                // rebuilt filter update the selection and its own
                                                // affected filters in the same way.
                                                View filterView = createFilterView(
                                                        affected, currentFilterValue,
                                                        affectedData, this);

                                                filterView.setTag(viewTag);

                                                mContainer.addView(filterView, position);
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(
                                    AdapterView<?> parentView) {
                            }
                        });

                FilterValue currentFilterValue = null;
                String viewTag = createViewTag(f, currentFilterValue);
                filterView.setTag(viewTag);

                mContainer.addView(filterView);
            }
        }
    }

    /**
     * Walks the level and every level below it, removing each value id other than filterValue from
     * the key's selection; with filterValue null it clears the whole subtree.
     */
    private void removeSiblingValues(Filter filter, FilterValue parent, FilterValue filterValue) {

        List<FilterValue> removeList;
        if (parent == null) {
            //get from root
            removeList = filter.getData();
        } else {
            removeList = parent.getMore();
        }

        if (removeList != null) {

            for (FilterValue fv : removeList) {

                SearchFilterData selectedFilter =
                        getSelectedFilterDataByKey(filter.getKey());

                if (!fv.equals(filterValue)) {
                    //it's not the same item, which needs to be kept

                    //remove from selectedFilters
                    selectedFilter.removeValue(String.valueOf(fv.getId()));
                }

                //and remove any sub items
                removeSiblingValues(filter, fv, filterValue);
            }
        }
    }

    /**
     * A missing key yields a new object that is not stored, so callers that add to it must put it
     * into mSelectedFilterData themselves.
     */
    private SearchFilterData getSelectedFilterDataByKey(String key) {

        SearchFilterData selectedFilter = mSelectedFilterData.get(key);
        if (selectedFilter == null) {
            selectedFilter = new SearchFilterData(key);
        }

        return selectedFilter;
    }

    /**
     * Inflates one spinner level listing filterValueList after removing values ruled out by other
     * filters; choosing a value with sub values inserts a child level right below this view.
     */
    private View createFilterView(final Filter filter,
                                  final FilterValue parent, ArrayList<FilterValue> filterValueList,
                                  final FilterViewListener filterViewListener) {

        final View filterView = mActivity.getLayoutInflater().inflate(
                R.layout.layout_filter, mContainer, false);

        final Spinner selection = (Spinner) filterView
                .findViewById(R.id.selection);

        //remove any values ruled out by the current selection of other filters
        final ArrayList<FilterValue> finalFilterValueList = removeValuesRuledByFilter(filter, filterValueList);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                mActivity,
                R.layout.spinner_spacer,
                FilterValue.toStringList(
                        mActivity,
                        filter.getName(),
                        filter.isDisplayAll(),
                        finalFilterValueList));

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selection.setAdapter(adapter);

        selection.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View view,
                                       int position, long id) {

                // The first selection a spinner reports switches it to its active tag, so
                // setSelectedFilters can find it, and starts the preset replay instead of handling
                // a choice.
                if (selection.getTag().equals(createInactiveSpinnerTag(filter.getKey(), parent))) {

                    selection.setTag(createSpinnerTag(filter.getKey(), parent));

                    //set selected
                    setSelectedFilters();

                } else {

                    FilterValue currentFilterValue = null;
                    boolean isDisplayAll = false;

                    // For a display-all filter position 0 is the all entry and leaves
                    // currentFilterValue null; position 3 maps to value 2, and without display-all
                    // position 3 is value 3.
                    if (position >= 0) {

                        if (filter.isDisplayAll() && position > 0) {
                            isDisplayAll = true;
                            position--;
                        }

                        if (!filter.isDisplayAll() || isDisplayAll) {

                            currentFilterValue = finalFilterValueList.get(position);

                            //continue adding more

                            ArrayList<FilterValue> nextLevel = currentFilterValue.getMore();

                            if (nextLevel != null) {

                                // Inserted directly after this view, so a level's nested spinner
                                // sits under it in the column.
                                int index = mContainer.indexOfChild(filterView);
                                View childFilterView = createFilterView(filter, currentFilterValue, nextLevel, filterViewListener);
                                childFilterView.setTag(createViewTag(filter, currentFilterValue));
                                mContainer.addView(childFilterView, index + 1);
                            }
                        }
                    }

                    // Runs after the child is added, removing views under the other values of this
                    // level.
                    removeSiblingViews(filter, parent, currentFilterValue);

                    filterViewListener.onItemSelected(filter, parent, currentFilterValue);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                filterViewListener.onNothingSelected(parentView);
            }
        });

        // Every new spinner starts inactive until its first selection arrives.
        selection.setTag(createInactiveSpinnerTag(filter.getKey(), parent));

        // drop the values of this level from the selection once the spinner is detached
        selection.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

                // Drops all ids of this level and below, so a removed spinner leaves no stale
                // selection.
                removeSiblingValues(filter, parent, null);
            }
        });

        return filterView;
    }

    /**
     * True while at least one preset is still to be applied.
     */
    private boolean isSettingValue() {
        return mSelectedFilterCounter > 0;
    }

    /**
     * Drops each value that has a dataFor entry for one of this filter's ruling filters when none
     * of its listed ids is selected there; for example ids [3,4] against selected [5] remove it,
     * against [4] keep it. The given list itself is changed and returned.
     */
    private ArrayList<FilterValue> removeValuesRuledByFilter(Filter filter, ArrayList<FilterValue> filterValues) {

        List<String> parentFilterKeys = filter.getFilters();
        ArrayList<FilterValue> removeList = new ArrayList<>();

        if (parentFilterKeys != null) {
            for (String parentFilterKey : parentFilterKeys) {

                Filter parentFilter = Filter.getFilterForKey(parentFilterKey, mFilterList);
                if (parentFilter != null) {
                    for (FilterValue filterValue : filterValues) {

                        List<FilterDataFor> dataFors = filterValue.getDataFor();
                        if (dataFors == null) {
                            continue;
                        }

                        for (FilterDataFor dataFor : dataFors) {

                            if (dataFor.getKey().equals(parentFilter.getKey())) {

                                List<Integer> rulerValues = dataFor.getData();
                                List<Integer> selectedRulerValues = getSelectedRulerValues(parentFilter.getKey());

                                if (rulerValues != null && selectedRulerValues != null) {

                                    // An empty id list on either side places no restriction on the
                                    // value.
                                    if (rulerValues.isEmpty() || selectedRulerValues.isEmpty()) {
                                        continue;
                                    }

                                    //remove
                                    if (!isRulerInSelectedRuler(rulerValues, selectedRulerValues)) {
                                        removeList.add(filterValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        filterValues.removeAll(removeList);

        return filterValues;
    }

    /**
     * True when any ruler id is among the selected ids; an empty rulerValues gives false.
     */
    private static boolean isRulerInSelectedRuler(List<Integer> rulerValues, List<Integer> selectedRulerValues) {

        for (Integer rulerValue : rulerValues) {
            if (selectedRulerValues.contains(rulerValue)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when the key has no entry or no value list, which removeValuesRuledByFilter
     * treats as no restriction.
     */
    private List<Integer> getSelectedRulerValues(String parentFilterKey) {

        if (mSelectedFilterData == null) {
            return null;
        }

        SearchFilterData sfd = mSelectedFilterData.get(parentFilterKey);
        if (sfd == null) {
            return null;
        }

        List<String> svl = sfd.getValueList();
        if (svl == null) {
            return null;
        }

        List<Integer> values = new ArrayList<>();

        for (String id : svl) {
            values.add(Integer.parseInt(id));
        }

        return values;
    }

    /**
     * Removes all nested views of the filter and then its root view, returning the root view's
     * former index or -1 if it was not found.
     */
    private int removeAffectedFilter(Filter filter) {

        List<FilterValue> list = filter.getData();

        if (list != null) {

            for (FilterValue f : list) {

                removeSubViews(filter, f);
            }
        }

        FilterValue currentFilterValue = null;
        View filterView = mContainer.findViewWithTag(createViewTag(filter, currentFilterValue));

        if (filterView != null) {
            int position = mContainer.indexOfChild(filterView);
            mContainer.removeView(filterView);

            return position;
        }

        return -1;
    }

    /**
     * currentFilterValue must be non-null, since its sub values are read unconditionally.
     */
    private void removeSubViews(Filter filter, FilterValue currentFilterValue) {

        View filterView = mContainer.findViewWithTag(createViewTag(filter, currentFilterValue));

        if (filterView != null) {
            mContainer.removeView(filterView);
        }

        List<FilterValue> list = currentFilterValue.getMore();

        if (list != null) {
            for (FilterValue fv : list) {

                removeSubViews(filter, fv);
            }
        }
    }

    /**
     * Returns null when nothing is selected. Each entry is inserted at its filter's index into a
     * list padded with one null per entry, and the padding is removed; for example entries at
     * filter indexes 1 then 0 give [null,A,null], then [B,null,A,null], then [B,A].
     */
    public ArrayList<SearchFilterData> getSearchFilterDataList() {
        if (mSelectedFilterData.isEmpty()) {
            return null;
        }

        //order the entries by the index of their filter

        ArrayList<SearchFilterData> list = new ArrayList<>();
        for (int i = 0; i < mSelectedFilterData.size(); i++) {
            list.add(null);
        }

        for (Map.Entry<String, SearchFilterData> me : mSelectedFilterData
                .entrySet()) {

            SearchFilterData sfd = me.getValue();

            int index = Filter.getFilterIndexForKey(sfd.getKey(), mFilterList);

            if (index < list.size()) {
                list.add(index, sfd);
            } else {
                list.add(sfd);
            }
        }

        //clean up
        list.removeAll(Collections.singleton(null));

        return list;
    }

    public interface LoadingListener {
        void onLoading(boolean isLoading);
    }

    /**
     * Lets every spinner level of a filter report to the one handler created in
     * populateFilterView.
     */
    private interface FilterViewListener {
        void onItemSelected(Filter filter, FilterValue parent, FilterValue filterValue);

        void onNothingSelected(AdapterView<?> parentView);
    }
}
