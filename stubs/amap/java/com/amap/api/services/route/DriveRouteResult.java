// Stand-in for the map SDK's class DriveRouteResult.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Always exactly one path here, while the SDK's result can hold several.
 */
public class DriveRouteResult {
    private final LatLonPoint startPos;
    private final LatLonPoint targetPos;
    private final List<DrivePath> paths = new ArrayList<>();
    private final float taxiCost;

    DriveRouteResult(LatLonPoint startPos, LatLonPoint targetPos, DrivePath path, float taxiCost) {
        this.startPos = startPos;
        this.targetPos = targetPos;
        this.paths.add(path);
        this.taxiCost = taxiCost;
    }

    public List<DrivePath> getPaths() {
        return paths;
    }

    public LatLonPoint getStartPos() {
        return startPos;
    }

    public LatLonPoint getTargetPos() {
        return targetPos;
    }

    public float getTaxiCost() {
        return taxiCost;
    }
}
