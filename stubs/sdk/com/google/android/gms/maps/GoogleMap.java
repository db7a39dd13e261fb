/*
 * Stand-in for the Google Maps GoogleMap. No map tiles are drawn: it records its type, camera and
 * markers and writes them as text into the plain view of its MapFragment.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_HYBRID = 4;

    private final TextView view;
    private int mapType = 1;
    private CameraUpdate camera;
    private final List<MarkerOptions> markers = new ArrayList<>();

    GoogleMap(TextView view) {
        this.view = view;
        show();
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        show();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder(mapType == MAP_TYPE_HYBRID ? "Hybrid map" : "Map");
        if (camera != null) {
            text.append("\n").append(camera.target).append(" zoom ").append(camera.zoom);
        }
        for (MarkerOptions marker : markers) {
            text.append("\nMarker: ").append(marker.getTitle()).append(" at ").append(marker.getPosition());
        }
        view.setText(text);
    }
}
