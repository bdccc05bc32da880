// Stand-in for the map SDK's class GeocodeSearch.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceData;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Answers from up to five local PlaceData places near the point, not from the map service, and
     * onGeocodeSearched never fires.
     */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(PlaceData.nearest(query.point, query.radius, 5)));
        handler.post(() -> {
            if (listener != null) {
                listener.onRegeocodeSearched(result, 0);
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }
}
