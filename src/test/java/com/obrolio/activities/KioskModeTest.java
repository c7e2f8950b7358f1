package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.couchbase.lite.Database;
import com.obrolio.layout.LayoutUtils;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.CommandExecutor;
import com.obrolio.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.Map;

/**
 * Kiosk mode by remote command: enableKioskMode makes KioskActivity the home screen,
 * disableKioskMode takes that back.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskModeTest {
    @After
    public void tearDown() {
        LayoutUtils.clearScreens(); // the activity is not destroyed, and its screens are static
    }

    @Test
    public void enableMakesKioskTheHomeScreenAndDisableTakesItBack() {
        Preferences.putString("PREF_SERIAL_IMEI", "273000000000001");
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
        LaunchFlow flow = new LaunchFlow();
        // The launcher has finished starting before any command is run.
        assertNotNull(flow.runUntil(LayoutActivity.class, "tvLoginTitle", 10000));
        // usage access granted: the device has usage stats to show
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName("com.obrolio").setFirstTimeStamp(1).setLastTimeStamp(2).build());
        StorageManager.getInstance().getCouchDb().getDatabase("system").delete(); // left by earlier tests

        // "1234" reaches the command as its commandParams.
        run("enableKioskMode", "1234");
        // Read through the package manager, so enabling has to change which activity HOME resolves
        // to.
        assertEquals(KioskActivity.class.getName(), home());

        run("disableKioskMode", "");
        // This also passes when nothing resolves HOME and home() returns null.
        assertNotEquals(KioskActivity.class.getName(), home());
    }

    /** Runs the command as the replicator pulls it and the command cycle runs it. */
    private static void run(String command, String params) {
        Database system = StorageManager.getInstance().getCouchDb().getDatabase("system");
        // Ids follow the command name, e.g. "cmd_enableKioskMode"; the prepared command links to
        // it through commandId.
        system.createDocument("cmd_" + command).putProperties(Map.of("table", "LauncherCommands", "id", command));
        system.createDocument("prep_" + command).putProperties(Map.of("table", "LauncherPreparedCommands", "commandId", "cmd_" + command,
                "active", true, "eventType", "IMMEDIATELY", "commandParams", params));
        new CommandExecutor().executePreparedCommands("IMMEDIATELY");
        // Work the command posted to the main thread runs before home() is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that HOME resolves to, or null. */
    private static String home() {
        ResolveInfo home = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        return home == null ? null : home.activityInfo.name;
    }
}
