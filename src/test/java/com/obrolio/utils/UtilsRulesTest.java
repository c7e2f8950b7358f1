package com.obrolio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        assertEquals("Mittwoch, 15. November 2023 07:13",
                DateUtils.format(INSTANT, "EEEE, d. MMMM yyyy HH:mm", Locale.GERMAN, TimeZone.getTimeZone("Asia/Tokyo")));

        Locale oldLocale = Locale.getDefault();
        TimeZone oldZone = TimeZone.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            assertEquals("mardi 17:13", DateUtils.format(INSTANT, "EEEE HH:mm", null, null));
        } finally {
            Locale.setDefault(oldLocale);
            TimeZone.setDefault(oldZone);
        }
    }

    @Test
    public void readsNamedValueAndNullForMissingName() throws Exception {
        File strings = new File(temporaryFolder.newFolder("values"), "strings.xml");
        Files.write(strings.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + "    <string name=\"appName\">Inventory</string>\n"
                + "    <item name=\"inventory\">Stock</item>\n"
                + "</resources>\n").getBytes(StandardCharsets.UTF_8));

        assertEquals("Stock", StringsXmlReader.readValue(strings, "inventory"));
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
        ZipArchiver.zip(second, archive);

        try (ZipFile zip = new ZipFile(archive)) {
            assertEquals(2, zip.size());
            assertEquals("one", entryText(zip, "first.txt"));
            assertEquals("two", entryText(zip, "second.txt"));
        }
    }

    @Test
    public void removeByPrefixRemovesOnlyMatchingKeys() {
        Preferences.putString("$module:inventory", "x");
        Preferences.putInt("$module:stock", 1);
        Preferences.putString("module:other", "y");
        assertTrue(Preferences.hasKeyWithPrefix("$module:"));

        Preferences.removeByPrefix("$module:");

        assertFalse(Preferences.hasKeyWithPrefix("$module:"));
        assertEquals("y", Preferences.getString("module:other", null));
    }

    @Test
    public void formatBytesTruncatesToUnitsWithThousandsSeparators() {
        assertEquals("1,023", DeviceInfo.formatBytes(1023));
        assertEquals("1,023KB", DeviceInfo.formatBytes(1024 * 1024 - 1));
        assertEquals("5,120MB", DeviceInfo.formatBytes(5_368_709_120L));
    }

    @Test
    public void densityIsTheBucketWhoseUpperBoundCoversTheDpi() {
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
    public void resolvesPackageNamesOfApps() {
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
