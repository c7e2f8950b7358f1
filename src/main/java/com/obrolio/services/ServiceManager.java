package com.obrolio.services;

import com.obrolio.actions.ActionHandler;
import com.obrolio.logging.Logger;

import java.util.Map;
import java.util.HashMap;

/**
 * Registry of the widget services that run for the current screens: results waiting for an
 * activity result, active services by name and trigger services (e.g. NFC) by trigger type.
 */
public class ServiceManager {
    private static final String TAG = ServiceManager.class.getName();
    private static ServiceManager instance;

    /**
     * The maps are handed out live and are unsynchronized: callers change them directly, so use
     * them from one thread.
     */
    private final Map<String, Object> pendingResults = new HashMap<>();
    private final Map<String, Object> activeServices = new HashMap<>();
    /**
     * Inner maps are keyed by service name per trigger type; this class never creates them.
     */
    private final Map<ActionHandler.TriggerType, Map<String, Object>> triggerServices = new HashMap<>();

    private ServiceManager() {
    }

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    public Map<String, Object> getPendingResults() {
        return pendingResults;
    }

    public Map<String, Object> getActiveServices() {
        return activeServices;
    }

    public Map<ActionHandler.TriggerType, Map<String, Object>> getTriggerServices() {
        return triggerServices;
    }

    /**
     * Clears contents only: the maps keep their identity, so references taken earlier see them
     * empty.
     */
    public void stopAll() {
        pendingResults.clear();
        activeServices.clear();
        triggerServices.clear();
        Logger.log(Logger.LogLevel.SERVICE, TAG, "stopAll()");
    }
}
