package com.beldavio.sound.data.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A key/value pair of a form-encoded POST body. Keys and values are URL-encoded (UTF-8, null as
 * ""). The first parameter of a body is "key=value"; every other one carries its own separator,
 * "&key=value".
 */
public class Parameter {
    /**
     * UTF-8 is always supported by Java, so the declared UnsupportedEncodingException does not
     * occur with this name.
     */
    private static final String ENCODING = "UTF-8";

    private String key;
    private String value;

    public Parameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Same as parameterBuilder(key, value, isFirst).
     */
    public String build(boolean isFirst) throws UnsupportedEncodingException {
        return parameterBuilder(key, value, isFirst);
    }

    /**
     * A parameter that is not the first: "&key=value".
     */
    public static String parameterBuilder(String key, String value) throws UnsupportedEncodingException {
        return parameterBuilder(key, value, false);
    }

    /**
     * "key=value" when isFirst is true, otherwise "&key=value".
     */
    public static String parameterBuilder(String key, String value, boolean isFirst) throws UnsupportedEncodingException {
        String pair = encode(key) + "=" + encode(value);
        // Build the first parameter with isFirst true and the rest with false. For example, "a=1"
        // followed by "&b=2" gives "a=1&b=2".
        return isFirst ? pair : "&" + pair;
    }

    private static String encode(String text) throws UnsupportedEncodingException {
        // Null becomes "", so a missing value still sends "key=". Form encoding turns a space into
        // "+", so "a b&c" becomes "a+b%26c".
        return URLEncoder.encode(text == null ? "" : text, ENCODING);
    }
}
