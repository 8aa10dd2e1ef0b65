package com.beldavio.sound.view;

/**
 * The title string resource and icon drawable of one tab in the navigator's pager.
 */
public class TabIndicator {
    /**
     * Resource ids, not text; they have to be resolved through Resources.
     */
    private final int mTitle;
    private final int mIcon;

    public TabIndicator(int title, int icon) {
        mTitle = title;
        mIcon = icon;
    }

    public int getTitle() {
        return mTitle;
    }

    public int getIcon() {
        return mIcon;
    }
}
