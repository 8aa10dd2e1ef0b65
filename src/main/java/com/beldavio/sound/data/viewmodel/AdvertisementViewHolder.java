/*
 * Holds one advertisement row of a RecyclerView list, looking up its image view once in the
 * constructor so binding code can load an ad image through getViewImage without repeated
 * findViewById calls.
 */
package com.beldavio.sound.data.viewmodel;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.beldavio.sound.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class AdvertisementViewHolder extends RecyclerView.ViewHolder {

    private View view;
    private SimpleDraweeView viewImage;

    public AdvertisementViewHolder(View itemView) {
        super(itemView);
        this.view = itemView;
        this.viewImage = (SimpleDraweeView) itemView.findViewById(R.id.ad_space_content);
    }

    public SimpleDraweeView getViewImage() {
        return viewImage;
    }

    public View getView() {
        return view;
    }
}
