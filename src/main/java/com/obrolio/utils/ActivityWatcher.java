package com.obrolio.utils;

import android.app.Activity;

import com.obrolio.logging.Logger;

/**
 * Remembers the activity that was resumed last.
 */
public class ActivityWatcher {
    private static final String TAG = ActivityWatcher.class.getName();
    private static Activity resumedActivity;

    public static void onResumed(Activity activity) {
        // Each resume overwrites it; nothing here clears it.
        resumedActivity = activity;
        // A null activity throws here, after the field is already set.
        Logger.log(Logger.LogLevel.ACTIVITY, TAG, "resumed: " + activity.getClass().getSimpleName());
    }
}
