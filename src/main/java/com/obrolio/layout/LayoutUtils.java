package com.obrolio.layout;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Registry of root screens (the children of a FragmentViewPager) by view id, in the order they
 * were parsed. Screens declared in activity.xml are static: they stay for the activity's life.
 */
public class LayoutUtils {

    /**
     * Insertion order is parse order, which RootIdsLoader uses as page order. Re-adding an
     * existing id keeps its first position.
     */
    private static final Map<Integer, View> screens = new LinkedHashMap<>();
    private static final Set<Integer> staticScreens = new HashSet<>();

    /**
     * Registers a root screen; called by LayoutParser.
     */
    static synchronized void addScreen(View screen, boolean isStatic) {
        // A screen with an id already present replaces the earlier view.
        screens.put(screen.getId(), screen);
        if (isStatic) {
            staticScreens.add(screen.getId());
        }
    }

    /**
     * The screen with this view id, or null if unknown.
     */
    public static synchronized View getScreenView(int id) {
        return screens.get(id);
    }

    public static synchronized Collection<View> getScreens() {
        // Returns a copy, so callers can iterate while screens are added or removed.
        return new ArrayList<>(screens.values());
    }

    public static synchronized boolean isStaticScreen(int id) {
        return staticScreens.contains(id);
    }

    public static synchronized void removeScreen(int id) {
        // Both sets are cleared, so a reused id is not left marked static.
        screens.remove(id);
        staticScreens.remove(id);
    }

    public static synchronized void clearScreens() {
        screens.clear();
        staticScreens.clear();
    }
}
