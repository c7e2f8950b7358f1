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
import java.nio.charset.StandardCharsets;

/**
 * A sub-app's layout files come from its own folder only: one without layout/start.xml gets the
 * error dialog that names its folder, not the launcher's login screen; its strings still fall
 * back to `$defaultApp`.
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
        Preferences.putString("PREF_SERIAL_IMEI", "273000000000001");
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
        LaunchFlow flow = new LaunchFlow();
        assertNotNull(flow.runUntil(LayoutActivity.class, "btnLogin", 10000));
        File crm = AppFolders.getAppsFolder().child("crm");
        FileUtils.writeStringToFile(new File(crm, "settings/common.xml"), "<resources>"
                + "<string name=\"app_version\">1.0</string><string name=\"min_client_version\">1</string>"
                + "</resources>", StandardCharsets.UTF_8);

        flow.current().startActivity(new Intent(flow.current(), StartActivity.class).putExtra(Intent.EXTRA_TEXT, "crm"));
        assertNull(flow.runUntil(LayoutActivity.class, "tvLoginTitle", 3000));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertEquals(crm.getAbsolutePath() + ": The app configuration is missing or invalid.", message);
    }
}
