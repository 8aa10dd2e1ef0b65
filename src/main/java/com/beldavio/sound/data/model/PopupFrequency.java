/*
 * Serializable record of two maps keyed by string: a count for each key and, for each key, a map
 * from integer to boolean. Both fields start as empty HashMaps, and HashMap is serializable, so
 * the whole object can be written out.
 */
package com.beldavio.sound.data.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

public class PopupFrequency implements Serializable {
    private HashMap<String, Integer> popupCount = new HashMap<>();
    private HashMap<String, HashMap<Integer, Boolean>> hasShownRecord = new HashMap<>();

    public HashMap<String, Integer> getPopupCount() {
        return popupCount;
    }

    public void setPopupCount(HashMap<String, Integer> popupCount) {
        this.popupCount = popupCount;
    }

    public HashMap<String, HashMap<Integer, Boolean>> getHasShownRecord() {
        return hasShownRecord;
    }

    public void setHasShownRecord(HashMap<String, HashMap<Integer, Boolean>> hasShownRecord) {
        this.hasShownRecord = hasShownRecord;
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" if a setter stored null, instead of throwing.
        return String.format(Locale.US, "counter:[%s] record:[%s]",
                String.valueOf(popupCount), String.valueOf(hasShownRecord));
    }
}
