/*
 * Stand-in for the Google Maps classes of the Play services map host (play-services-maps), for
 * runs and tests on this machine, where no Play services host draws maps. Only the members the
 * SDK calls, written from its callers. Not part of the SDK.
 */
package com.google.android.gms.maps;

/** Told when the map of a MapView can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
