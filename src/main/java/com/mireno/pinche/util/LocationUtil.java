/*
 * Registers itself with the AMap location proxy in the constructor, so creating an instance is
 * enough to start updates. Of the listener callbacks, only onLocationChanged(AMapLocation) does
 * any work: it writes each successful fix through TXShareFileUtil, where later readers pick it up.
 */
package com.mireno.pinche.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.mireno.android.util.TXShareFileUtil;

/**
 * Starts locating as soon as it is made and keeps the last good fix in the prefs near_latitude
 * and near_longitude, which the nearby lists send to the server.
 */
public class LocationUtil implements AMapLocationListener {

    /**
     * The minimum time between updates in milliseconds, here one minute; DISTANCE is the minimum
     * move passed along with it to requestLocationData.
     */
    private static final long INTERVAL = 60 * 1000;
    private static final float DISTANCE = 15;

    private LocationManagerProxy locationManager;

    public LocationUtil(Context context) {
        // Taking the application context keeps the proxy from referencing the caller's Activity.
        locationManager = LocationManagerProxy.getInstance(context.getApplicationContext());
        locationManager.requestLocationData(LocationProviderProxy.AMapNetwork, INTERVAL, DISTANCE, this);
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // A null fix, or one with a non-zero error code, leaves the stored pair untouched, so
        // readers keep the last good fix. Each coordinate is stored as its own string, for example
        // 39.9163 becomes "39.9163".
        if (location != null && location.getAMapException().getErrorCode() == 0) {
            TXShareFileUtil.getInstance().putString("near_latitude", String.valueOf(location.getLatitude()));
            TXShareFileUtil.getInstance().putString("near_longitude", String.valueOf(location.getLongitude()));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
