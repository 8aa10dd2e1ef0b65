/*
 * Holds shared string constants for intent data prefixes and line breaks, plus a blank-text check.
 */
package com.beldavio.sound.util;

public class StringUtil {
    public static final String EMPTY_STRING = "";
    public static final String NEXT_LINE = "\n";
    public static final String INTENT_DATA_MARKET = "market://details?id=";
    public static final String INTENT_DATA_MARKET_URL = "http://play.google.com/store/apps/details?id=";
    public static final String INTENT_DATA_EMAIL_PREFIX = "mailto:";
    public static final String INTENT_DATA_PHONE_PREFIX = "tel:";

    private StringUtil() {
    }

    /**
     * Treats null, "" and whitespace-only text such as "  \t" as empty. trim only removes
     * characters up to U+0020, so other kinds of Unicode space still count as content.
     */
    public static boolean isEmpty(String string) {
        if (string == null) {
            return true;
        }

        return string.trim().isEmpty();
    }
}
