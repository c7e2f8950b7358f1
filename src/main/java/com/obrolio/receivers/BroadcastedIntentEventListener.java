package com.obrolio.receivers;

import android.content.Intent;

/**
 * Listener for the launcher's com.obrolio.* broadcasts, which IntentBroadcastReceiverGateway
 * receives and BroadcastsIntentHandler forwards.
 */
public interface BroadcastedIntentEventListener {

    /**
     * Called once per received intent, in the order the listeners were registered.
     */
    void newBroadcastIntentArrived(Intent intent);
}
