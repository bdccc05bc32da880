/*
 * Draws an AMap driving route with the app's own marker images. Route drawing and marker placement
 * come from DrivingRouteOverlay; these overrides only supply icons from app resources for the
 * start point, the end point and each drive step.
 */
package com.mireno.pinche.util;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.overlay.DrivingRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.mireno.pinche.R;

public class PincheRouteOverlay extends DrivingRouteOverlay {

    public PincheRouteOverlay(Context context, AMap amap, DrivePath drivePath,
                              LatLonPoint startPoint, LatLonPoint endPoint) {
        super(context, amap, drivePath, startPoint, endPoint);
    }
    
    @Override
    protected BitmapDescriptor getDriveBitmapDescriptor() {
        // Each call builds a new descriptor from the resource instead of caching one.
        return BitmapDescriptorFactory.fromResource(R.drawable.location_marker);
    }
    
    @Override
    protected BitmapDescriptor getEndBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(R.drawable.end);
    }
    
    @Override
    protected BitmapDescriptor getStartBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(R.drawable.start);
    }
}
