/*
 * Plain stand-in for the outside AdButler ad SDK (com.sparklit.adbutler), which no package registry
 * serves. Written from the app's own calls; it holds only the members the app uses.
 */
package com.sparklit.adbutler;

/**
 * One served ad: its size, image and redirect. The stand-in serves no image and no redirect.
 */
public class Placement {
    private final int mWidth;
    private final int mHeight;

    Placement(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getImageUrl() {
        return "";
    }

    public String getRedirectUrl() {
        return "";
    }

    /**
     * Nothing to report: the stand-in has no ad server.
     */
    public void recordImpression() {
    }

    public void recordClick() {
    }
}
