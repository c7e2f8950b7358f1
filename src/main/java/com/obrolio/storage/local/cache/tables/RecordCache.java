package com.obrolio.storage.local.cache.tables;

import java.util.HashMap;
import java.util.Map;

/**
 * Record cache, emptied when an app closes.
 */
public class RecordCache {
    /**
     * A plain HashMap with no locking; callers on several threads must coordinate.
     */
    public static Map<String, Object> entries = new HashMap<>();
}
