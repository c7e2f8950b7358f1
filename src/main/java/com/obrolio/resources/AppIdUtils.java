package com.obrolio.resources;

/**
 * Tells the launcher's own app ids from sub-app ids.
 */
public class AppIdUtils {

    public static boolean isLauncherApp(String appId) {
        // Constant first, so a null appId gives false.
        return "$defaultApp".equals(appId) || "com.obrolio".equals(appId);
    }
}
