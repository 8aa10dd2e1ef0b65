/*
 * Plain stand-in for the outside AdButler ad SDK (com.sparklit.adbutler), which no package registry
 * serves. Written from the app's own calls; it holds only the members the app uses.
 */
package com.sparklit.adbutler;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers every request on the main thread with one placement per request config, of that config's
 * size, with no image and no redirect.
 */
public class AdButler {

    public void requestPlacement(PlacementRequestConfig config, PlacementResponseListener listener) {
        requestPlacements(Collections.singletonList(config), listener);
    }

    public void requestPlacements(List<PlacementRequestConfig> configs, final PlacementResponseListener listener) {
        final List<Placement> placements = new ArrayList<>();
        for (PlacementRequestConfig config : configs) {
            placements.add(new Placement(config.getWidth(), config.getHeight()));
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.success(new PlacementResponse(placements));
            }
        });
    }
}
