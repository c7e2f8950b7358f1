package com.obrolio.android.service.listeners;

import android.content.Intent;

/**
 * Receives the NFC intents the activity gets.
 */
public interface NfcIntentListener {
    /**
     * Called once for each NFC intent, with the intent as received.
     */
    void onNfcIntent(Intent intent);
}
