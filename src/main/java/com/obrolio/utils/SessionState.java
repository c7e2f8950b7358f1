package com.obrolio.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-activity session state: values kept while one LayoutActivity runs. init() starts a
 * session when the activity is created, reset() empties it when its configuration is (re)loaded.
 */
public class SessionState {

    /**
     * One map serves the whole process, and init and reset both empty it under the class lock.
     */
    private static final Map<String, Object> values = new HashMap<>();

    public static synchronized void init() {
        values.clear();
    }

    public static synchronized void reset() {
        values.clear();
    }
}
