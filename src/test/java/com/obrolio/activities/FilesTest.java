package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppFileManager;
import com.obrolio.io.AppFolders;
import com.obrolio.layout.LayoutUtils;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.CommandExecutor;
import com.obrolio.utils.Preferences;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * The files job: a legacy app folder in external storage moves into the app folders when the
 * launcher starts, the getDirectoryTree command's result lists the files of the app folders, and
 * a file's extension is looked up in its folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private static final ObrolioApp APP = new ObrolioApp("legacyapp");

    @After
    public void tearDown() {
        FileUtils.deleteQuietly(AppFolders.getAppFolder(APP)); // the files folder outlives a test
        LayoutUtils.clearScreens(); // the activity is not destroyed, and its screens are static
    }

    @Test
    public void legacyAppIsMigratedAndListedInTheDirectoryTree() throws Exception {
        // The file sits in the legacy folder under external storage; the launcher's start is what
        // moves it into the app folder of "legacyapp".
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), ".com.obrolio/legacyapp/settings/common.xml"),
                "<resources />", StandardCharsets.UTF_8);
        Preferences.putString("PREF_SERIAL_IMEI", "273000000000001");
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess"); // an update, not a new install
        LaunchFlow flow = new LaunchFlow();
        // Once the login title shows, the start, and with it the move, has run.
        assertNotNull(flow.runUntil(LayoutActivity.class, "tvLoginTitle", 10000));
        Database system = StorageManager.getInstance().getCouchDb().getDatabase("system");
        system.delete(); // left by earlier tests
        // the command as the replicator pulls it
        system.createDocument("cmdTree").putProperties(Map.of("table", "LauncherCommands", "id", "getDirectoryTree"));
        system.createDocument("prepTree").putProperties(Map.of("table", "LauncherPreparedCommands", "commandId", "cmdTree",
                "active", true, "eventType", "IMMEDIATELY"));

        new CommandExecutor().executePreparedCommands("IMMEDIATELY"); // the command cycle

        // The result document points back to the prepared command's document id ("prepTree"), not
        // to the command's id ("cmdTree").
        Document result = system.getAllDocuments().stream()
                .filter(document -> "prepTree".equals(document.getProperties().get("commandDocumentId"))).findFirst().orElseThrow();
        // The attachment is a path to a zip; only its first entry is read, so the tree has to be
        // that entry.
        try (ZipFile zip = new ZipFile((String) result.getProperties().get("attachment"))) {
            String tree = IOUtils.toString(zip.getInputStream(zip.entries().nextElement()), StandardCharsets.UTF_8);
            // The listed path is under the new app folder, which shows the file now lives there.
            assertTrue(tree, tree.contains(AppFolders.getAppFolder(APP).getPath() + "/settings/common.xml"));
        }
    }

    /** An app's assets folder without the "image" file that a missing app icon falls back to. */
    @Test
    public void fileMissingFromTheFolderHasNoExtension() throws Exception {
        File assets = AppFolders.getAssetsFolder(APP);
        // help.txt makes the folder exist and hold a file, so the empty result comes from the
        // absent name alone.
        FileUtils.writeStringToFile(new File(assets, "help.txt"), "help", StandardCharsets.UTF_8);

        // An absent file gives the empty string, not null.
        assertEquals("", AppFileManager.getFileExtension(assets.getAbsolutePath(), "image"));
    }
}
