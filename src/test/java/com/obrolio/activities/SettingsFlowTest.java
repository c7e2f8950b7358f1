package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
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

import java.util.Collections;

/**
 * The settings job: MENU on a screen opens the settings (request code 4); a language change ends
 * in RESULT_OK with code 401, and the screen then shows the new language's strings.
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
        Preferences.putString("PREF_SERIAL_IMEI", "273000000000001");
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
        PreferencesActivity.settingChanges.setCodes(null);
        LaunchFlow flow = new LaunchFlow();
        View login = flow.runUntil(LayoutActivity.class, "btnLogin", 10000);
        assertNotNull("current: " + flow.current(), login);
        Activity layout = flow.current();
        assertEquals("Log in", ((TextView) login).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowActivity.IntentForResult started = shadowOf(layout).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        assertEquals(PreferencesActivity.class.getName(), started.intent.getComponent().getClassName());

        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, started.intent).setup().get();
        LaunchFlow.find(settings.getWindow().getDecorView(), "rbLanguage_de").performClick();
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(Collections.singleton(401), PreferencesActivity.settingChanges.getCodes());

        shadowOf(layout).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("Anmelden", ((TextView) login).getText().toString());
        assertNull(PreferencesActivity.settingChanges.getCodes());
    }
}
