package com.obrolio.android.gps.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.obrolio.android.gps.client.listener.LocationCallback;
import com.obrolio.logging.Logger;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * LocationManager client: once started, passes the fixes of its providers (those set with
 * setProviders plus the one given to requestUpdates) to its listener on the main looper, until
 * stopUpdates.
 */
public class GpsClient {
    private static final String TAG = "GpsClient";

    private LocationManager locationManager;
    private LocationCallback callback;
    private String[] providers = new String[0];
    private String requestProvider;
    private int minDistance = 0;
    private long minTimeMs = 0;

    /**
     * One listener serves every provider, so a single removeUpdates in stopUpdates drops them all.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The callback is read on each fix because release or setListener(null) may clear it
            // while fixes still arrive.
            if (callback != null) {
                callback.onLocationChanged(location);
            }
        }
    };

    public GpsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setProviders(String[] providers) {
        this.providers = providers;
    }

    /**
     * Sets the update request: an extra provider, the minimum distance in metres and the minimum
     * time between fixes in milliseconds. Takes effect on start().
     */
    public void requestUpdates(String provider, Integer minDistance, Long minTimeMs) {
        this.requestProvider = provider;
        // Both values are unboxed here, so a null minDistance or minTimeMs throws
        // NullPointerException.
        this.minDistance = minDistance;
        this.minTimeMs = minTimeMs;
    }

    public void setListener(LocationCallback callback) {
        this.callback = callback;
    }

    /**
     * Registers for updates from every provider the device has; unknown providers are skipped.
     */
    @SuppressLint("MissingPermission")
    public void start() {
        // The LinkedHashSet keeps the given order and drops duplicates. A provider both listed and
        // requested is registered only once.
        Set<String> all = new LinkedHashSet<>();
        for (String provider : providers) {
            all.add(provider);
        }
        if (requestProvider != null) {
            all.add(requestProvider);
        }
        for (String provider : all) {
            // LocationManager rejects unknown provider names with IllegalArgumentException, so
            // those are logged and skipped instead.
            if (locationManager.getAllProviders().contains(provider)) {
                // Fixes arrive on the main thread whichever thread called start.
                locationManager.requestLocationUpdates(provider, minTimeMs, minDistance, locationListener, Looper.getMainLooper());
            } else {
                Logger.log(Logger.LogLevel.SERVICE, TAG, "No location provider " + provider);
            }
        }
    }

    public void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Call stopUpdates first: once locationManager is null, the registered listener can no longer
     * be removed.
     */
    public void release() {
        callback = null;
        locationManager = null;
    }
}
