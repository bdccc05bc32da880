// Stand-in for the map SDK's class MarkerOptions.
package com.amap.api.maps.model;

public class MarkerOptions {
    String title;
    BitmapDescriptor icon;
    boolean draggable;
    LatLng position;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
