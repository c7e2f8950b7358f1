package com.obrolio.storage.local.cache.tables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Query result cache, dropped on every layout activity creation.
 */
public class QueryCache {
    /**
     * ConcurrentHashMap: clear may run while other threads read; null keys and values are not
     * allowed.
     */
    private static final Map<String, Object> results = new ConcurrentHashMap<>();

    public static void clear() {
        results.clear();
    }
}
