/*
 * Stand-in for the Google Maps OnStreetViewPanoramaReadyCallback: receives the panorama once its
 * view exists.
 */
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {

    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
