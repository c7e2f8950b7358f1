package com.obrolio.android.gps.client.listener;

import android.location.Location;

/**
 * Receives the location fixes of a GpsClient.
 */
public interface LocationCallback {
    /**
     * Called on the main looper once per fix from any registered provider.
     */
    void onLocationChanged(Location location);
}
