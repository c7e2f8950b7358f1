package com.obrolio.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.logging.Logger;
import com.obrolio.services.callbacks.TaskCompletionListener;
import com.obrolio.utils.Preferences;

/**
 * Location updates from a set of providers. Each fix goes to the callback as a Bundle with
 * ASYNC_LATITUDE and ASYNC_LONGITUDE (strings). Minimum time and distance not given to the
 * constructor come from the GPS settings read by init().
 */
public class GpsService {
    private static final String TAG = "GpsService";

    private static final String PREF_KEY_GPS_MIN_TIME = "PREF_KEY_GPS_MIN_TIME";
    private static final String PREF_KEY_GPS_MIN_DISTANCE = "PREF_KEY_GPS_MIN_DISTANCE";

    /**
     * Shared by every instance; init overwrites them, and a later start reads whatever is set
     * then.
     */
    private static long defaultMinTimeMs = 1000;
    private static int defaultMinDistance = 0;

    private final Context context;
    private final TaskCompletionListener callback;
    private boolean showDialog;
    private final boolean singleFix;
    private final boolean sendLastKnown;
    private final String[] providers;
    private final Integer minDistance;
    private final Long minTimeMs;
    private final Long maxLastKnownAgeMs;
    private final boolean stopOnPause;
    private boolean active;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    /**
     * @param showDialog        open the location settings on start when no provider is on
     * @param singleFix         stop after the first fix
     * @param sendLastKnown     deliver the last known fix right away on start
     * @param minDistance       metres between fixes, null: the GPS setting
     * @param minTimeMs         milliseconds between fixes, null: the GPS setting
     * @param maxLastKnownAgeMs oldest last known fix to deliver, null: any age
     * @param stopOnPause       let the LayoutActivity stop this service when it pauses
     */
    public GpsService(Context context, boolean showDialog, TaskCompletionListener callback,
                      boolean singleFix, boolean sendLastKnown, String[] providers,
                      Integer minDistance, Long minTimeMs, Long maxLastKnownAgeMs, boolean stopOnPause) {
        this.context = context;
        this.showDialog = showDialog;
        this.callback = callback;
        this.singleFix = singleFix;
        this.sendLastKnown = sendLastKnown;
        this.providers = providers;
        this.minDistance = minDistance;
        this.minTimeMs = minTimeMs;
        this.maxLastKnownAgeMs = maxLastKnownAgeMs;
        this.stopOnPause = stopOnPause;
    }

    /**
     * Reads the GPS settings (minimum time and distance between fixes) when they are set.
     */
    public static void init(Activity activity) {
        String minTime = Preferences.getString(PREF_KEY_GPS_MIN_TIME, null);
        if (minTime != null) {
            // A non-numeric setting throws NumberFormatException out of init, and the distance
            // setting is not read then.
            defaultMinTimeMs = Long.parseLong(minTime);
        }
        String minDistance = Preferences.getString(PREF_KEY_GPS_MIN_DISTANCE, null);
        if (minDistance != null) {
            defaultMinDistance = Integer.parseInt(minDistance);
        }
        Logger.log(Logger.LogLevel.SERVICE, TAG, "GPS settings: " + defaultMinTimeMs + " ms, " + defaultMinDistance + " m");
    }

    public boolean isActive() {
        return active;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    /**
     * @return true while this request runs (started and not stopped)
     */
    public boolean isEnabled() {
        // Same value as isActive.
        return active;
    }

    /**
     * @return true when one of the providers is switched on
     */
    private boolean isProviderEnabled() {
        LocationManager locationManager = getLocationManager();
        for (String provider : providers) {
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        // Opens the settings screen but does not wait: updates are still requested, and fixes come
        // once a provider is switched on.
        if (showDialog && !isProviderEnabled()) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
            // otherwise startActivity throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        // Registered only when stopOnPause is set and the context is a LayoutActivity.
        if (stopOnPause && context instanceof LayoutActivity) {
            ((LayoutActivity) context).addGpsService(this);
        }
        LocationManager locationManager = getLocationManager();
        long time = minTimeMs != null ? minTimeMs : defaultMinTimeMs;
        int distance = minDistance != null ? minDistance : defaultMinDistance;
        try {
            // Set before requesting, so a last known fix delivered below passes deliver's check.
            active = true;
            for (String provider : providers) {
                // requestLocationUpdates throws IllegalArgumentException for an unknown provider,
                // so those are skipped; a known provider that is switched off is still requested.
                if (locationManager.getAllProviders().contains(provider)) {
                    // The main looper delivers fixes on the main thread, whatever thread called
                    // start.
                    locationManager.requestLocationUpdates(provider, time, distance, locationListener, Looper.getMainLooper());
                }
            }
            if (sendLastKnown) {
                for (String provider : providers) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    // Age is measured on the wall clock: with maxLastKnownAgeMs 60000, a 90 s old
                    // fix is skipped and the next provider is tried.
                    if (last != null && (maxLastKnownAgeMs == null
                            || System.currentTimeMillis() - last.getTime() <= maxLastKnownAgeMs)) {
                        // With singleFix this also stops the updates just requested.
                        deliver(last);
                        // Only the first acceptable fix, in provider order, is delivered.
                        break;
                    }
                }
            }
        } catch (SecurityException e) {
            // Any provider requested before the exception stays registered until stop().
            active = false;
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "No location permission: " + e.getMessage());
        }
    }

    public void stop() {
        active = false;
        // Removes this listener from every provider at once.
        getLocationManager().removeUpdates(locationListener);
    }

    /**
     * Stops, and leaves the LayoutActivity's services (which restart after a pause).
     */
    public void release() {
        stop();
        // Also leaves the LayoutActivity's list, so the service does not start again after a
        // pause.
        if (context instanceof LayoutActivity) {
            ((LayoutActivity) context).removeGpsService(this);
        }
    }

    private void deliver(Location location) {
        // Fixes that arrive after stop are dropped.
        if (!active) {
            return;
        }
        if (singleFix) {
            // Stopped before the callback, so the callback sees isActive false, and a fix already
            // queued is dropped.
            stop();
        }
        Bundle result = new Bundle();
        // Double.toString format: 52.5 gives "52.5", but values under 0.001 in magnitude use an
        // exponent, e.g. 0.0001 gives "1.0E-4".
        result.putString("ASYNC_LATITUDE", String.valueOf(location.getLatitude()));
        result.putString("ASYNC_LONGITUDE", String.valueOf(location.getLongitude()));
        callback.processFinish(result);
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
