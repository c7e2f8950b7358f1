package com.obrolio.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Numeric ids for resource keys ("@string/$name" -> id); empty unless something registers ids.
 */
public class ResourceIds {

    /**
     * Public, mutable and not synchronized; every reader and writer shares this one map.
     */
    public static Map<String, Integer> ids = new HashMap<>();
}
