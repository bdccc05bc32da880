// Stand-in for the map SDK's class RegeocodeAddress.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {
    private final PlaceData.Place nearest;
    private final List<PoiItem> pois = new ArrayList<>();

    /**
     * Every address part comes from the first place only; the SDK's address also carries roads,
     * township and more.
     */
    RegeocodeAddress(List<PlaceData.Place> places) {
        nearest = places.get(0);
        for (PlaceData.Place place : places) {
            pois.add(place.toPoiItem());
        }
    }

    public String getFormatAddress() {
        return nearest.formatAddress();
    }

    public List<PoiItem> getPois() {
        return pois;
    }

    public String getProvince() {
        return nearest.province;
    }

    public String getCity() {
        return nearest.city;
    }

    public String getDistrict() {
        return nearest.district;
    }
}
