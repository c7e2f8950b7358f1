package com.obrolio.receivers;

import android.content.Intent;

import com.obrolio.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide fan-out of received com.obrolio.* broadcasts to the registered listeners.
 * close() drops the instance together with its listeners; the next getInstance() starts empty.
 * close(listener) drops only what a closing activity registered.
 */
public class BroadcastsIntentHandler {
    private static final String TAG = BroadcastsIntentHandler.class.getName();
    private static BroadcastsIntentHandler instance;

    /**
     * dispatch iterates a snapshot, so a listener may add or remove listeners while it runs; such
     * changes affect only the next intent.
     */
    private final List<BroadcastedIntentEventListener> listeners = new CopyOnWriteArrayList<>();

    private BroadcastsIntentHandler() {
    }

    public static synchronized BroadcastsIntentHandler getInstance() {
        if (instance == null) {
            instance = new BroadcastsIntentHandler();
        }
        return instance;
    }

    public static synchronized void close() {
        if (instance != null) {
            // Cleared so that anyone still holding the old instance dispatches to nobody.
            instance.listeners.clear();
            instance = null;
        }
    }

    public static synchronized void close(BroadcastedIntentEventListener listener) {
        if (instance != null) {
            instance.listeners.remove(listener);
        }
    }

    /**
     * A listener that is already registered is not added twice, so it hears each intent once.
     */
    public void addBroadcastedIntentEventListener(BroadcastedIntentEventListener listener) {
        // Duplicates are judged by the listener's equals.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Called by IntentBroadcastReceiverGateway for every received intent.
     */
    void dispatch(Intent intent) {
        // Listeners run one after another on the caller's thread; an exception from one stops the
        // rest for this intent.
        Logger.log(Logger.LogLevel.OTHER, TAG, "dispatch(): " + intent.getAction() + " to " + listeners.size() + " listener(s)");
        for (BroadcastedIntentEventListener listener : listeners) {
            listener.newBroadcastIntentArrived(intent);
        }
    }
}
