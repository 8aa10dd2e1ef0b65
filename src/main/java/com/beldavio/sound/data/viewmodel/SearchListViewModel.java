/*
 * Wraps one row of a search list as a view-type tag plus an untyped content object, so callers
 * cast the content according to the tag.
 */
package com.beldavio.sound.data.viewmodel;

public class SearchListViewModel {

    public enum ViewType {
        HEADER(0),
        CONTENT(1),
        ADS(2);

        private int integer;

        ViewType(int integer) {
            this.integer = integer;
        }

        /**
         * Returns the fixed number given in each constant (HEADER 0, CONTENT 1, ADS 2), which
         * stays the same if the constants are reordered, unlike ordinal().
         */
        public int getInt() {
            return integer;
        }
    }

    private ViewType viewType;
    private Object content;

    public SearchListViewModel(){
        this(null, null);
    }

    public SearchListViewModel(ViewType viewType, Object content){
        this.viewType = viewType;
        this.content = content;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
