package com.obrolio.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.obrolio.layout.FragmentViewPager;
import com.obrolio.layout.LayoutParser;
import com.obrolio.localization.Localizer;
import com.obrolio.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * View-tree helpers for layouts built by LayoutParser (views tagged with their XML attributes).
 */
public class ViewUtils {

    private static final String TAG = ViewUtils.class.getName();

    /**
     * The container overlays are put on: the first RelativeLayout of the loaded layout outside
     * the pager's screens (searched breadth-first), else the layout's root itself.
     */
    public static ViewGroup findRootContainer(ViewGroup root) {
        List<ViewGroup> level = new ArrayList<>();
        level.add(root);
        // The search is breadth-first, so a shallower RelativeLayout wins over a deeper one, and
        // at equal depth the earlier child wins.
        while (!level.isEmpty()) {
            List<ViewGroup> next = new ArrayList<>();
            for (ViewGroup group : level) {
                // This is tested before the pager check and on root too, so a RelativeLayout root
                // is returned at once.
                if (group instanceof RelativeLayout) {
                    return group;
                }
                if (group instanceof FragmentViewPager) {
                    // The pager's subtree is not searched, so a RelativeLayout inside a screen is
                    // never chosen.
                    continue;
                }
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i) instanceof ViewGroup) {
                        next.add((ViewGroup) group.getChildAt(i));
                    }
                }
            }
            level = next;
        }
        return root;
    }

    /**
     * Checks a layout before it is parsed: a missing or empty layout is logged.
     */
    public static void preprocessXml(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            // This only logs; nothing here stops the parse.
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Layout XML is missing or empty");
        }
    }

    /**
     * Adds every descendant of the group (not the group itself) to the list and returns it.
     */
    public static ArrayList<View> collectViews(ViewGroup group, ArrayList<View> views) {
        // Pre-order: each parent precedes its descendants. The list is appended to, not cleared.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            views.add(child);
            if (child instanceof ViewGroup) {
                collectViews((ViewGroup) child, views);
            }
        }
        return views;
    }

    /**
     * The views of one screen: its descendants, leaving out other root screens (ids in rootIds)
     * nested in it.
     */
    public static List<View> getScreenWidgets(ArrayList<Integer> rootIds, View screen) {
        List<View> widgets = new ArrayList<>();
        if (screen instanceof ViewGroup) {
            addWidgets(rootIds, (ViewGroup) screen, widgets);
        }
        return widgets;
    }

    private static void addWidgets(ArrayList<Integer> rootIds, ViewGroup group, List<View> widgets) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A nested root screen is skipped with its whole subtree; null rootIds excludes
            // nothing.
            if (rootIds != null && rootIds.contains(child.getId())) {
                continue;
            }
            widgets.add(child);
            if (child instanceof ViewGroup) {
                addWidgets(rootIds, (ViewGroup) child, widgets);
            }
        }
    }

    /**
     * The view (the given one or a descendant) declared with android:id "@+id/name", or null.
     */
    public static View findWidgetByName(View view, String name) {
        if (view == null) {
            return null;
        }
        // The id comes from the XML attributes in the tag, not from View.getId().
        String id = ArrayUtils.getValue("android:id", view.getTag());
        // Everything after the first '/' counts: "@+id/name" and "@id/name" both give "name", and
        // an id without '/' is compared whole.
        if (id != null && id.substring(id.indexOf('/') + 1).equals(name)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first: the first match in child order wins.
                View found = findWidgetByName(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Parses control/fileName of the running app with the given parser (its ids go to the
     * parser's id table) and adds the view to parent. An AdapterView parent only lends its
     * context: it adds its rows itself. s is not used by plain layouts. Null if the file is
     * missing or cannot be parsed.
     */
    public static View inflateView(LayoutParser parser, String s, String fileName, ViewGroup parent) {
        String xml = Localizer.getInstance().getLayoutXml(fileName);
        if (xml == null) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Layout not found: control/" + fileName);
            return null;
        }
        View view = parser.parse(fileName, xml);
        // AdapterView.addView throws UnsupportedOperationException, hence the exclusion.
        if (view != null && parent != null && !(parent instanceof AdapterView)) {
            parent.addView(view);
        }
        return view;
    }
}
