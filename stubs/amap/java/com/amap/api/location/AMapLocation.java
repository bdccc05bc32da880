// Stand-in for the map SDK's class AMapLocation: a device fix with address parts from the reverse geocoder.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;

public class AMapLocation extends Location {
    private final AMapLocException exception = new AMapLocException(0);
    private String province = "", city = "", district = "", road = "", address = "", poiName = "";

    public AMapLocation(Location location) {
        super(location);
        for (PlaceData.Place place : PlaceData.nearest(new LatLonPoint(getLatitude(), getLongitude()), 0, 1)) {
            province = place.province;
            city = place.city;
            district = place.district;
            road = place.address;
            address = place.formatAddress();
            poiName = place.name;
        }
    }

    /**
     * Always yields error code 0, so each fix reads as a success; the SDK gives a nonzero code
     * when locating fails.
     */
    public AMapLocException getAMapException() {
        return exception;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getRoad() {
        return road;
    }

    public String getAddress() {
        return address;
    }

    public String getPoiName() {
        return poiName;
    }
}
