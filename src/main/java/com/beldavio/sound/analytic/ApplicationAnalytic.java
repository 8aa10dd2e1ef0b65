/*
 * Sends analytics events to Firebase Analytics for the activity it was built with. Generic events
 * and screen views copy a string map into a Bundle; screen views also add the view name and are
 * always sent as display_presented. Search events turn each filter of a SearchFilter into a
 * parameter, replacing numeric value ids with the filter value names the application holds for the
 * given gear. The nested classes hold the event names, parameter keys, link types and view names
 * that callers pass in.
 */
package com.beldavio.sound.analytic;

import android.app.Activity;
import android.os.Bundle;

import com.beldavio.sound.TurnItUpApplication;
import com.beldavio.sound.data.model.Filter;
import com.beldavio.sound.data.model.FilterValue;
import com.beldavio.sound.data.model.Gear;
import com.beldavio.sound.data.model.Parameter;
import com.beldavio.sound.data.model.SearchFilter;
import com.beldavio.sound.data.model.SearchFilterData;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApplicationAnalytic {

	private FirebaseAnalytics mFirebaseAnalytics;
	private Activity          mActivity;

	public ApplicationAnalytic(Activity activity) {
		mActivity = activity;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
	}

	public void logEvent(String eventName) {
		logEvent(eventName, null);
	}

	/**
	 * Each entry is removed from the map as it is copied, so the caller's map is empty after the
	 * call; a null map sends the event with no parameters.
	 */
	public void logEvent(String eventName, HashMap<String, String> parameters) {
		Bundle bundle = new Bundle();
		if (parameters != null) {
			Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pair = it.next();
				bundle.putString(pair.getKey(), pair.getValue());
				it.remove(); // avoids a ConcurrentModificationException
			}
		}
		mFirebaseAnalytics.logEvent(eventName, bundle);
	}

	public void logPresentedDisplay(String presentedDisplay) {
		logPresentedDisplay(presentedDisplay, null);
	}
	/**
	 * Copies the map the same way as logEvent, so the passed map is emptied too; a parameter keyed
	 * view_name overwrites the display name set first.
	 */
	public void logPresentedDisplay(String presentedDisplay, HashMap<String, String> parameters) {
		Bundle bundle = new Bundle();
		bundle.putString(Param.VIEW_NAME, presentedDisplay);
		if (parameters != null) {
			Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pair = it.next();
				bundle.putString(pair.getKey(), pair.getValue());
				it.remove(); // avoids a ConcurrentModificationException
			}
		}
		mFirebaseAnalytics.logEvent(Event.DISPLAY_PRESENTED, bundle);
	}

	public static class Event {
		public static final String DISPLAY_PRESENTED = "display_presented"; // Event Key
		public static final String SEARCH = "search"; // Event Key
		public static final String VIEW_MANUAL = "view_manual"; // Event Key
		public static final String VIEW_WEBSITE = "view_website"; // Event Key
		public static final String VIEW_LINK = "view_link"; // Event Key
	}

	public static class Param {
		/**
		 * Private, so only this class's own methods set the view name.
		 */
		private static final String VIEW_NAME = "view_name";
		public static final String LINK_TYPE = "link_type";
		public static final String URL = "url";
		public static final String AD_PAGE_KEY = "ad_page_key";
		public static final String AD_RESOLUTION = "ad_resolution";
		public static final String AD_KEYWORDS = "ad_keywords";
		public static final String AD_DEVICE_ACCESS = "ad_device_access";
		public static final String DATA_TYPE = "data_type";
	}

	public static class LinkType {
		// ---- Define link type
		public static final String MARKET_LINK = "market_link";
		public static final String REVIEW_LINK = "review_link";
		public static final String MEDIA_LINK = "media_link";
		public static final String ADS_LINK = "ads_link";
		public static final String NEWS_LINK = "news_link";
		public static final String CONTACT_LINK = "contact_link";
		public static final String OTHER_LINK = "other_link";
	}

	public static class CustomViewName {
		public static final String WHERE_TO_BUY_LIST = "Where To Buy Listing";
		public static final String WHERE_TO_RENT_LIST = "Where To Rent Listing";
	}

	public void logSearch(String eventName, SearchFilter searchFilter) {
		logSearch(eventName, null, searchFilter);
	}

	/**
	 * With a null gear no lookup table is loaded, so every filter is sent with its raw value from
	 * toParameter.
	 */
	public void logSearch(String eventName, Gear gear, SearchFilter searchFilter) {
		Bundle params = new Bundle();
		params.putString(Param.VIEW_NAME, eventName);
		List<Filter> filterList = null;
		if (gear != null) {
			// The filter definitions for this gear come from the application-wide map keyed by
			// gear key; a missing entry leaves filterList null, and then the raw values are used.
			filterList = ((TurnItUpApplication)mActivity.getApplication()).getSearchFilters().get(gear.getKey());
			params.putString(Param.DATA_TYPE, gear.toString());
		}
		List<SearchFilterData> searchFilterDataList = searchFilter.getSearchFilterDataList();
		for (SearchFilterData searchFilterData : searchFilterDataList) {
			Parameter parameter = searchFilterData.toParameter();
			String key = parameter.getKey();
			String value = parameter.getValue();
			// replace the original key array (e.g.1,2,3) by the proper value string (e.g.QC, MTL, and TR).
			StringBuilder valueBuilder = new StringBuilder();
			if (filterList != null) {
				Filter filter = Filter.getFilterForKey(key, filterList);
				if (filter != null) {
					List<String> valueList = searchFilterData.getValueList();
					for (String valueKey : valueList) {
						// Each value key must be a decimal number, or parseInt throws
						// NumberFormatException; ids with no matching FilterValue are skipped. For
						// keys "1" and "2" named "A" and "B", the builder ends up holding "A,B".
						FilterValue filterValue = Filter.getFilterValueForId(Integer.parseInt(valueKey), filter);
						if (filterValue != null) {
							String filterValueStr = filterValue.getName();
							if (valueBuilder.length() > 0) {
								valueBuilder.append(",");
							}
							valueBuilder.append(filterValueStr);
						}
					}
				}
			}
			// If no id matched a name, the raw value from toParameter is kept.
			if (valueBuilder.length() != 0) {
				value = valueBuilder.toString();
			}
			params.putString(key, value);
		}
		mFirebaseAnalytics.logEvent(Event.SEARCH, params);
	}

	public FirebaseAnalytics getFirebaseAnalytics() {
		return mFirebaseAnalytics;
	}
}
