// Stand-in for the map SDK's class DrivingRouteOverlay: start and end markers of a straight drive path.
package com.amap.api.maps.overlay;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay {
    private final AMap map;
    private final LatLng start;
    private final LatLng end;
    private final List<Marker> markers = new ArrayList<>();

    /**
     * The path and context are ignored; unlike the SDK overlay, no route line is drawn, only start
     * and end markers.
     */
    public DrivingRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start, LatLonPoint end) {
        this.map = map;
        this.start = new LatLng(start.getLatitude(), start.getLongitude());
        this.end = new LatLng(end.getLatitude(), end.getLongitude());
    }

    /**
     * Both visibility setters do nothing in this stub.
     */
    public void setThroughPointIconVisibility(boolean visible) {
    }

    public void setNodeIconVisibility(boolean visible) {
    }

    public void addToMap() {
        markers.add(map.addMarker(new MarkerOptions().position(start).title("起点").icon(getStartBitmapDescriptor())));
        markers.add(map.addMarker(new MarkerOptions().position(end).title("终点").icon(getEndBitmapDescriptor())));
    }

    public void removeFromMap() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    public void zoomToSpan() {
        LatLng southwest = new LatLng(Math.min(start.latitude, end.latitude), Math.min(start.longitude, end.longitude));
        LatLng northeast = new LatLng(Math.max(start.latitude, end.latitude), Math.max(start.longitude, end.longitude));
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southwest, northeast), 50));
    }

    protected BitmapDescriptor getStartBitmapDescriptor() {
        return BitmapDescriptorFactory.defaultMarker();
    }

    protected BitmapDescriptor getEndBitmapDescriptor() {
        return BitmapDescriptorFactory.defaultMarker();
    }

    protected BitmapDescriptor getDriveBitmapDescriptor() {
        return BitmapDescriptorFactory.defaultMarker();
    }
}
