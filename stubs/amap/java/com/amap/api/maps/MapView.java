// Stand-in for the map SDK's class MapView: draws the markers and my location as dots and hosts the info window.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This stub handles no touches, so gestures neither pan nor zoom, and marker taps reach AMap only
 * through performMarkerClick, unlike the SDK's MapView.
 */
public class MapView extends FrameLayout {
    private final AMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View infoWindow;
    private boolean loaded;

    public MapView(Context context) {
        this(context, null, new AMap());
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, new AMap());
    }

    MapView(Context context, AttributeSet attrs, AMap map) {
        super(context, attrs);
        this.map = map;
        map.view = this;
        setWillNotDraw(false);
        setBackgroundColor(0xFFF2EFE9);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * These lifecycle calls do nothing in this stub, unlike the SDK, whose MapView needs them to
     * create, resume and pause its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }

    void setInfoWindow(View window) {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = window;
        if (window != null) {
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LatLng position = map.infoMarker == null ? null : map.infoMarker.getPosition();
        if (infoWindow != null && position != null) {
            Point p = map.getProjection().toScreenLocation(position);
            int w = infoWindow.getMeasuredWidth();
            int h = infoWindow.getMeasuredHeight();
            int y = p.y - h - (int) (12 * getResources().getDisplayMetrics().density);
            infoWindow.layout(p.x - w / 2, y, p.x - w / 2 + w, y + h);
        }
        if (!loaded && getWidth() > 0) {
            loaded = true;
            map.handler.post(() -> {
                if (map.mapLoadedListener != null) {
                    map.mapLoadedListener.onMapLoaded();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only dots are drawn here, no map tiles as in the SDK.
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        List<Marker> markers = new ArrayList<>(map.markers);
        markers.sort(Comparator.comparingDouble(Marker::getZIndex));
        for (Marker marker : markers) {
            LatLng position = marker.getPosition();
            if (position != null) {
                drawDot(canvas, projection.toScreenLocation(position), 0xFFE53935);
            }
        }
        if (map.myLocation != null) {
            drawDot(canvas, projection.toScreenLocation(new LatLng(map.myLocation.getLatitude(),
                    map.myLocation.getLongitude())), 0xFF1E88E5);
        }
    }

    private void drawDot(Canvas canvas, Point p, int color) {
        float r = 5 * getResources().getDisplayMetrics().density;
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(p.x, p.y, r * 1.4f, paint);
        paint.setColor(color);
        canvas.drawCircle(p.x, p.y, r, paint);
    }
}
