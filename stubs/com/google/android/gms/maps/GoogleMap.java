// Stand-in for play-services-maps' GoogleMap, whose renderer needs Google Play services. This one keeps the camera
// (target and zoom), the map type and the markers, and draws them on SupportMapFragment's view: a plain background
// whose colour follows the map type and a dot per marker. Screen and map are related by a plain linear projection
// around the camera target: 360 / (256 * 2^zoom) degrees per dp, as on a 256 dp world tile. A tap on the view
// reaches the OnMapClickListener with the LatLng under it (a click without a touch position: the camera target).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private int mapType = MAP_TYPE_NORMAL;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private final List<Marker> markers = new ArrayList<>();
    private OnMapClickListener onMapClickListener;
    private View view;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers, view);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        view.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    View createView(Context context) {
        view = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            /** Degrees of latitude/longitude per pixel at the current zoom. */
            private double degreesPerPixel() {
                return 360 / (256 * Math.pow(2, zoom)) / getResources().getDisplayMetrics().density;
            }

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(mapType == MAP_TYPE_HYBRID ? 0xFF3B4A3A : 0xFFEDE9E0);
                paint.setColor(0xFFE53935);
                double d = degreesPerPixel();
                float radius = 6 * getResources().getDisplayMetrics().density;
                for (Marker marker : markers) {
                    LatLng p = marker.getPosition();
                    canvas.drawCircle((float) (getWidth() / 2f + (p.longitude - target.longitude) / d),
                            (float) (getHeight() / 2f - (p.latitude - target.latitude) / d), radius, paint);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap(event.getX(), event.getY());
                }
                return true;
            }

            @Override
            public boolean performClick() {
                super.performClick();
                tap(getWidth() / 2f, getHeight() / 2f);
                return true;
            }

            private void tap(float x, float y) {
                if (onMapClickListener != null) {
                    double d = degreesPerPixel();
                    onMapClickListener.onMapClick(new LatLng(target.latitude - (y - getHeight() / 2f) * d,
                            target.longitude + (x - getWidth() / 2f) * d));
                }
            }
        };
        return view;
    }
}
