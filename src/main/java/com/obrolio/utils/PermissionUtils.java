package com.obrolio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions of the current activity (StorageManager's), falling back to the
 * application context for checks.
 */
public class PermissionUtils {
    private static final String TAG = PermissionUtils.class.getName();
    private static final String PREF_FIRST_PERMISSIONS_GRANTED = "PREF_KEY_FIRST_PERMISSIONS_GRANTED";

    public static boolean hasPermission(Context context, String permission) {
        // checkSelfPermission needs API 23 or later.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionDenied(Context context, String permission) {
        return !hasPermission(context, permission);
    }

    /**
     * True when there are results and every one of them is PERMISSION_GRANTED.
     */
    public static boolean allPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
        // Android delivers empty arrays when a request was interrupted, and that counts as not
        // granted. requestCode and permissions are not checked.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks, once, that the launcher's permissions were granted for the first time.
     */
    public static void onFirstPermissionsGranted() {
        // The flag is stored in preferences, so later calls, even after a restart, return without
        // logging.
        if (Preferences.getBoolean(PREF_FIRST_PERMISSIONS_GRANTED, false)) {
            return;
        }
        Preferences.putBoolean(PREF_FIRST_PERMISSIONS_GRANTED, true);
        Logger.log(Logger.LogLevel.OTHER, TAG, "first permissions granted");
    }

    /**
     * The permissions of the list that are not granted yet; never null.
     */
    public static List<String> getMissingPermissions(String[] permissions) {
        // Checks use StorageManager's context, not the activity.
        Context context = StorageManager.getInstance().getContext();
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Null entries are skipped, not reported as missing.
            if (permission != null && !hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Returns true when nothing is missing; otherwise asks the current activity for the missing
     * permissions (the answer comes to its onRequestPermissionsResult) and returns false.
     */
    public static boolean requestMissingPermissions(final int requestCode, String[] permissions) {
        List<String> missing = getMissingPermissions(permissions);
        if (missing.isEmpty()) {
            return true;
        }
        final Activity activity = currentActivity();
        final String[] request = missing.toArray(new String[0]);
        // This is logged before the activity check, so the log can show a request that was never
        // made.
        Logger.log(Logger.LogLevel.OTHER, TAG, "requesting permissions: " + missing);
        if (activity == null) {
            // Without an activity the result looks like a pending request: false, with no result
            // callback to follow.
            return false;
        }
        // The answer arrives later, after this method has already returned false.
        activity.runOnUiThread(() -> activity.requestPermissions(request, requestCode));
        return false;
    }

    public static void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Bounded by both lengths, so arrays of unequal size do not throw.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            Logger.log(Logger.LogLevel.OTHER, TAG, "permission result (" + requestCode + "): " + permissions[i] + " "
                    + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
        }
    }

    private static Activity currentActivity() {
        return StorageManager.getInstance().getActivity();
    }
}
