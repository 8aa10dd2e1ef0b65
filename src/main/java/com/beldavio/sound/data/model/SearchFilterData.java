/*
 * Holds one search filter key with an ordered list of distinct string values. The values can be
 * joined into one comma-separated Parameter, copied, or passed between Android components as a
 * Parcelable. The parcel holds the key and then the list, and the private constructor reads them
 * back in that same order.
 */
package com.beldavio.sound.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SearchFilterData implements Parcelable {
    private String key;
    private ArrayList<String> valueList;

    public SearchFilterData(String key) {
        this.key = key;
        valueList = new ArrayList<>();
    }

    private SearchFilterData(Parcel in) {
        key = in.readString();
        valueList = new ArrayList<>();
        in.readList(valueList, String.class.getClassLoader());
    }

    /**
     * Duplicates are ignored, so each value appears at most once.
     */
    public void addValue(String value) {
        if (!valueList.contains(value)) {
            valueList.add(value);
        }
    }

    public void removeValue(String value) {
        if (valueList.contains(value)) {
            valueList.remove(value);
        }
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getValueList() {
        return valueList;
    }

    public Parameter toParameter() {
        StringBuilder value = new StringBuilder();

        int i = 0;
        // Commas go only between values, so [A, B] gives "A,B" and an empty list gives an empty
        // string.
        for (String parameterValue : valueList) {
            if (i != 0) {
                value.append(',');
            }

            value.append(parameterValue);

            i++;
        }

        return new Parameter(key, value.toString());
    }

    public SearchFilterData getClone() {
        SearchFilterData result = new SearchFilterData(key);

        // The list copy is shallow, but strings are immutable, so the clone's values can change
        // without affecting this object.
        result.valueList = (ArrayList<String>) valueList.clone();

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: key first, then the list.
        dest.writeString(key);
        dest.writeList(valueList);
    }

    public static final Parcelable.Creator<SearchFilterData> CREATOR = new Parcelable.Creator<SearchFilterData>() {
        @Override
        public SearchFilterData createFromParcel(Parcel source) {
            return new SearchFilterData(source);
        }

        @Override
        public SearchFilterData[] newArray(int size) {
            return new SearchFilterData[size];
        }
    };
}
