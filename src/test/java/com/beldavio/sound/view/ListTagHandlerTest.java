/*
 * Checks how list HTML in product descriptions becomes text and spans, in two ways. The first goes
 * through SystemUiHelper.fromHtml. The second drives ListTagHandler directly with the open and
 * close calls that the older Html.fromHtml makes. In the second test, the numbers and indents come
 * from state the handler keeps between calls, so the order of those calls is what is under test.
 */
package com.beldavio.sound.view;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;

import com.beldavio.sound.util.SystemUiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Lists in product descriptions. On SDK 35 the framework draws ul and li (a BulletSpan per item)
 * and only ol reaches the handler; before API 24 every list tag reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class ListTagHandlerTest {

    /**
     * Counts every BulletSpan over the whole text. The cast requires fromHtml to return a Spanned.
     */
    private static int bullets(CharSequence text) {
        return ((Spanned) text).getSpans(0, text.length(), BulletSpan.class).length;
    }

    @Test
    public void listsThroughFromHtmlPutEachItemOnItsOwnBulletedLine() {
        // the description of product 502
        CharSequence description = SystemUiHelper.fromHtml("<p>Large-diaphragm cardioid condenser for the studio.</p>"
                + "<ul><li>1 inch gold-sputtered capsule</li><li>-10 dB pad</li><li>80 Hz high-pass filter</li></ul>");
        // Each list item is separated from its neighbours by a blank line, as is the paragraph
        // before the list.
        assertEquals("Large-diaphragm cardioid condenser for the studio.\n\n1 inch gold-sputtered capsule\n\n"
                + "-10 dB pad\n\n80 Hz high-pass filter", description.toString());
        assertEquals(3, bullets(description));

        CharSequence ordered = SystemUiHelper.fromHtml("Steps:<ol><li>one</li><li>two</li></ol>after");
        assertEquals("Steps:\n\none\n\ntwo\n\nafter", ordered.toString());
        // On this path ordered items also get a bullet each, one span per li, and no number is
        // written into the text.
        assertEquals(2, bullets(ordered));
    }

    @Test
    public void legacyTagsNumberOrderedItemsAndIndentNestedLists() {
        // the calls Html.fromHtml makes before API 24 for
        // "Steps:<ol><li>one</li><li>two<ul><li>pad</li></ul></li></ol>after"
        ListTagHandler handler = new ListTagHandler();
        Editable out = new SpannableStringBuilder("Steps:");
        handler.handleTag(true, "ol", out, null);
        handler.handleTag(true, "li", out, null);
        out.append("one");
        handler.handleTag(false, "li", out, null);
        handler.handleTag(true, "li", out, null);
        out.append("two");
        handler.handleTag(true, "ul", out, null);
        handler.handleTag(true, "li", out, null);
        out.append("pad");
        handler.handleTag(false, "li", out, null);
        handler.handleTag(false, "ul", out, null);
        handler.handleTag(false, "li", out, null);
        handler.handleTag(false, "ol", out, null);
        out.append("after");

        // Ordered items are numbered "1. " and "2. ", and the nested ul item is indented four
        // spaces with a bullet character. Each item and the text after the list starts on its own
        // line.
        assertEquals("Steps:\n1. one\n2. two\n    \u2022 pad\nafter", out.toString());
    }
}
