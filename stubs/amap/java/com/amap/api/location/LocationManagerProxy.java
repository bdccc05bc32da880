// Stand-in for the map SDK's class LocationManagerProxy: reports the fixes of the host's LocationManager.
package com.amap.api.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, Request> requests = new HashMap<>();

    private LocationManagerProxy(Context context) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /** A negative minTime asks for a single fix. */
    public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        // The provider argument is never read in this stub: fixes always come from the platform's
        // GPS and network providers, unlike the SDK, where the provider picks the location source,
        // such as LocationProviderProxy.AMapNetwork.
        removeUpdates(listener);
        final Request request = new Request(listener, minTime < 0);
        requests.put(listener, request);
        Location last = null;
        for (int i = 0; i < PROVIDERS.length && last == null; i++) {
            try {
                last = manager.getLastKnownLocation(PROVIDERS[i]);
            } catch (RuntimeException e) {
                last = null;
            }
        }
        if (last != null) {
            final Location fix = last;
            Runnable hand = () -> request.onLocationChanged(fix);
            if (context instanceof Activity) {
                // As on a device, a screen gets its first fix no sooner than its first layout.
                ((Activity) context).getWindow().getDecorView().post(hand);
            } else {
                handler.post(hand);
            }
        }
        if (last == null || !request.once) {
            for (String p : PROVIDERS) {
                try {
                    manager.requestLocationUpdates(p, Math.max(minTime, 0), minDistance, request, Looper.getMainLooper());
                } catch (RuntimeException e) {
                    // provider missing on this device or no permission
                }
            }
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        Request request = requests.remove(listener);
        if (request != null) {
            manager.removeUpdates(request);
        }
    }

    public void destroy() {
        for (AMapLocationListener listener : new ArrayList<>(requests.keySet())) {
            removeUpdates(listener);
        }
    }

    private class Request implements LocationListener {
        final AMapLocationListener listener;
        final boolean once;

        Request(AMapLocationListener listener, boolean once) {
            this.listener = listener;
            this.once = once;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (requests.get(listener) != this) {
                return;
            }
            if (once) {
                removeUpdates(listener);
            }
            listener.onLocationChanged(new AMapLocation(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
        }
    }
}
