package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obrolio.layout.LayoutUtils;
import com.obrolio.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/**
 * The settings job: MENU on a screen opens the settings (request code 4); a language change ends
 * in RESULT_OK with code 401, and the screen then shows the new language's strings. In kiosk
 * mode MENU asks for the kiosk password first.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFlowTest {

    @After
    public void dropScreens() {
        // the screens are kept in a static registry: leave none to the next test's LayoutActivity
        for (View screen : LayoutUtils.getScreens()) {
            LayoutUtils.removeScreen(screen.getId());
        }
    }

    @Test
    public void languageChangeFromMenuRelabelsTheScreen() {
        View login = openLogin();
        Activity layout = (Activity) login.getContext();
        // English strings show before the change.
        assertEquals("Log in", ((TextView) login).getText().toString());

        // Cleared so the intent read below is the one MENU started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // A key-down event alone is enough to open the settings.
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowActivity.IntentForResult started = shadowOf(layout).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        assertEquals(PreferencesActivity.class.getName(), started.intent.getComponent().getClassName());

        // Built from the started intent itself, so its extras reach the settings.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, started.intent).setup().get();
        LaunchFlow.find(settings.getWindow().getDecorView(), "rbLanguage_de").performClick();
        // Back closes the settings; RESULT_OK follows from the recorded change.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The code outlives the settings activity; the launcher's screen consumes it.
        assertEquals(Collections.singleton(401), PreferencesActivity.settingChanges.getCodes());

        // Delivering the result relabels the screen and clears the codes.
        shadowOf(layout).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("Anmelden", ((TextView) login).getText().toString());
        assertNull(PreferencesActivity.settingChanges.getCodes());
    }

    @Test
    public void kioskModeOpensSettingsOnlyWithItsPassword() {
        Activity layout = (Activity) openLogin().getContext();
        // Set after the screen is open; these values take effect at the next MENU.
        Preferences.putBoolean("PREF_KEY_KIOSK_MODE", true);
        Preferences.putString("PREF_KEY_KIOSK_MODE_PASSWORD", "4711");

        // A wrong password starts nothing for a result.
        assertNull(menuWithPassword(layout, "1234"));
        ShadowActivity.IntentForResult started = menuWithPassword(layout, "4711");
        assertEquals(4, started.requestCode);
        assertEquals(PreferencesActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    /** MENU, then the password typed into the kiosk dialog and confirmed; what started for a result. */
    private static ShadowActivity.IntentForResult menuWithPassword(Activity layout, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The latest dialog is the kiosk password dialog MENU opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.obrolio.R.id.etKioskPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the positive button runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(layout).getNextStartedActivityForResult();
    }

    /** Starts the launcher (set up, no changes recorded) up to the default app's login button. */
    private static View openLogin() {
        Preferences.putString("PREF_SERIAL_IMEI", "273000000000001");
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
        // The static codes are cleared so no change from another test shows up.
        PreferencesActivity.settingChanges.setCodes(null);
        LaunchFlow flow = new LaunchFlow();
        View login = flow.runUntil(LayoutActivity.class, "btnLogin", 10000);
        assertNotNull("current: " + flow.current(), login);
        return login;
    }
}
