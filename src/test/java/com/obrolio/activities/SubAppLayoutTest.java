package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obrolio.io.AppFolders;
import com.obrolio.layout.LayoutUtils;
import com.obrolio.utils.Preferences;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A sub-app's layout files come from its own folder only: one without layout/start.xml gets the
 * error dialog that names its folder, not the launcher's login screen; its strings still fall
 * back to `$defaultApp`. One whose activity layout has no pager shows that layout.
 */
@RunWith(RobolectricTestRunner.class)
public class SubAppLayoutTest {

    @After
    public void dropScreens() {
        // the screens are kept in a static registry: leave none to the next test's LayoutActivity
        for (View screen : LayoutUtils.getScreens()) {
            LayoutUtils.removeScreen(screen.getId());
        }
    }

    @Test
    public void subAppWithoutStartXmlGetsTheErrorDialog() throws Exception {
        LaunchFlow flow = loginScreen();
        File crm = crmWithSettings();

        flow.current().startActivity(new Intent(flow.current(), StartActivity.class).putExtra(Intent.EXTRA_TEXT, "crm"));
        // The result must be null: the login title never appears within 3 s, because a sub-app
        // gets no layout from the launcher.
        assertNull(flow.runUntil(LayoutActivity.class, "tvLoginTitle", 3000));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is the sub-app folder's absolute path followed by a fixed text.
        assertEquals(crm.getAbsolutePath() + ": The app configuration is missing or invalid.", message);
    }

    @Test
    public void subAppWithoutAPagerShowsItsActivityLayout() throws Exception {
        LaunchFlow flow = loginScreen();
        File crm = crmWithSettings();
        // With start.xml present, the app gets past the configuration check. activity.xml below
        // holds no pager, so it is shown as is.
        FileUtils.writeStringToFile(new File(crm, "layout/start.xml"), "<LinearLayout "
                + "xmlns:android=\"http://schemas.android.com/apk/res/android\" />", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(crm, "layout/activity.xml"), "<LinearLayout "
                + "xmlns:android=\"http://schemas.android.com/apk/res/android\"><TextView "
                + "android:id=\"@+id/tvCrmPlain\" android:text=\"plain crm\" /></LinearLayout>", StandardCharsets.UTF_8);

        flow.current().startActivity(new Intent(flow.current(), StartActivity.class).putExtra(Intent.EXTRA_TEXT, "crm"));

        View plain = flow.runUntil(LayoutActivity.class, "tvCrmPlain", 5000);
        assertNotNull(plain);
        assertEquals("plain crm", ((TextView) plain).getText().toString());
    }

    private static LaunchFlow loginScreen() {
        Preferences.putString("PREF_SERIAL_IMEI", "273000000000001");
        // This skips sign-up, so the flow reaches the login screen before the sub-app is launched.
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
        LaunchFlow flow = new LaunchFlow();
        assertNotNull(flow.runUntil(LayoutActivity.class, "btnLogin", 10000));
        return flow;
    }

    /** The installed sub-app crm, so far with its settings only. */
    private static File crmWithSettings() throws IOException {
        // The folder is created by writing settings/common.xml. It has app_version and
        // min_client_version but no layouts yet.
        File crm = AppFolders.getAppsFolder().child("crm");
        FileUtils.writeStringToFile(new File(crm, "settings/common.xml"), "<resources>"
                + "<string name=\"app_version\">1.0</string><string name=\"min_client_version\">1</string>"
                + "</resources>", StandardCharsets.UTF_8);
        return crm;
    }
}
