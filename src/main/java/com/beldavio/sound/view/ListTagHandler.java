package com.beldavio.sound.view;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders ul, ol and li, which the legacy Html.fromHtml leaves to a tag handler: each item starts
 * on its own line with a bullet, or with its number in an ordered list. From API 24 the framework
 * draws ul and li itself and only ol reaches this handler. Other tags are ignored.
 */
public class ListTagHandler implements Html.TagHandler {

    private static final String TAG_UL = "ul";
    private static final String TAG_OL = "ol";
    private static final String TAG_LI = "li";

    private static final String BULLET = "\u2022 ";
    private static final String INDENT = "    ";

    /**
     * One entry per open list: 0 for a bulleted list, otherwise the next number of an ordered list.
     */
    private final Deque<Integer> mLists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase(TAG_UL) || tag.equalsIgnoreCase(TAG_OL)) {
            if (opening) {
                // Ordered lists start their count at 1; 0 marks a bulleted list.
                mLists.push(tag.equalsIgnoreCase(TAG_OL) ? 1 : 0);
            } else {
                mLists.pop();
            }
            // Breaks both before and after a list, so a list never runs into the text around it.
            startNewLine(output);
        } else if (tag.equalsIgnoreCase(TAG_LI)) {
            startNewLine(output);
            if (opening) {
                // Starts at 1 so a top-level item has no indent; each deeper nesting level adds
                // one INDENT.
                for (int i = 1; i < mLists.size(); i++) {
                    output.append(INDENT);
                }
                // An li outside any list gets a bullet.
                int number = mLists.isEmpty() ? 0 : mLists.peek();
                if (number > 0) {
                    output.append(String.valueOf(number)).append(". ");
                    // The top entry is replaced by pop and push, so the next item of this list
                    // gets number + 1.
                    mLists.pop();
                    mLists.push(number + 1);
                } else {
                    output.append(BULLET);
                }
            }
        }
    }

    /**
     * Appends a line break unless the output is empty or already ends with one.
     */
    private static void startNewLine(Editable output) {
        // Avoids a leading blank line and double breaks when tags follow each other.
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
