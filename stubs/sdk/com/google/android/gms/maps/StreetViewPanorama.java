/*
 * Stand-in for the Google Maps StreetViewPanorama. No imagery is drawn: it records its position
 * and camera and writes them as text into the plain view of its StreetViewPanoramaFragment.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

public final class StreetViewPanorama {

    private final TextView view;
    private LatLng position;
    private StreetViewPanoramaCamera camera;

    StreetViewPanorama(TextView view) {
        this.view = view;
        show();
    }

    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        this.camera = camera;
        show();
    }

    public void setPosition(LatLng position) {
        this.position = position;
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder("Street View");
        if (position != null) {
            text.append("\n").append(position);
        }
        if (camera != null) {
            text.append("\nbearing ").append(camera.bearing).append(" tilt ").append(camera.tilt)
                    .append(" zoom ").append(camera.zoom);
        }
        view.setText(text);
    }
}
