// Stand-in for the map SDK's class RouteSearch.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;

import java.util.List;

public class RouteSearch {
    private static final String[] STRATEGIES = {"速度最快", "费用最少", "距离最短", "不走高速"};
    private static final double SPEED = 40 / 3.6;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /**
     * No network request: distance comes from PlaceData between the two points, time assumes 40
     * km/h, and the fare is 13 plus 2.3 per km beyond 3 km.
     */
    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        LatLonPoint from = query.fromAndTo.from;
        LatLonPoint to = query.fromAndTo.to;
        float distance = (float) PlaceData.distance(from, to);
        String strategy = STRATEGIES[query.mode >= 0 && query.mode < STRATEGIES.length ? query.mode : 0];
        DrivePath path = new DrivePath(distance, Math.round(distance / SPEED), strategy);
        float taxiCost = distance <= 3000 ? 13 : 13 + (distance - 3000) / 1000 * 2.3f;
        final DriveRouteResult result = new DriveRouteResult(from, to, path, taxiCost);
        handler.post(() -> {
            if (listener != null) {
                listener.onDriveRouteSearched(result, 0);
            }
        });
    }

    public static class FromAndTo {
        final LatLonPoint from;
        final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class DriveRouteQuery {
        final FromAndTo fromAndTo;
        final int mode;

        /**
         * Waypoints, avoid areas and avoid road are ignored here, unlike the SDK.
         */
        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
        }
    }

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int code);

        void onDriveRouteSearched(DriveRouteResult result, int code);

        void onWalkRouteSearched(WalkRouteResult result, int code);
    }
}
