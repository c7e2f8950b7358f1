package com.obrolio.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.storage.db.SystemDevice;
import com.obrolio.storage.db.SystemDeviceStore;

/**
 * Watches connectivity while a LayoutActivity lives. Each change of network type or state is
 * recorded as a SystemDevice event and announced as com.obrolio.KEY_NETWORK_ON / KEY_NETWORK_OFF.
 */
public class NetworkStatusChecker {
    private static final String TAG = NetworkStatusChecker.class.getName();
    private static final String ACTION_NETWORK_ON = "com.obrolio.KEY_NETWORK_ON";
    private static final String ACTION_NETWORK_OFF = "com.obrolio.KEY_NETWORK_OFF";

    private BroadcastReceiver receiver;
    private SystemDevice.NetworkType lastType;

    public void start() {
        // A second start() while running does nothing, so the receiver is never registered twice.
        if (receiver != null) {
            return;
        }
        final Context context = ObrolioLauncherApplication.getInstance();
        // Seeded with the current type, so a broadcast that arrives right at registration without
        // a real change is dropped.
        lastType = typeOf(activeNetwork(context));
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onConnectivityChanged(context);
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // RECEIVER_NOT_EXPORTED exists from API 33 and limits delivery to system and own-app
        // broadcasts; older platforms take the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        Logger.log(Logger.LogLevel.CONNECTION, TAG, "start(): network " + lastType);
    }

    public void stop() {
        if (receiver == null) {
            return;
        }
        // Unregisters from the same application context it was registered on; clearing receiver
        // lets start() register again.
        ObrolioLauncherApplication.getInstance().unregisterReceiver(receiver);
        receiver = null;
        Logger.log(Logger.LogLevel.CONNECTION, TAG, "stop()");
    }

    private void onConnectivityChanged(Context context) {
        NetworkInfo info = activeNetwork(context);
        SystemDevice.NetworkType type = typeOf(info);
        // Only type changes count: switching between two Wi-Fi networks or changing subtype within
        // MOBILE records nothing.
        if (type == lastType) {
            return;
        }
        lastType = type;
        boolean connected = type != SystemDevice.NetworkType.NONE;
        String details = connected ? details(info) : "no network";
        Logger.log(Logger.LogLevel.CONNECTION, TAG, "network changed: " + type + " " + details);

        SystemDeviceStore.add(type, connected ? SystemDevice.State.CONNECTED : SystemDevice.State.DISCONNECTED, details);

        Intent intent = new Intent(connected ? ACTION_NETWORK_ON : ACTION_NETWORK_OFF);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static SystemDevice.NetworkType typeOf(NetworkInfo info) {
        // A network that exists but is not connected yet counts as NONE.
        if (info == null || !info.isConnected()) {
            return SystemDevice.NetworkType.NONE;
        }
        // Every connected non-Wi-Fi type, Ethernet included, is reported as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? SystemDevice.NetworkType.WIFI : SystemDevice.NetworkType.MOBILE;
    }

    /**
     * Type and subtype name of a connected network.
     */
    private static String details(NetworkInfo info) {
        String subtype = info.getSubtypeName();
        // Example: type "MOBILE" with subtype "LTE" gives "MOBILE LTE"; a null or empty subtype
        // gives the type name alone.
        return subtype == null || subtype.isEmpty() ? info.getTypeName() : info.getTypeName() + " " + subtype;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
