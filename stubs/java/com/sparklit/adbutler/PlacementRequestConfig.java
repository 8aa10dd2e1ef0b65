/*
 * Plain stand-in for the outside AdButler ad SDK (com.sparklit.adbutler), which no package registry
 * serves. Written from the app's own calls; it holds only the members the app uses.
 */
package com.sparklit.adbutler;

/**
 * One placement request. The stand-in keeps only the size; account, zone and keywords select no ad
 * here.
 */
public class PlacementRequestConfig {
    private final int mWidth;
    private final int mHeight;

    private PlacementRequestConfig(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    public static class Builder {
        private final int mWidth;
        private final int mHeight;

        public Builder(int accountId, int zoneId, int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public Builder addKeyword(String keyword) {
            return this;
        }

        public PlacementRequestConfig build() {
            return new PlacementRequestConfig(mWidth, mHeight);
        }
    }
}
