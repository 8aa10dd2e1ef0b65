package com.beldavio.sound.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import com.beldavio.sound.data.model.News;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps an array of news objects; only the six listed keys are read.
 */
public class NewsParser {

    /**
     * Constants
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Constants for integrity containers
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_CONTENT = "content";
    private static final String FIELD_LINK = "link";
    private static final String FIELD_PUB_DATE = "pubDate";
    private static final String FIELD_AUTHOR = "author";


    /**
     * Function to read stream of JSON
     *
     * @param reader must be JSON reader
     * @return list of news
     */
    public static List<News> readNewsArray(JsonReader reader) throws IOException {
        List<News> newsList = new ArrayList<News>();
        reader.beginArray();
        while (reader.hasNext()) {
            newsList.add(readNews(reader));
        }
        reader.endArray();
        return newsList;
    }


    /**
     * Function to read news
     *
     * @param reader must be JSON reader
     * @return object of news
     */
    private static News readNews(JsonReader reader) throws IOException {

        News news = new News();
        reader.beginObject();

        while (reader.hasNext()) {
            String fieldName = reader.nextName();
            if (fieldName.equals(FIELD_ID)) {
                // Unlike the other fields, id is read with nextString directly, so a null id
                // throws instead of becoming an empty string, and non-numeric text throws
                // NumberFormatException.
                news.setId(Integer.parseInt(reader.nextString()));

            } else if (fieldName.equals(FIELD_TITLE)) {
                news.setTitle(readString(reader));

            } else if (fieldName.equals(FIELD_CONTENT)) {
                news.setContent(readString(reader));

            } else if (fieldName.equals(FIELD_LINK)) {
                news.setLink(readString(reader));

            } else if (fieldName.equals(FIELD_PUB_DATE)) {
                // pubDate is kept as the raw string; no date parsing happens here.
                news.setPubDate(readString(reader));

            } else if (fieldName.equals(FIELD_AUTHOR)) {
                news.setAuthor(readString(reader));

            } else {
                // Any other key is skipped to keep the reader aligned.
                reader.skipValue();
            }
        }
        reader.endObject();
        return news;
    }


    /**
     * Function to read string elements from JSON
     *
     * @param reader must be JSON reader
     * @return returns empty string if JsonToken.NULL otherwise returns the next element
     * @throws IOException
     */
    private static String readString(JsonReader reader) throws IOException {
        // Null becomes an empty string for title, content, link, pubDate and author.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return "";
        } else {
            return reader.nextString();
        }
    }

}
