package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obrolio.logging.Logger;

/**
 * Receiver for the launcher's com.obrolio.* actions. It registers itself on a context and hands
 * every received intent to BroadcastsIntentHandler. It is exported because
 * REMOVE_OBROLIO_APP_LAUNCHER comes from a sub-app installed as its own APK.
 */
public class IntentBroadcastReceiverGateway extends BroadcastReceiver {
    private static final String TAG = IntentBroadcastReceiverGateway.class.getName();

    /**
     * Every action here goes into the filter; an action must be listed to be received.
     */
    private static final String[] ACTIONS = {
            "com.obrolio.DB_UNAUTHORIZED",
            "com.obrolio.OBROLIO_DISABLED",
            "com.obrolio.ACCOUNT_DISABLED",
            "com.obrolio.LAUNCHER_DISABLED",
            "com.obrolio.KEY_NETWORK_ON",
            "com.obrolio.KEY_NETWORK_OFF",
            "com.obrolio.REMOVE_OBROLIO_APP_LAUNCHER",
            "com.obrolio.DB_RESET_FINISHED"
    };

    /** The context this receiver is registered on, null while unregistered. */
    private Context registeredContext;

    public void registerReciever(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // RECEIVER_EXPORTED exists from API 33 and lets broadcasts from other apps in, which the
        // sub-app's action needs. Older releases register without a flag.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        // Registering again replaces the remembered context, so unregisterReceiver undoes only the
        // latest registration.
        registeredContext = context;
        Logger.log(Logger.LogLevel.OTHER, TAG, "registerReciever(): " + context.getClass().getSimpleName());
    }

    public boolean isReceiverRegistered() {
        return registeredContext != null;
    }

    /**
     * Unregisters from the context registerReciever used; does nothing while not registered.
     */
    public void unregisterReceiver() {
        if (registeredContext == null) {
            return;
        }
        // unregisterReceiver throws IllegalArgumentException on a context that did not register
        // this receiver, which is why the context is remembered.
        registeredContext.unregisterReceiver(this);
        registeredContext = null;
        Logger.log(Logger.LogLevel.OTHER, TAG, "unregisterReceiver()");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(Logger.LogLevel.OTHER, TAG, "onReceive(): " + intent.getAction());
        // getInstance recreates the handler after close(). Until listeners register again, intents
        // are logged and go to nobody.
        BroadcastsIntentHandler.getInstance().dispatch(intent);
    }
}
