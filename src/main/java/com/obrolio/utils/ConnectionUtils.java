package com.obrolio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obrolio.ObrolioLauncherApplication;

/**
 * Network connectivity checks.
 */
public class ConnectionUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) ObrolioLauncherApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, for example in airplane
        // mode, and that counts as unavailable.
        return info != null && info.isConnected();
    }
}
