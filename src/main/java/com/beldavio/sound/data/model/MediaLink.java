/*
 * Pairs a display text with a URL and lets the pair cross Android component boundaries as a
 * Parcelable. Organization and Product write lists of it with writeTypedList and rebuild them
 * through CREATOR, so the read order in the private constructor must keep matching writeToParcel.
 */
package com.beldavio.sound.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A link with its display text, such as a video or a social network page.
 */
public class MediaLink implements Parcelable {
    private String text;
    private String url;

    public MediaLink() {
    }

    private MediaLink(Parcel in) {
        // Same order as writeToParcel
        text = in.readString();
        url = in.readString();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel carries only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<MediaLink> CREATOR = new Parcelable.Creator<MediaLink>() {
        @Override
        public MediaLink createFromParcel(Parcel source) {
            return new MediaLink(source);
        }

        @Override
        public MediaLink[] newArray(int size) {
            return new MediaLink[size];
        }
    };
}
