package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppFolders;
import com.obrolio.services.android.ObrolioService;
import com.obrolio.storage.AppStorage;
import com.obrolio.storage.ConfigurationSetHandler;
import com.obrolio.utils.Preferences;
import com.obrolio.widgets.internal.GnAppManagerAdapter;
import com.obrolio.widgets.internal.SubApps;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app manager of a logged-in user, with sub-apps on the backend stand-in: install and open,
 * a zip app that became an APK, an app that needs a newer launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    /**
     * Waits are in milliseconds.
     */
    private static final long MAX_MS = 15000;
    /**
     * Extra time for the user check to run again, for row changes that only show after it.
     */
    private static final long USER_CHECK_MS = 12000;

    @Rule
    public final AnnOnBackend ann = new AnnOnBackend();
    private ServiceController<ObrolioService> service;
    private LaunchFlow flow;

    @Before
    public void startService() {
        service = Robolectric.buildService(ObrolioService.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
        // Every sub-app a test here creates must be listed, or its entry and stored data remain
        // for the next test.
        for (String app : new String[]{"jobapp", "migrapp", "newerapp", "storeapp", "plainapk", "configuration", "badverapp"}) {
            SubApps.remove(app);
            AppStorage.clear(app);
        }
    }

    /** Starts the launcher, logs in and returns the app's row once it shows the status text. */
    private View logInUntilRow(String app, String status) {
        flow = new LaunchFlow();
        flow.logIn("ann", "secret", MAX_MS);
        return untilRow(app, status, MAX_MS);
    }

    private View untilRow(String app, String status, long maxMs) {
        // Polls in 250 ms steps, running the main looper between checks: 15000 gives 61 checks,
        // and 0 gives a single check of the rows already shown.
        for (long t = 0; t <= maxMs; t += 250) {
            // No view has the id "(none)", so the call only runs the looper for 250 ms.
            flow.runUntil(LayoutActivity.class, "(none)", 250);
            View manager = LaunchFlow.find(flow.current().getWindow().getDecorView(), "gnAppManager");
            // The manager's list is its first child; until the manager shows, there is no list and
            // the step only waits.
            ListView list = manager == null ? null : (ListView) ((ViewGroup) manager).getChildAt(0);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Name and status must both match, so a row still showing the old status is never
                // returned.
                if (text(row, "tvappManagerAppName").equals(app) && text(row, "tvAppManagerInstalledApplicationText").equals(status)) {
                    return row;
                }
            }
        }
        // Fails with the app and the status that never showed.
        throw new AssertionError("no row " + app + " showing " + status);
    }

    private static String text(View row, String id) {
        return ((TextView) LaunchFlow.find(row, id)).getText().toString();
    }

    @Test
    public void installedAppOpens() throws Exception {
        SubApps.zip("jobapp", "1.0", "1");
        // "Install" means not yet installed; clicking the row's background installs it, and the
        // row then shows "Uninstall".
        View row = logInUntilRow("jobapp", "Install");

        LaunchFlow.find(row, "ivAppManagerInstalledApplicationBackground").performClick();
        // The install completes and shows only after the user check, hence the longer wait.
        untilRow("jobapp", "Uninstall", MAX_MS + USER_CHECK_MS).performClick();

        View title = flow.runUntil(LayoutActivity.class, "tvjobappTitle", MAX_MS);
        assertNotNull("current: " + flow.current(), title);
        assertEquals("jobapp first screen", ((TextView) title).getText().toString());
    }

    @Test
    public void zipAppThatBecameApkOpensMigrateScreen() throws Exception {
        // Imported before login, so the app is already installed when the manager first lists it.
        ConfigurationSetHandler.importConfigurationSet(SubApps.zip("migrapp", "1.0", "1"), "migrapp", true, false);
        logInUntilRow("migrapp", "Uninstall");

        // The same app id is now offered as an APK.
        SubApps.apk("migrapp", "obrolio");
        // Gives the user check time to find the APK; the row is then checked once, with no further
        // wait.
        flow.runUntil(LayoutActivity.class, "(none)", USER_CHECK_MS);
        untilRow("migrapp", "Uninstall", 0).performClick();
        flow.runUntil(MigrateToApkActivity.class, "(none)", 2000);

        assertTrue("current: " + flow.current(), flow.current() instanceof MigrateToApkActivity);
        assertEquals("migrapp", flow.current().getIntent().getStringExtra("appId"));
    }

    @Test
    public void apkInstallWithoutConfigurationEndsAndWithoutStoreUsesTheRepository() throws Exception {
        // Allows APK installs, so the refusals below come from missing configuration rather than a
        // missing permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        SubApps.apk("storeapp", "obrolio");
        SubApps.apk("plainapk", null);
        View row = logInUntilRow("storeapp", "Install");

        LaunchFlow.find(row, "ivAppManagerInstalledApplicationBackground").performClick(); // no repository configuration
        row = untilRow("storeapp", "Install", MAX_MS);

        // With the backend down and isGoogleRepo false, there is neither an APK configuration nor
        // the Play Store, so the row stays at Install.
        ann.backend.stop();
        Preferences.putBoolean("isGoogleRepo", false);
        LaunchFlow.find(row, "ivAppManagerInstalledApplicationBackground").performClick(); // no APK configuration, no Play Store
        untilRow("storeapp", "Install", MAX_MS);
        ann.backend.start();

        // With the repository configured, plainapk, whose second value is null, is fetched through
        // the DownloadManager.
        SubApps.repository();
        LaunchFlow.find(untilRow("plainapk", "Install", 0), "ivAppManagerInstalledApplicationBackground").performClick();
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download request is expected.
        assertTrue(flow.runUntil(() -> shadowOf(downloads).getRequestCount() == 1, MAX_MS));
        assertEquals("https://sso.vendor.example/apks/plainapk.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void appNeedingNewerLauncherOrWithInvalidVersionIsRefused() throws Exception {
        // The third value is the app's minimum launcher version; the dialog for "x5" quotes it.
        SubApps.zip("newerapp", "1.0", "123092859");
        SubApps.zip("badverapp", "1.0", "x5");
        View row = logInUntilRow("newerapp", "Install");

        LaunchFlow.find(row, "ivAppManagerInstalledApplicationBackground").performClick();
        flow.runUntil(LayoutActivity.class, "(none)", 2000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals("This app needs a newer launcher. Please update it in Google Play.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A refused app leaves no state in the adapter and no app folder.
        assertNull(GnAppManagerAdapter.hmAppState.get("newerapp"));
        assertFalse(AppFolders.instance.getAppFolder(new ObrolioApp("newerapp")).exists());

        LaunchFlow.find(untilRow("badverapp", "Install", 0), "ivAppManagerInstalledApplicationBackground").performClick();
        flow.runUntil(LayoutActivity.class, "(none)", 2000);
        assertEquals("Invalid minimum launcher version:x5",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(GnAppManagerAdapter.hmAppState.get("badverapp"));
    }
}
