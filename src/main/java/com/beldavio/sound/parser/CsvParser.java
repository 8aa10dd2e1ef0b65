package com.beldavio.sound.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the one-line comma-separated replies of the account calls. Fields are split on every comma
 * (no quoting) and trimmed.
 */
public class CsvParser {

    private static final String ENCODING = "UTF-8";
    private static final String SEPARATOR = ",";

    /**
     * Reads the whole body as UTF-8 text, without the surrounding whitespace and line ends. The
     * caller closes the stream.
     *
     * @param inputStream - the response body
     * @return the reply line, "" for an empty body
     * @throws IOException
     */
    public static String readReturn(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, ENCODING));
        StringBuilder builder = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            // Each line gets its newline back so a multi-line body keeps its breaks; trim then
            // drops the last one and any surrounding spaces.
            builder.append(line).append('\n');
        }

        return builder.toString().trim();
    }

    /**
     * Splits the line into trimmed fields. Empty fields are kept, so "1,,a," has four fields.
     *
     * @param line - the reply line
     * @return the fields
     */
    public static String[] convertReturnToArray(String line) {
        // The limit -1 keeps trailing empty fields. With the default limit, "1,,a," would lose its
        // last field and give three.
        String[] fields = line.split(SEPARATOR, -1);

        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }

        return fields;
    }

    /**
     * Same as convertReturnToArray, as a list.
     */
    public static List<String> convertReturnToList(String line) {
        // Arrays.asList is fixed-size: set works on the result, but add and remove throw.
        return Arrays.asList(convertReturnToArray(line));
    }
}
