package com.beldavio.sound.data.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A kind of issue a user can report: the key is sent, the label shown.
 */
public class ReportType {
    private String key = "";
    private String label = "";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // Locale.US keeps the output the same whatever the device locale is.
        return String.format(Locale.US, "ReportType[key:%s][label:%s]", key, label);
    }

    /**
     * The labels in list order, so a position in the result is a position in the list.
     */
    public static List<String> toStringList(List<ReportType> reportTypes) {
        List<String> result = new ArrayList<>();

        for (ReportType reportType : reportTypes) {
            // Reads the field directly, so the result has exactly one entry per report type,
            // duplicates included, in the same order.
            result.add(reportType.label);
        }

        return result;
    }
}
