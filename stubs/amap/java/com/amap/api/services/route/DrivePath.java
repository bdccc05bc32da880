// Stand-in for the map SDK's class DrivePath.
package com.amap.api.services.route;

/**
 * No steps, tolls or polyline here, unlike the SDK's DrivePath.
 */
public class DrivePath {
    private final float distance;
    private final long duration;
    private final String strategy;

    DrivePath(float distance, long duration, String strategy) {
        this.distance = distance;
        this.duration = duration;
        this.strategy = strategy;
    }

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public String getStrategy() {
        return strategy;
    }
}
