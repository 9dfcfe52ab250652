// Stand-in for play-services-maps' OnMapReadyCallback. The real map needs Google Play services (it never becomes
// ready here); see SupportMapFragment.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
