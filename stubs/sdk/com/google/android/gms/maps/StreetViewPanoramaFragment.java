/*
 * Stand-in for the Google Maps StreetViewPanoramaFragment: a fragment whose view is a plain text
 * panel showing a stand-in StreetViewPanorama. The panorama exists once the fragment's view is
 * created; then each callback given to getStreetViewPanoramaAsync receives it on the main thread.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StreetViewPanoramaFragment extends Fragment {

    private StreetViewPanorama panorama;
    private final List<OnStreetViewPanoramaReadyCallback> waiting = new ArrayList<>();

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        waiting.add(callback);
        if (panorama != null) {
            deliver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.rgb(52, 64, 110));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        panorama = new StreetViewPanorama(view);
        deliver();
        return view;
    }

    private void deliver() {
        final StreetViewPanorama ready = panorama;
        for (final OnStreetViewPanoramaReadyCallback callback : waiting) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onStreetViewPanoramaReady(ready);
                }
            });
        }
        waiting.clear();
    }
}
