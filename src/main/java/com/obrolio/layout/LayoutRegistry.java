package com.obrolio.layout;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the layouts LayoutParser has loaded (file name -> root view). Reset when a
 * LayoutActivity is created.
 */
public class LayoutRegistry {

    private static final Map<String, View> layouts = new HashMap<>();

    /**
     * Records a parsed layout; called by LayoutParser.
     */
    static synchronized void register(String fileName, View root) {
        // Only the last root per file name is kept.
        layouts.put(fileName, root);
    }

    public static synchronized void reset() {
        layouts.clear();
    }
}
