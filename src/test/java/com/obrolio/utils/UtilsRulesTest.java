package com.obrolio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppFolders;
import com.obrolio.storage.StorageManager;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipFile;

/**
 * Rules of the small utilities: date formatting, values XML lookup, appending to a zip archive,
 * prefix removal in the preferences, byte and density formatting, and app id -> package name.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /** 2023-11-14T22:13:20Z. */
    private static final long INSTANT = 1_700_000_000_000L;

    @Test
    public void formatsInGivenLocaleAndZoneAndFallsBackToDefaults() {
        // The instant is 22:13 UTC. Tokyo is nine hours ahead with no daylight saving, so it reads
        // 07:13 on the following day, a Wednesday.
        assertEquals("Mittwoch, 15. November 2023 07:13",
                DateUtils.format(INSTANT, "EEEE, d. MMMM yyyy HH:mm", Locale.GERMAN, TimeZone.getTimeZone("Asia/Tokyo")));

        // Default locale and zone are JVM-wide, so they are saved here and restored in finally.
        // Otherwise later tests would run in French and New York time.
        Locale oldLocale = Locale.getDefault();
        TimeZone oldZone = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // Null locale and zone fall back to the defaults set just above. New York is five
            // hours behind UTC at this instant, which gives 17:13 on the same Tuesday.
            assertEquals("mardi 17:13", DateUtils.format(INSTANT, "EEEE HH:mm", null, null));
        } finally {
            Locale.setDefault(oldLocale);
            TimeZone.setDefault(oldZone);
        }
    }

    @Test
    public void readsNamedValueAndNullForMissingName() throws Exception {
        File strings = new File(temporaryFolder.newFolder("values"), "strings.xml");
        // The name sought sits on an item element, not a string element, so the lookup has to go
        // by the name attribute whatever the element.
        Files.write(strings.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + "    <string name=\"appName\">Inventory</string>\n"
                + "    <item name=\"inventory\">Stock</item>\n"
                + "</resources>\n").getBytes(StandardCharsets.UTF_8));

        assertEquals("Stock", StringsXmlReader.readValue(strings, "inventory"));
        // An absent name gives null, not an exception or an empty string.
        assertNull(StringsXmlReader.readValue(strings, "missing"));
    }

    @Test
    public void zipKeepsEarlierEntriesWhenAddingAnother() throws Exception {
        File first = temporaryFolder.newFile("first.txt");
        File second = temporaryFolder.newFile("second.txt");
        Files.write(first.toPath(), "one".getBytes(StandardCharsets.UTF_8));
        Files.write(second.toPath(), "two".getBytes(StandardCharsets.UTF_8));
        File archive = new File(temporaryFolder.getRoot(), "logs.zip");

        ZipArchiver.zip(first, archive);
        // Zipping into an existing archive adds an entry named after the bare file name and keeps
        // the entry already there.
        ZipArchiver.zip(second, archive);

        try (ZipFile zip = new ZipFile(archive)) {
            assertEquals(2, zip.size());
            assertEquals("one", entryText(zip, "first.txt"));
            assertEquals("two", entryText(zip, "second.txt"));
        }
    }

    @Test
    public void removeByPrefixRemovesOnlyMatchingKeys() {
        // Values of different types under the prefix, a String and an int, must both go.
        Preferences.putString("$module:inventory", "x");
        Preferences.putInt("$module:stock", 1);
        // This key lacks the leading dollar sign, so it has to survive the removal below.
        Preferences.putString("module:other", "y");
        // This is checked first so that the assertion after the removal cannot pass on a store
        // that never held such keys.
        assertTrue(Preferences.hasKeyWithPrefix("$module:"));

        Preferences.removeByPrefix("$module:");

        assertFalse(Preferences.hasKeyWithPrefix("$module:"));
        assertEquals("y", Preferences.getString("module:other", null));
    }

    @Test
    public void formatBytesTruncatesToUnitsWithThousandsSeparators() {
        // A value below 1024 carries no unit. 1,048,575 bytes over 1024 is 1023.999, truncated to
        // 1,023KB. 5,368,709,120 is 5 x 1024^3, shown as 5,120MB rather than in GB.
        assertEquals("1,023", DeviceInfo.formatBytes(1023));
        assertEquals("1,023KB", DeviceInfo.formatBytes(1024 * 1024 - 1));
        assertEquals("5,120MB", DeviceInfo.formatBytes(5_368_709_120L));
    }

    @Test
    public void densityIsTheBucketWhoseUpperBoundCoversTheDpi() {
        // Each dpi goes to the bucket with the next upper bound at or above it. ldpi (120) goes to
        // MDPI (160) and tvdpi (213) to HDPI (240). 320 hits XHDPI exactly, 420 goes to XXHDPI
        // (480) and 560 to XXXHDPI (640). 800 is above every bound and still gives XXXHDPI.
        RuntimeEnvironment.setQualifiers("ldpi");
        assertEquals(DeviceInfo.Density.MDPI, DeviceInfo.getDensity());
        RuntimeEnvironment.setQualifiers("tvdpi");
        assertEquals(DeviceInfo.Density.HDPI, DeviceInfo.getDensity());
        RuntimeEnvironment.setQualifiers("xhdpi");
        assertEquals(DeviceInfo.Density.XHDPI, DeviceInfo.getDensity());
        RuntimeEnvironment.setQualifiers("420dpi");
        assertEquals(DeviceInfo.Density.XXHDPI, DeviceInfo.getDensity());
        RuntimeEnvironment.setQualifiers("560dpi");
        assertEquals(DeviceInfo.Density.XXXHDPI, DeviceInfo.getDensity());
        RuntimeEnvironment.setQualifiers("800dpi");
        assertEquals(DeviceInfo.Density.XXXHDPI, DeviceInfo.getDensity());
    }

    @Test
    public void autoTimeFollowsTheSettingAndNoWifiHardwareIsNotConnected() {
        Context context = StorageManager.getInstance().getContext();
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        assertTrue(DeviceInfo.isAutoTimeEnabled());
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        assertFalse(DeviceInfo.isAutoTimeEnabled());

        // A null WiFi network info means a device without WiFi, and isWifiConnected must then
        // answer false rather than fail.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(DeviceInfo.isWifiConnected());
    }

    @Test
    public void shortcutOfAnAppWithoutShortcutNameShowsItsId() throws Exception {
        ObrolioLauncherApplication.getInstance().setCurrentApp(new ObrolioApp("$defaultApp"));
        File layout = AppFolders.getLayoutFolder(new ObrolioApp("notes"));
        layout.mkdirs();
        Files.write(new File(layout, "start.xml").toPath(), "<LinearLayout />".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(layout, "activity.xml").toPath(), "<LinearLayout />".getBytes(StandardCharsets.UTF_8));
        File strings = AppFolders.getValuesFolder((String) null).getFile("strings.xml");
        strings.getParentFile().mkdirs();
        Files.write(strings.toPath(), "<resources><string name=\"notes\">Notes</string></resources>".getBytes(StandardCharsets.UTF_8));

        AppUtils.addShortcutsForApps(Collections.singletonList("notes"));

        ShortcutManager shortcuts = StorageManager.getInstance().getContext().getSystemService(ShortcutManager.class);
        // The label is the id itself, not "Notes" from the strings file entry of the same name.
        assertEquals("notes", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());
    }

    @Test
    public void resolvesPackageNamesOfApps() {
        // $defaultApp gives the base package. qaPaidTest takes a test segment that inventory does
        // not.
        assertEquals("com.obrolio", AppUtils.resolvePackageName("$defaultApp"));
        assertEquals("com.obrolio.test.qaPaidTest", AppUtils.resolvePackageName("qaPaidTest"));
        assertEquals("com.obrolio.inventory", AppUtils.resolvePackageName("inventory"));
    }

    private static String entryText(ZipFile zip, String name) throws Exception {
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
