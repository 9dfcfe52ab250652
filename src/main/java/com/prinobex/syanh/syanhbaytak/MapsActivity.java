/*
 * Collects the order's location on a Google map and hands it to the next order step. The map loads
 * asynchronously, and onMapReady registers the tap listener. That listener and the Next button
 * share the point and marker fields: each tap overwrites point, and Next reads it. Next therefore
 * works only after the map is ready and has been tapped at least once. The point goes on as
 * latitude and longitude strings plus a readable address from getLocationText.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Locale;

/**
 * Location step of the order flow. The client taps the map to place the order's marker; Next
 * forwards the service and region extras it received, plus that point, to
 * Client_FillOrder3_Select_SubService.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set only in onMapReady; it is null before that, and nothing else reads it.
     */
    private GoogleMap mMap;
    SupportMapFragment mapFragment;
    LinearLayout linear;
    Button next;

    /**
     * The chosen point. null until the first tap on the map, which blocks Next.
     */
    LatLng point;
    /**
     * Kept only so the next tap can remove it, which leaves at most one marker on the map.
     */
    Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        linear = findViewById(R.id.linear);
        next = (Button) findViewById(R.id.next);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady arrives later through the callback, so taps before then are not handled.
        mapFragment.getMapAsync(this);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (point == null) {
                    Snackbar.make(linear, getString(R.string.error_select_location), Snackbar.LENGTH_LONG).show();
                } else {
                    // Read before leaving so the slide animation can follow the current layout
                    // direction.
                    Configuration config = getResources().getConfiguration();
                    Intent i = new Intent(MapsActivity.this, Client_FillOrder3_Select_SubService.class);
                    // Copied one by one from the incoming intent; an extra that was never supplied
                    // is forwarded as null.
                    i.putExtra("serviceId", getIntent().getStringExtra("serviceId"));
                    i.putExtra("serviceName_ar", getIntent().getStringExtra("serviceName_ar"));
                    i.putExtra("serviceName_en", getIntent().getStringExtra("serviceName_en"));
                    i.putExtra("serviceImage", getIntent().getStringExtra("serviceImage"));
                    i.putExtra("regionID", getIntent().getStringExtra("regionID"));
                    i.putExtra("regionName_ar", getIntent().getStringExtra("regionName_ar"));
                    i.putExtra("regionName_en", getIntent().getStringExtra("regionName_en"));
                    // String.valueOf gives the plain double text, for example 25.2854 becomes
                    // "25.2854".
                    i.putExtra("finalLat", String.valueOf(point.latitude));
                    i.putExtra("finalLng", String.valueOf(point.longitude));
                    i.putExtra("finalLocation", getLocationText(point));
                    startActivity(i);

                    // Forward navigation uses the plain pair in RTL and the "_back" pair in LTR,
                    // while the back paths below use the opposite pairing. The forward and back
                    // slides therefore always run in opposite directions.
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    else
                        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The camera starts on Doha; each tap replaces the previous marker with one at the tapped point.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.2854, 51.5310), 12));

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The old marker is removed before the new one is added; without this, every tap
                // would leave another marker behind.
                if (marker != null) {
                    marker.remove();
                }
                // point is updated on every tap, so Next always sends the most recent location.
                point = latLng;
                marker = mMap.addMarker(new MarkerOptions().position(latLng)
                        .title(getResources().getString(R.string.client_loc)));
            }
        });
    }

    /**
     * The first address line the Geocoder gives for the point, or "lat, lng" when it gives none.
     */
    String getLocationText(LatLng latLng) {
        try {
            if (Geocoder.isPresent()) {
                // Asks for at most one result; the call can throw when the geocoding service is
                // unavailable, which the catch turns into the coordinate fallback.
                List<Address> addresses = new Geocoder(this, Locale.getDefault())
                        .getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                    return addresses.get(0).getAddressLine(0);
                }
            }
        } catch (Exception e) {
        }
        // Joins the raw doubles: a tap at 25.2854, 51.5310 yields "25.2854, 51.531", because
        // double-to-string drops the trailing zero.
        return latLng.latitude + ", " + latLng.longitude;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config = getResources().getConfiguration();
        switch (item.getItemId()) {
            case android.R.id.home:

                // finish comes before overridePendingTransition, so the chosen animation applies
                // to closing this screen.
                finish();
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                } else {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes the activity first; the transition override then replaces
        // its exit animation.
        super.onBackPressed();
        Configuration config = getResources().getConfiguration();
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else {
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }
}
