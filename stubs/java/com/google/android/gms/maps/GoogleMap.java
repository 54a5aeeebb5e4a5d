/*
 * Stand-in for the Google Maps classes of the Play services map host (play-services-maps), for
 * runs and tests on this machine, where no Play services host draws maps. Only the members the
 * SDK calls, written from its callers. Not part of the SDK.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView: its camera, its markers and the marker clicks. The camera uses the Web
 * Mercator projection (256 dp for the world at zoom 0); a move that needs the map's size waits
 * until the map has one.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /** Told of a click on a marker; true when it handled the click (no default camera move). */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Told when an animated camera move ends or is cancelled. */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled;
    private boolean buildingsEnabled = true;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private CameraUpdate pendingUpdate;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null && !mapView.hasSize()) {
            pendingUpdate = update;
            return;
        }
        pendingUpdate = null;
        camera = resolve(update);
        mapView.placeMarkers();
    }

    /** Moves the camera; this map does not animate, so the move ends at once. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mapView.getContext(), options);
        marker.getView().setOnClickListener(view -> onMarkerClicked(marker));
        markers.add(marker);
        mapView.showMarker(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        for (Marker marker : markers) {
            mapView.hideMarker(marker);
        }
        markers.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    private void onMarkerClicked(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        // The default: the camera centres on the marker.
        moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
    }

    List<Marker> markers() {
        return markers;
    }

    /** The map got its size: a waiting move is made. */
    void onSizeKnown() {
        if (pendingUpdate != null) {
            moveCamera(pendingUpdate);
        }
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.bounds == null) {
            return new CameraPosition(update.target, clampZoom(update.zoom));
        }
        LatLngBounds bounds = update.bounds;
        double west = worldX(bounds.southwest.longitude);
        double east = worldX(bounds.northeast.longitude);
        double north = worldY(bounds.northeast.latitude);
        double south = worldY(bounds.southwest.latitude);
        double centerX = (west + east) / 2;
        double centerY = (north + south) / 2;
        float density = mapView.getResources().getDisplayMetrics().density;
        double width = Math.max(1, mapView.innerWidth() - 2 * update.padding) / density;
        double height = Math.max(1, mapView.innerHeight() - 2 * update.padding) / density;
        double spanX = Math.max(east - west, 1e-9);
        double spanY = Math.max(south - north, 1e-9);
        double zoom = Math.min(log2(width / spanX), log2(height / spanY));
        return new CameraPosition(new LatLng(latitudeOf(centerY), longitudeOf(centerX)), clampZoom((float) zoom));
    }

    private static float clampZoom(float zoom) {
        if (Float.isNaN(zoom)) {
            return MIN_ZOOM;
        }
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /** The x of a longitude on the world at zoom 0 (0..256). */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * 256.0;
    }

    /** The y of a latitude on the world at zoom 0 (0..256, north at 0). */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256.0;
    }

    private static double longitudeOf(double worldX) {
        return worldX / 256.0 * 360.0 - 180.0;
    }

    private static double latitudeOf(double worldY) {
        double n = Math.PI - 2 * Math.PI * worldY / 256.0;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
