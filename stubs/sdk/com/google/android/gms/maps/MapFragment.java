/*
 * Stand-in for the Google Maps MapFragment: a fragment whose view is a plain text panel showing a
 * stand-in GoogleMap. As with the real fragment, the map exists once the fragment's view is
 * created; then each callback given to getMapAsync receives it on the main thread.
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

public class MapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null) {
            deliver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.rgb(46, 94, 62));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        map = new GoogleMap(view);
        deliver();
        return view;
    }

    private void deliver() {
        final GoogleMap ready = map;
        for (final OnMapReadyCallback callback : waiting) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(ready);
                }
            });
        }
        waiting.clear();
    }
}
