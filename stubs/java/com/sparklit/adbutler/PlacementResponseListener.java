/*
 * Plain stand-in for the outside AdButler ad SDK (com.sparklit.adbutler), which no package registry
 * serves. Written from the app's own calls; it holds only the members the app uses.
 */
package com.sparklit.adbutler;

/**
 * Receives the answer to a placement request.
 */
public interface PlacementResponseListener {
    void success(PlacementResponse response);

    void error(Throwable throwable);
}
