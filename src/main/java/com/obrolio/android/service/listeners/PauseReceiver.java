package com.obrolio.android.service.listeners;

/**
 * Told when LayoutActivity pauses or its window loses focus.
 */
public interface PauseReceiver {
    /**
     * Pause and focus loss both call this, so it may run twice.
     */
    void onPauseReceived();
}
