package com.obrolio.android.service.listeners;

/**
 * Keeps service listeners (implemented by LayoutActivity).
 */
public interface ServiceListenerRegistry {
    /**
     * The listener is kept for the services the activity runs.
     */
    void addServiceListener(ServiceListener listener);
}
