// Stand-in for the map SDK's class Marker.
package com.amap.api.maps.model;

import android.graphics.Point;

import com.amap.api.maps.AMap;

public class Marker {
    private final AMap map;
    private LatLng position;
    private Point pixel;
    private String title;
    private String snippet;
    private float zIndex;

    /**
     * Only position and title come from the options; icon and draggable are dropped, so every
     * marker is drawn as a dot and none can be dragged.
     */
    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
    }

    /** The geographic position; a marker pinned by pixels reports the point currently under it. */
    public LatLng getPosition() {
        return pixel != null ? map.getProjection().fromScreenLocation(pixel) : position;
    }

    public void setPositionByPixels(int x, int y) {
        pixel = new Point(x, y);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void remove() {
        map.removeMarker(this);
    }
}
