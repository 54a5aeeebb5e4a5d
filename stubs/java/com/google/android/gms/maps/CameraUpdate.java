/*
 * Stand-in for the Google Maps classes of the Play services map host (play-services-maps), for
 * runs and tests on this machine, where no Play services host draws maps. Only the members the
 * SDK calls, written from its callers. Not part of the SDK.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a point at a zoom, or so that a box fits the map with some padding. */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
