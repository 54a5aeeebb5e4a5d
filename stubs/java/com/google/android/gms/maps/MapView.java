/*
 * Stand-in for the Google Maps classes of the Play services map host (play-services-maps), for
 * runs and tests on this machine, where no Play services host draws maps. Only the members the
 * SDK calls, written from its callers. Not part of the SDK.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

/**
 * A view that shows a map: a plain background with the markers as dots placed by the camera (the
 * view's padding shrinks the area the camera centres in). Its host activity's lifecycle is
 * forwarded to it; getMapAsync hands over its map once it was created.
 */
public class MapView extends FrameLayout {

    private static final float MARKER_SIZE_DP = 16f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private boolean created;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE5, 0xEC, 0xD9));
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        destroyed = false;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
        if (map != null) {
            map.clear();
        }
    }

    public void onLowMemory() {
    }

    /** Hands the map to the callback on the main thread, after onCreate. */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!created || destroyed) {
                return;
            }
            if (map == null) {
                map = new GoogleMap(this);
            }
            callback.onMapReady(map);
        });
    }

    boolean hasSize() {
        return innerWidth() > 0 && innerHeight() > 0;
    }

    int innerWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    int innerHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    void showMarker(Marker marker) {
        int size = Math.round(MARKER_SIZE_DP * getResources().getDisplayMetrics().density);
        addView(marker.getView(), new LayoutParams(size, size));
        placeMarkers();
    }

    void hideMarker(Marker marker) {
        removeView(marker.getView());
    }

    /** Puts each marker's dot where the camera shows its position. */
    void placeMarkers() {
        if (map == null) {
            return;
        }
        CameraPosition camera = map.getCameraPosition();
        float density = getResources().getDisplayMetrics().density;
        double scale = Math.pow(2, camera.zoom) * density;
        double centerX = GoogleMap.worldX(camera.target.longitude) * scale;
        double centerY = GoogleMap.worldY(camera.target.latitude) * scale;
        // The dots are laid out from the padded corner, so the centre is within the padding.
        float viewCenterX = innerWidth() / 2f;
        float viewCenterY = innerHeight() / 2f;
        for (Marker marker : map.markers()) {
            double x = GoogleMap.worldX(marker.getPosition().longitude) * scale - centerX + viewCenterX;
            double y = GoogleMap.worldY(marker.getPosition().latitude) * scale - centerY + viewCenterY;
            int half = marker.getView().getLayoutParams().width / 2;
            marker.getView().setTranslationX((float) x - half);
            marker.getView().setTranslationY((float) y - half);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (map != null && hasSize()) {
            map.onSizeKnown();
            placeMarkers();
        }
    }
}
