/*
 * Wraps ContextCompat lookups for colors, color state lists and drawables. It also converts HTML
 * into styled text with a list tag handler and trims trailing whitespace from the result.
 */
package com.beldavio.sound.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import com.beldavio.sound.view.ListTagHandler;

public class SystemUiHelper {
    public static int getColor(Context context, int color) {
        return ContextCompat.getColor(context, color);
    }

    public static ColorStateList getColorStateList(Context context, int id) {
        return ContextCompat.getColorStateList(context, id);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(String source) {
        // From API level N, fromHtml takes a mode flag. FROM_HTML_MODE_LEGACY keeps the older
        // overload's block spacing, so both branches give the same layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return trimTrailingWhitespace(Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, null, new ListTagHandler()));
        } else {
            return trimTrailingWhitespace(Html.fromHtml(source, null, new ListTagHandler()));
        }
    }

    /**
     * Walks back from the end while characters are whitespace and cuts the text there. For
     * example, "ab \n" stops at 'b' and returns "ab". An all-whitespace source returns an empty
     * sequence, and null returns "".
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        if (source == null) {
            return "";
        }
        int i = source.length();

        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        return source.subSequence(0, i + 1);
    }
}
