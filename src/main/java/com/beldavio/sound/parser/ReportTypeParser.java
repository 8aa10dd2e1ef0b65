/*
 * Reads a JSON array of objects with "key" and "label" strings into ReportType models.
 * readReportTypeList walks the array and readReportType fills one model per object, skipping
 * unknown keys and reading JSON nulls as empty strings.
 */
package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.ReportType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReportTypeParser {
    private static final String FIELD_KEY = "key";
    private static final String FIELD_LABEL = "label";

    /**
     * The reader must be on an array start. An empty array [] gives an empty list, and the reader
     * is left after the closing bracket.
     */
    public static List<ReportType> readReportTypeList(JsonReader reader) throws IOException {
        List<ReportType> reportTypeList = new ArrayList<>();
        reader.beginArray();

        while (reader.hasNext()) {
            reportTypeList.add(readReportType(reader));
        }
        reader.endArray();

        return reportTypeList;
    }

    private static ReportType readReportType(JsonReader reader) throws IOException {
        ReportType reportType = new ReportType();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals(FIELD_KEY)) {
                reportType.setKey(readString(reader));
            } else if (name.equals(FIELD_LABEL)) {
                reportType.setLabel(readString(reader));
            } else {
                // Skipping the whole value keeps the reader on the next key, even when the value
                // is an object or array.
                reader.skipValue();
            }
        }
        reader.endObject();

        return reportType;
    }

    private static String readString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        } else {
            return reader.nextString();
        }
    }
}
