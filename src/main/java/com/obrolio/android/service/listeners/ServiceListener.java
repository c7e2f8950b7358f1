package com.obrolio.android.service.listeners;

/**
 * Marker for listeners that LayoutActivity keeps for the services it runs.
 */
public interface ServiceListener {
}
