// Stand-in for play-services-maps' Marker (the real maps library needs Google Play services): a marker that
// GoogleMap.addMarker placed on its list and view, drawn as a dot at its position until it is removed.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final List<Marker> markers; // the map's markers
    private final View view;            // the map's view

    public Marker(MarkerOptions options, List<Marker> markers, View view) {
        position = options.getPosition();
        this.markers = markers;
        this.view = view;
        markers.add(this);
        view.invalidate();
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        markers.remove(this);
        view.invalidate();
    }
}
