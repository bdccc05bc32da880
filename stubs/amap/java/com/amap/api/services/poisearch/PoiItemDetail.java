// Stand-in for the map SDK's class PoiItemDetail.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class PoiItemDetail extends PoiItem {
    PoiItemDetail(LatLonPoint point, String title, String snippet) {
        super(point, title, snippet);
    }
}
