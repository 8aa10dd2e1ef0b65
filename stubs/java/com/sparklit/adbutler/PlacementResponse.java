/*
 * Plain stand-in for the outside AdButler ad SDK (com.sparklit.adbutler), which no package registry
 * serves. Written from the app's own calls; it holds only the members the app uses.
 */
package com.sparklit.adbutler;

import java.util.List;

/**
 * The placements answering a request, in the order of the request configs.
 */
public class PlacementResponse {
    private final List<Placement> mPlacements;

    PlacementResponse(List<Placement> placements) {
        mPlacements = placements;
    }

    public List<Placement> getPlacements() {
        return mPlacements;
    }
}
