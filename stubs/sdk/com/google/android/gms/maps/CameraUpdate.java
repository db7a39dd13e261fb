/*
 * Stand-in for the Google Maps CameraUpdate: where to point a map's camera (made by
 * CameraUpdateFactory, applied by GoogleMap.moveCamera).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
