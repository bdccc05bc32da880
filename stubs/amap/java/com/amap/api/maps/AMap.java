// Stand-in for the map SDK's class AMap: keeps camera, markers, location layer and listeners for a MapView.
package com.amap.api.maps;

import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int LOCATION_TYPE_LOCATE = 1;

    final Handler handler = new Handler(Looper.getMainLooper());
    final List<Marker> markers = new ArrayList<>();
    MapView view;
    LatLng target = new LatLng(39.90923, 116.397428);
    float zoom = 10;
    Location myLocation;
    Marker infoMarker;
    OnMapLoadedListener mapLoadedListener;

    private final UiSettings uiSettings = new UiSettings();
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private boolean located;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    /**
     * myLocationStyle and myLocationRotateAngle are stored but never read in this stub, so my
     * location is a plain blue dot; the SDK applies the style's icon and colours and the rotation.
     */
    private MyLocationStyle myLocationStyle;
    private float myLocationRotateAngle;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    /**
     * Never called in this stub, which has no marker dragging; the SDK reports drags of draggable
     * markers to this listener.
     */
    private OnMarkerDragListener markerDragListener;

    private final LocationSource.OnLocationChangedListener myLocationListener = location -> {
        myLocation = location;
        if (!located || myLocationType != LOCATION_TYPE_LOCATE) {
            located = true;
            moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
        changed();
    };

    AMap() {
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
        cameraChanged(null);
    }

    /**
     * Jumps at once in this stub, unlike the SDK, which animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * durationMs is ignored and the camera jumps at once; the callback only ever gets onFinish,
     * never onCancel, unlike the SDK's timed, cancelable animation.
     */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        apply(update);
        cameraChanged(callback);
    }

    private void apply(CameraUpdate update) {
        if (update.bounds != null) {
            LatLng sw = update.bounds.southwest;
            LatLng ne = update.bounds.northeast;
            target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            int w = view == null ? 0 : view.getWidth() - 2 * update.padding;
            int h = view == null ? 0 : view.getHeight() - 2 * update.padding;
            if (w > 0 && h > 0) {
                double dx = Math.max(Projection.worldX(ne.longitude) - Projection.worldX(sw.longitude), 1e-9);
                double dy = Math.max(Projection.worldY(sw.latitude) - Projection.worldY(ne.latitude), 1e-9);
                zoom = (float) (Math.log(Math.min(w / dx, h / dy)) / Math.log(2));
            }
        } else {
            if (update.target != null) {
                target = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                zoom = update.zoom;
            }
        }
        zoom = Math.max(3, Math.min(19, zoom));
    }

    /**
     * The listener gets onCameraChange and onCameraChangeFinish once each, back to back, whereas
     * the SDK calls onCameraChange repeatedly while the camera moves.
     */
    private void cameraChanged(final CancelableCallback callback) {
        changed();
        handler.post(() -> {
            OnCameraChangeListener listener = cameraChangeListener;
            if (listener != null) {
                listener.onCameraChange(getCameraPosition());
                listener.onCameraChangeFinish(getCameraPosition());
            }
            if (callback != null) {
                callback.onFinish();
            }
        });
    }

    private void changed() {
        if (view != null) {
            view.invalidate();
            view.requestLayout();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoMarker == marker) {
            infoMarker = null;
            if (view != null) {
                view.setInfoWindow(null);
            }
        }
        changed();
    }

    public void showInfoWindow(final Marker marker) {
        infoMarker = marker;
        if (view == null) {
            return;
        }
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null) {
                TextView text = new TextView(view.getContext());
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(12, 8, 12, 8);
            frame.addView(contents);
            window = frame;
        }
        window.setOnClickListener(v -> performInfoWindowClick(marker));
        view.setInfoWindow(window);
        changed();
    }

    /** A tap on the marker: the listener first, then (unless it consumed the tap) the info window. */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            showInfoWindow(marker);
        }
    }

    /** A tap on the marker's info window. */
    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (locationSource != null) {
            if (enabled) {
                located = false;
                locationSource.activate(myLocationListener);
            } else if (myLocationEnabled) {
                locationSource.deactivate();
            }
        }
        myLocationEnabled = enabled;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public void setMyLocationRotateAngle(float angle) {
        myLocationRotateAngle = angle;
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
