package com.obrolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppFolders;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * restoreApp (reinstallApp's command): the app's package stored in the "system" store is written
 * into the given temporary file and installed from it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {
    private File startLayout;
    private File tmpZip;

    @Before
    public void setUp() throws Exception {
        StorageManager.init(RuntimeEnvironment.getApplication());
        // The folder is deleted first, so the app holds only the file written below.
        FileUtils.deleteDirectory(AppFolders.getAppFolder(new ObrolioApp("crm")));
        startLayout = new File(AppFolders.getAppFolder(new ObrolioApp("crm")), "layout/start.xml");
        // This local change must be overwritten by the restore.
        FileUtils.writeStringToFile(startLayout, "changed on the device", StandardCharsets.UTF_8);
        // restoreApp writes the stored package to this file; the file must be gone afterwards.
        tmpZip = AppFolders.getTmpFolder().getFile("$appId.zip");
    }

    @Test
    public void restoreAppInstallsTheStoredPackageThroughTheTemporaryFile() throws Exception {
        // The stored package is a zip with one entry, written where the "system" store keeps crm.
        File stored = StorageManager.getInstance().getStorage("system").getApp("crm");
        stored.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(stored))) {
            zip.putNextEntry(new ZipEntry("layout/start.xml"));
            zip.write("as published".getBytes(StandardCharsets.UTF_8));
        }

        AppStorage.restoreApp(tmpZip, "crm", false, true);

        assertEquals("as published", FileUtils.readFileToString(startLayout, StandardCharsets.UTF_8));
        assertFalse(tmpZip.exists());
    }

    @Test
    public void restoreAppWithoutStoredPackageLeavesTheApp() throws Exception {
        // With no stored package, restoreApp throws IOException and the app's files stay as they
        // were.
        assertThrows(IOException.class, () -> AppStorage.restoreApp(tmpZip, "crm", true, true));

        assertEquals("changed on the device", FileUtils.readFileToString(startLayout, StandardCharsets.UTF_8));
    }
}
