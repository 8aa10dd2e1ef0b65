/*
 * Parses the shared JSON envelope with "status", "message" and "data" keys from a UTF-8 stream
 * into a Response. parse opens a JsonReader and closes it when done. readResponse reads the two
 * string fields itself and hands the reader to an OnDataReadListener at the data value, so each
 * caller supplies the parser for its own payload. toString reads a stream into text line by line.
 */
package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResponseParser {
    public static final String ENCODING = "UTF-8";

    private static final String LOG_TAG = "ResponseParser";

    private static final String FIELD_STATUS = "status";
    private static final String FIELD_MESSAGE = "message";
    private static final String FIELD_DATA = "data";

    /**
     * Closing the JsonReader in finally also closes the wrapped stream, even when parsing throws.
     */
    public static Response parse(InputStream is, OnDataReadListener onDataReadListener) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(is, ENCODING));

        try {
            return readResponse(reader, onDataReadListener);
        } finally {
            reader.close();
        }
    }

    private static Response readResponse(JsonReader reader, OnDataReadListener onDataReadListener) throws IOException {
        Response response = new Response();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(FIELD_STATUS)) {
                response.setStatus(readString(reader));
            } else if (name.equals(FIELD_MESSAGE)) {
                response.setMessage(readString(reader));
            } else if (name.equals(FIELD_DATA)) {
                if (onDataReadListener != null) {
                    response.setData(onDataReadListener.onDataRead(reader));
                } else {
                    reader.skipValue();
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return response;
    }

    /**
     * Public so that listener implementations can apply the same rule, where a JSON null becomes
     * "".
     */
    public static String readString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        } else {
            return reader.nextString();
        }
    }

    /**
     * Uses the platform default charset rather than ENCODING. It appends '\n' after every line
     * including the last, so "a\nb" comes back as "a\nb\n", and an empty stream gives "". The
     * stream is not closed here.
     */
    public static String toString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * The returned object is stored as the Response data as it stands. onDataRead declares no
     * IOException, so implementations must handle checked read errors themselves.
     */
    public interface OnDataReadListener {
        Object onDataRead(JsonReader reader);
    }
}
