/*
 * Static wrapper around Android SharedPreferences. Each get, put and remove first calls
 * selectPrefs to point the shared static prefs field at a file, then reads or edits through it. In
 * the prefName-taking methods both branches select the default file, so prefName does not change
 * which file is used. Writes go through commit(), which completes the disk write before returning.
 * getDebugParams dumps every stored value as text or HTML for bug reports and masks a few
 * credential keys.
 */
package com.obrolio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;

import java.util.Map;
import java.util.Set;

public class Preferences {

    /**
     * Sentinel name: when passed to selectPrefs it picks PreferenceManager's default file instead
     * of a named private file.
     */
    public static String DEFAULT_PREFERENCES = "---DEFAULT_PREFERENCES_AG---"; //only this preferences can be used to read data
    /**
     * The file chosen by the most recent selectPrefs call, or set lazily by getDebugParams; each
     * accessor reads it immediately after selecting it.
     */
    private static SharedPreferences prefs;

    /**
     * Requires ObrolioLauncherApplication.instance to be set; calling before the application is
     * created throws a NullPointerException.
     */
    private static void selectPrefs(String name) {
        // Any other name opens a private named file through getSharedPreferences.
        if (name.equals(DEFAULT_PREFERENCES)) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ObrolioLauncherApplication.instance.getApplicationContext());
        } else {
            prefs = ObrolioLauncherApplication.instance.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }

    public static String getString(String prefName, String key, String def) {

        //any name other than DEFAULT_PREFERENCES falls back to the default preferences
        if (!prefName.equals(DEFAULT_PREFERENCES)) {
            selectPrefs(DEFAULT_PREFERENCES);
        } else {
            selectPrefs(prefName);
        }

        // def is returned when the key is absent; a stored value of another type makes getString
        // throw ClassCastException.
        return prefs.getString(key, def);
    }

    public static String getString(String key, String def) {
        return getString(DEFAULT_PREFERENCES, key, def);
    }

    public static Boolean getBoolean(String prefName, String key, Boolean def) {

        //any name other than DEFAULT_PREFERENCES falls back to the default preferences
        if (!prefName.equals(DEFAULT_PREFERENCES)) {
            selectPrefs(DEFAULT_PREFERENCES);
        } else {
            selectPrefs(prefName);
        }

        // def is unboxed for the underlying call, so a null Boolean default throws
        // NullPointerException.
        return prefs.getBoolean(key, def);
    }

    public static Boolean getBoolean(String key, Boolean def) {
        return getBoolean(DEFAULT_PREFERENCES, key, def);
    }

    public static int getInt(String prefName, String key, Integer def) {

        //any name other than DEFAULT_PREFERENCES falls back to the default preferences
        if (!prefName.equals(DEFAULT_PREFERENCES)) {
            selectPrefs(DEFAULT_PREFERENCES);
        } else {
            selectPrefs(prefName);
        }

        // The Integer default is unboxed, so passing null throws NullPointerException.
        return prefs.getInt(key, def);
    }

    public static int getInt(String key, Integer def) {
        return getInt(DEFAULT_PREFERENCES, key, def);
    }

    public static Long getLong(String prefName, String key, Long def) {

        //any name other than DEFAULT_PREFERENCES falls back to the default preferences
        if (!prefName.equals(DEFAULT_PREFERENCES)) {
            selectPrefs(DEFAULT_PREFERENCES);
        } else {
            selectPrefs(prefName);
        }

        // The Long default is unboxed, so passing null throws NullPointerException.
        return prefs.getLong(key, def);
    }

    public static Long getLong(String key, Long def) {
        return getLong(DEFAULT_PREFERENCES, key, def);
    }

    public static void putString(String prefName, String key, String value) {

        //any name other than DEFAULT_PREFERENCES falls back to the default preferences
        if (!prefName.equals(DEFAULT_PREFERENCES)) {
            selectPrefs(DEFAULT_PREFERENCES);
        } else {
            selectPrefs(prefName);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit() blocks until the value is written.
        editor.commit();
    }

    public static void putString(String key, String value) {
        putString(DEFAULT_PREFERENCES, key, value);
    }

    public static void putInt(String prefName, String key, int value) {

        //any name other than DEFAULT_PREFERENCES falls back to the default preferences
        if (!prefName.equals(DEFAULT_PREFERENCES)) {
            selectPrefs(DEFAULT_PREFERENCES);
        } else {
            selectPrefs(prefName);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putInt(String key, int value) {
        putInt(DEFAULT_PREFERENCES, key, value);
    }

    public static void putBoolean(String prefName, String key, boolean value) {

        //any name other than DEFAULT_PREFERENCES falls back to the default preferences
        if (!prefName.equals(DEFAULT_PREFERENCES)) {
            selectPrefs(DEFAULT_PREFERENCES);
        } else {
            selectPrefs(prefName);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putBoolean(String key, boolean value) {
        putBoolean(DEFAULT_PREFERENCES, key, value);
    }

    public static void putLong(String prefName, String key, Long value) {

        //any name other than DEFAULT_PREFERENCES falls back to the default preferences
        if (!prefName.equals(DEFAULT_PREFERENCES)) {
            selectPrefs(DEFAULT_PREFERENCES);
        } else {
            selectPrefs(prefName);
        }
        SharedPreferences.Editor editor = prefs.edit();
        // A null value throws NullPointerException when unboxed to long for the editor.
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putLong(String key, Long value) {
        putLong(DEFAULT_PREFERENCES, key, value);
    }

    /**
     * Queues every matching removal in one editor and commits once, so the keys disappear
     * together. An empty prefix matches every key and clears the file.
     */
    public static void removeByPrefix(String prefName, String prefix) {
        //any name other than DEFAULT_PREFERENCES falls back to the default preferences
        if (!prefName.equals(DEFAULT_PREFERENCES)) {
            selectPrefs(DEFAULT_PREFERENCES);
        } else {
            selectPrefs(prefName);
        }
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> keys = prefs.getAll().keySet();
        for (String k : keys) {
            if (k.startsWith(prefix)) {
                editor.remove(k);
            }
        }
        editor.commit();
    }

    public static void removeByPrefix(String prefix) {
        removeByPrefix(DEFAULT_PREFERENCES, prefix);
    }

    /**
     * Takes the key first and prefName second, the reverse of the other methods. It commits even
     * when the key is absent.
     */
    public static void remove(String key, String prefName) {
        //any name other than DEFAULT_PREFERENCES falls back to the default preferences
        if (!prefName.equals(DEFAULT_PREFERENCES)) {
            selectPrefs(DEFAULT_PREFERENCES);
        } else {
            selectPrefs(prefName);
        }
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> keys = prefs.getAll().keySet();

        if (keys.contains(key)) {
            editor.remove(key);
        }
        editor.commit();
    }

    public static void remove(String key) {
        remove(key, DEFAULT_PREFERENCES);
    }

    /**
     * Scans all stored keys; an empty prefix returns true whenever the file holds any entry.
     */
    public static boolean hasKeyWithPrefix(String prefName, String prefix) {
        //any name other than DEFAULT_PREFERENCES falls back to the default preferences
        if (!prefName.equals(DEFAULT_PREFERENCES)) {
            selectPrefs(DEFAULT_PREFERENCES);
        } else {
            selectPrefs(prefName);
        }
        Set<String> keys = prefs.getAll().keySet();

        for (String k : keys) {
            if (k.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasKeyWithPrefix(String prefix) {
        return hasKeyWithPrefix(DEFAULT_PREFERENCES, prefix);
    }

    /**
     * The passed context is used only when prefs was never selected; otherwise the file prefs
     * currently points at is read. isScreen true separates lines with <br> for display, and false
     * uses newlines, as in the params file BugReportHandler writes.
     */
    public static String getDebugParams(Context context, Boolean isScreen) {

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        String header = "***PARAMETERS***" + (isScreen ? "<br>" : "\n");

        try {
            // If the package cannot be found, the version line is silently omitted.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            header += "Application version => " + version + (isScreen ? "<br>" : "\n");
        } catch (PackageManager.NameNotFoundException e) {
        }

        Map<String, ?> data = prefs.getAll();
        if (data.size() > 0) {
            for (String key : data.keySet()) {

                try {
                    // These four keys are printed as ***** so their values stay out of reports. A
                    // failure on any one entry, such as a null value on toString, drops only that
                    // entry.
                    if (key.equals("edit_password") || key.equals("securitycode")
                            || key.equals("edit_password_blackbox") ||
                            key.equals("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD")) {
                        header += key + " => *****" + (isScreen ? "<br>" : "\n");
                    } else {
                        header += key + " => " + data.get(key).toString() + (isScreen ? "<br>" : "\n");
                    }

                } catch (Exception ex) {
                }

            }
        }

        return header;
    }

    /**
     * Logs under tag TMP at CONNECTION level, then writes to the default file.
     */
    public static void putStringSet(String key, Set<String> set) {
        Logger.log(Logger.LogLevel.CONNECTION, "TMP", "changing settings");

        selectPrefs(DEFAULT_PREFERENCES);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, set);
        editor.commit();
    }

    /**
     * Returns the given set when the key is absent.
     */
    public static Set<String> getStringSet(String key, Set<String> set) {
        selectPrefs(DEFAULT_PREFERENCES);
        return prefs.getStringSet(key, set);
    }
}
