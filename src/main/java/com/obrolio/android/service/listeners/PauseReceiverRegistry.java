package com.obrolio.android.service.listeners;

/**
 * Keeps the receivers told about pauses (implemented by LayoutActivity).
 */
public interface PauseReceiverRegistry {
    /**
     * The receiver is told about every pause after it is added.
     */
    void addPauseReceiver(PauseReceiver receiver);
}
