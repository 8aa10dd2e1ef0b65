package com.beldavio.sound.data.model;

import com.beldavio.sound.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A news item. Title and content are HTML; pubDate is kept as the server's RFC-822 text, for
 * example "Tue, 04 Jun 2024 09:30:00 +0000".
 */
public class News {
    private static final String PUB_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
    private static final String DISPLAY_DATE_FORMAT = "MMM d, yyyy h:mm a";

    private int id;
    private String title;
    private String content;
    private String link;
    private String pubDate;
    private String author;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Parses a pubDate; null or blank text gives null.
     */
    public static Date parseDate(String date) throws ParseException {
        if (StringUtil.isEmpty(date)) {
            return null;
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US lets English day and month names parse on any device. Text that does not fit
        // the pattern throws ParseException.
        return new SimpleDateFormat(PUB_DATE_FORMAT, Locale.US).parse(date.trim());
    }

    /**
     * A short date and time for display, for example "Jun 4, 2024 9:30 AM", in the device's time
     * zone.
     */
    public static String formatDate(Date date) {
        // date must not be null. Since parseDate can return null, check its result before
        // formatting.
        return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.US).format(date);
    }
}
