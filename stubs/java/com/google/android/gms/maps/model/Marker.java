/*
 * Stand-in for the Google Maps classes of the Play services map host (play-services-maps), for
 * runs and tests on this machine, where no Play services host draws maps. Only the members the
 * SDK calls, written from its callers. Not part of the SDK.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * A marker on the map. The map shows it as a small dot view named by the marker's title (its
 * content description); a click on that view is a click on the marker.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private final View view;

    /** Made by the map (GoogleMap.addMarker), which places and shows the view. */
    public Marker(Context context, MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = options.position;
        title = options.title;
        view = new View(context);
        view.setContentDescription(title);
        view.setClickable(true);
        setIcon(BitmapDescriptorFactory.defaultMarker());
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon != null ? icon : BitmapDescriptorFactory.defaultMarker();
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.HSVToColor(new float[] {this.icon.hue, 1f, 0.9f}));
        view.setBackground(dot);
    }

    /** The view that shows the marker on the map (for the map host of this stand-in). */
    public View getView() {
        return view;
    }
}
