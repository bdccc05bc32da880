// Stand-in for the map SDK's class LocationProviderProxy.
package com.amap.api.location;

public class LocationProviderProxy {
    public static final String AMapNetwork = "lbs";
}
