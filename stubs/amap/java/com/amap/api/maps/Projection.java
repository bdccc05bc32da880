// Stand-in for the map SDK's class Projection (Web Mercator, 256-pixel world at zoom 0).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

public class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng p) {
        double scale = Math.pow(2, map.zoom);
        return new Point((int) Math.round((worldX(p.longitude) - worldX(map.target.longitude)) * scale + width() / 2.0),
                (int) Math.round((worldY(p.latitude) - worldY(map.target.latitude)) * scale + height() / 2.0));
    }

    public LatLng fromScreenLocation(Point p) {
        double scale = Math.pow(2, map.zoom);
        double x = worldX(map.target.longitude) + (p.x - width() / 2.0) / scale;
        double y = worldY(map.target.latitude) + (p.y - height() / 2.0) / scale;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - y / 128)))), x / 256 * 360 - 180);
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    private int width() {
        return map.view == null ? 0 : map.view.getWidth();
    }

    private int height() {
        return map.view == null ? 0 : map.view.getHeight();
    }
}
