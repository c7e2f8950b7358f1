package com.obrolio.logging;

import android.content.Context;
import android.util.Log;

import com.obrolio.utils.Preferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The launcher's logger: writes to android.util.Log and to the rotating log files of LogCollector.
 * Lines are filtered by level groups; the enabled groups are kept in the preferences (remote
 * commands switch them), and while none are stored every level logs.
 */
public class Logger {

    private static final String PREF_KEY_LOG_GROUPS = "PREF_KEY_LOG_GROUPS";

    /**
     * Enabled group names as stored; null while every level logs.
     */
    private static Set<String> enabledGroups;
    /**
     * Tells "not read yet" from "read, none stored", since enabledGroups is null in both cases.
     */
    private static boolean groupsLoaded = false;

    public enum LogDirection {
        SESSION
    }

    public enum LogLevel {
        OTHER,
        SERVICE,
        INFO,
        EXCEPTION,
        ACTIVITY,
        APPLICATION_LIFECYCLE,
        SESSION_TREE,
        GNVALUE,
        REPLICATION,
        DATABASE,
        ACTION,
        SPEED,
        CONNECTION;

        /**
         * The level with this name in any letter case, e.g. "gnvalue" gives GNVALUE; null for an
         * unknown name.
         */
        public static LogLevel fromString(String name) {
            // A null name matches no level and gives null.
            for (LogLevel level : values()) {
                if (level.name().equalsIgnoreCase(name)) {
                    return level;
                }
            }
            return null;
        }
    }

    public static void log(LogLevel level, String tag, String msg) {
        if (isEnabled(level)) {
            // EXCEPTION reaches logcat as ERROR and all other levels as INFO; debug() uses DEBUG
            // under the OTHER group.
            write(level == LogLevel.EXCEPTION ? Log.ERROR : Log.INFO, level, tag, msg);
        }
    }

    public static void log(String tag, String msg) {
        log(LogLevel.OTHER, tag, msg);
    }

    /**
     * Marks the start of a session (one launcher start) in the log.
     */
    public static void logSession(String tag, LogDirection direction, LogLevel level) {
        // Goes through the level filter like any other line.
        log(level, tag, "----- " + direction.name() + " " + LaunchInfo.describe() + " -----");
    }

    public static void logMessage(String tag, String msg) {
        log(LogLevel.INFO, tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (isEnabled(LogLevel.OTHER)) {
            write(Log.DEBUG, LogLevel.OTHER, tag, msg);
        }
    }

    public static synchronized void enableGroup(Context context, LogLevel level) {
        Set<String> groups = currentGroups();
        groups.add(level.name());
        saveGroups(groups);
    }

    public static synchronized void disableGroup(Context context, LogLevel level) {
        Set<String> groups = currentGroups();
        groups.remove(level.name());
        saveGroups(groups);
    }

    /**
     * Drops the stored groups, so every level logs again.
     */
    public static synchronized void clearGroups(Context context) {
        Preferences.remove(PREF_KEY_LOG_GROUPS);
        enabledGroups = null;
        // Nothing is stored now, so isEnabled need not read the preferences again.
        groupsLoaded = true;
    }

    private static void write(int priority, LogLevel level, String tag, String msg) {
        // A null msg is logged as "null".
        String text = String.valueOf(msg);
        Log.println(priority, tag, text);
        LogCollector.add(level.name() + "/" + tag + ": " + text);
    }

    private static synchronized boolean isEnabled(LogLevel level) {
        if (!groupsLoaded) {
            Set<String> stored = Preferences.getStringSet(PREF_KEY_LOG_GROUPS, null);
            // A copy, so later edits do not touch the set Preferences returned.
            enabledGroups = stored == null ? null : new HashSet<>(stored);
            groupsLoaded = true;
        }
        // Groups are matched by enum name; a stored name that matches no level is never matched.
        return enabledGroups == null || enabledGroups.contains(level.name());
    }

    /**
     * A modifiable copy of the enabled groups; all levels while none are stored.
     */
    private static Set<String> currentGroups() {
        // Called only to load the stored groups on first use.
        isEnabled(LogLevel.OTHER);
        Set<String> groups = new HashSet<>();
        // With none stored, start from all levels, so disabling SPEED then stores the 12 other
        // names and every other level keeps logging.
        if (enabledGroups == null) {
            for (LogLevel level : LogLevel.values()) {
                groups.add(level.name());
            }
        } else {
            groups.addAll(enabledGroups);
        }
        return groups;
    }

    private static void saveGroups(Set<String> groups) {
        Preferences.putStringSet(PREF_KEY_LOG_GROUPS, groups);
        // The set comes fresh from currentGroups, so it is not shared with any caller.
        enabledGroups = groups;
    }
}
