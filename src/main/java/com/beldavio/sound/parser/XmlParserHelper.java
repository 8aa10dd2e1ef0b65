package com.beldavio.sound.parser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Text and skip helpers shared by the XmlPullParser based parsers.
 */
public class XmlParserHelper {

    /**
     * Called on a start tag of a text-only element. Returns its text ("" when empty) and leaves
     * the parser on the element's end tag.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";

        // For an empty element next() lands directly on the end tag, so no nextTag call is needed.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Moves past the text to the end tag, so every caller continues from the same place.
            parser.nextTag();
        }

        return result;
    }

    /**
     * Called on a start tag. Skips the element with everything inside it and stops on its end tag.
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int depth = 1;

        // Depth counts the open elements, starting at 1 for the current tag. For <a><b/></a> it
        // goes 1, 2, 1, 0 and stops on </a>. Other events leave it unchanged.
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
