/*
 * Static helpers that inflate the contact screen's header, content and separator views, each
 * inflated against the container only for its layout params and not attached to it, so the caller
 * must add the returned view itself.
 */
package com.beldavio.sound.view;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldavio.sound.R;

public class ContactView {

    private ContactView() {
    }

    public enum Separator {

        Header, Content
    }

    /**
     * Inflates the header layout and writes headerTitle into its text view; the layout must
     * contain text_contact_header or the cast line throws.
     */
    public static View createHeader(LayoutInflater inflater,
                                    ViewGroup container, String headerTitle) {

        View headerView = inflater.inflate(R.layout.view_contact_header,
                container, false);

        TextView textHeader = (TextView) headerView
                .findViewById(R.id.text_contact_header);
        textHeader.setText(headerTitle);

        return headerView;
    }

    /**
     * The content layout's root is itself the TextView, so the inflated view is cast and filled
     * directly; activity is not read.
     */
    public static View createContent(FragmentActivity activity,
                                     LayoutInflater inflater, ViewGroup container, String content) {

        TextView contentView = (TextView) inflater.inflate(
                R.layout.view_contact_content, container, false);
        contentView.setText(content);

        return contentView;
    }

    /**
     * Picks the line layout for the header or content style; a null separator makes the switch
     * throw NullPointerException before anything is inflated.
     */
    public static View createSeparator(LayoutInflater inflater,
                                       ViewGroup container, Separator separator) {

        View separatorView = null;

        switch (separator) {

            case Header:

                separatorView = inflater.inflate(
                        R.layout.layout_contact_header_line_separator,
                        container, false);
                break;

            case Content:
                separatorView = inflater.inflate(
                        R.layout.layout_contact_content_line_seperator,
                        container, false);
                break;
        }

        return separatorView;
    }
}
