package com.obrolio.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.host.BackendServer;
import com.obrolio.io.AppFolders;
import com.obrolio.storage.ConfigurationSetHandler;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.StringsXmlReader;
import com.obrolio.utils.update.DownloadOtaManager;
import com.obrolio.utils.update.UpdateStatesListener;
import com.obrolio.widgets.internal.GnAppManagerAdapter;
import com.obrolio.widgets.internal.SubApps;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The broadcast fan-out, the APK download completion and the update alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateRulesTest {

    @Test
    public void closingActivityDropsOnlyItsOwnListener() {
        List<String> heard = new ArrayList<>();
        BroadcastedIntentEventListener start = intent -> heard.add("start");
        BroadcastedIntentEventListener layout = intent -> heard.add("layout");
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(start);
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(layout);

        // close removes only the given listener; "start" stays registered.
        BroadcastsIntentHandler.close(layout);
        // Any action reaches every registered listener, so the list shows who is still registered.
        BroadcastsIntentHandler.getInstance().dispatch(new Intent("com.obrolio.REMOVE_OBROLIO_APP_LAUNCHER"));

        assertEquals(List.of("start"), heard);
    }

    /** Two activities registered download receivers; the download ends (with or without its file). */
    private List<String> completeDownload(boolean fileArrived) throws Exception {
        List<String> told = new ArrayList<>();
        Activity older = Robolectric.buildActivity(Activity.class).setup().get();
        Activity newer = Robolectric.buildActivity(Activity.class).setup().get();
        // Two activities register in turn, but only the listener of the later registration is
        // expected to hear anything.
        DownloadOtaManager.INSTANCE.registerDownloadCompleteReceiver(older, listener("older", told));
        DownloadOtaManager.INSTANCE.registerDownloadCompleteReceiver(newer, listener("newer", told));
        // The state is set beforehand so the test can see that completion clears it in both
        // outcomes.
        GnAppManagerAdapter.hmAppState.put("tasks", GnAppManagerAdapter.AppState.INSTALL_PROGRESS);

        // This is the only request, so it sits at index 0 in the shadow manager and gets download
        // id 0.
        DownloadOtaManager.INSTANCE.downloadApkFromObrolio(newer, Uri.parse("https://sso.vendor.example/apks/tasks-2.0.apk"), "tasks");
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        if (fileArrived) {
            // Whether the file exists at the destination decides between installing and only
            // ending the install state.
            FileUtils.writeStringToFile(new File(request.getDestination().getPath()), "apk", "UTF-8");
        }
        // EXTRA_DOWNLOAD_ID 0L matches the request at index 0.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        try {
            // The completion broadcast is handled only when the main looper runs.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (IllegalArgumentException e) {
            // the installer's content Uri: AppFolders keeps the folders of the JVM's first test
        }
        return told;
    }

    private static UpdateStatesListener listener(String name, List<String> told) {
        return new UpdateStatesListener() {
            @Override
            public void onDownloadStart() {
                told.add(name + " download");
            }

            @Override
            public void onInstallStart() {
                told.add(name + " install");
            }
        };
    }

    @Test
    public void completedDownloadTellsCurrentListenerAndEndsInstallState() throws Exception {
        List<String> told = completeDownload(true);

        assertEquals(List.of("newer download", "newer install"), told);
        assertNull(GnAppManagerAdapter.hmAppState.get("tasks"));
    }

    @Test
    public void failedDownloadEndsInstallStateWithoutInstalling() throws Exception {
        List<String> told = completeDownload(false);

        assertEquals(List.of("newer download"), told);
        assertNull(GnAppManagerAdapter.hmAppState.get("tasks"));
    }

    @Test
    public void updateAlarmUsesUserAsLastFetched() throws Exception {
        BackendServer backend = new BackendServer().start();
        try {
            // 1.0 is installed. The receiver's last fetched user lists 1.0, the current user lists
            // 2.0, and the app is expected to end at 2.0.
            ConfigurationSetHandler.importConfigurationSet(SubApps.zip("alarmapp", "1.0", "1"), "alarmapp", true, false);
            // The 2.0 package is only built, not imported; the alarm has to install it.
            SubApps.zip("alarmapp", "2.0", "1");
            UpdateAppAlarmReceiver.agUserAndroid = user("1.0");
            StorageManager.setUser(user("2.0"));

            new UpdateAppAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());

            File settings = AppFolders.instance.getSettingsFolder(new ObrolioApp("alarmapp")).getFile("common.xml");
            // The update finishes after onReceive returns, so this polls up to 100 × 100 ms = 10
            // s.
            for (int i = 0; i < 100 && !"2.0".equals(StringsXmlReader.readValue(settings, "app_version")); i++) {
                Thread.sleep(100);
            }
            assertEquals("2.0", StringsXmlReader.readValue(settings, "app_version"));
        } finally {
            backend.stop();
            // The app is removed in finally, so a failed run does not leave it behind for other
            // tests.
            SubApps.remove("alarmapp");
        }
    }

    private static AgUserAndroid user(String version) {
        AgAppAndroid app = new AgAppAndroid();
        app.setName("alarmapp");
        app.setVersion(version);
        AgUserAndroid user = new AgUserAndroid();
        user.setApplications(List.of(app));
        return user;
    }
}
