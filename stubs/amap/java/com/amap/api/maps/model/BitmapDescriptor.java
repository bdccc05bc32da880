// Stand-in for the map SDK's class BitmapDescriptor.
package com.amap.api.maps.model;

public class BitmapDescriptor {
    private final int resourceId;

    /**
     * Holds just the resource id; no bitmap is loaded, unlike the SDK.
     */
    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
