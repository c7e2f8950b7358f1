package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.obrolio.io.AppFolders;
import com.obrolio.localization.Localizer;
import com.obrolio.resources.StartupTasks;
import com.obrolio.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Set;

/**
 * Which setting records which code: the language 401; develop mode, Wi-Fi only and the boot app
 * 402 (read at start); the GPS settings 403; input automation and automatic crash reports none.
 * A value that does not change records nothing; a GPS number that GpsService could not read is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesRulesTest {
    private View screen;

    @Before
    public void openSettings() {
        StartupTasks.getInstance().prepareResources();
        // A "crm" app folder makes the screen offer rbBootApp_crm.
        AppFolders.getAppsFolder().child("crm").mkdirs();
        Localizer.getInstance().reload();
        // settingChanges is static: codes from an earlier test are cleared before the screen is
        // built.
        PreferencesActivity.settingChanges.setCodes(null);
        screen = Robolectric.setupActivity(PreferencesActivity.class).getWindow().getDecorView();
    }

    @Test
    public void eachSettingRecordsItsGroup() {
        assertEquals(Collections.singleton(401), codesAfterTap("rbLanguage_de"));
        assertEquals("de", Preferences.getString("PREF_KEY_LOCALE", null));
        // Develop mode, Wi-Fi only and the boot app share 402; singleton means no other code came
        // along.
        assertEquals(Collections.singleton(402), codesAfterTap("cbDevelopMode"));
        assertTrue(Preferences.getBoolean("PREF_KEY_DEVELOP_MODE", false));
        assertEquals(Collections.singleton(402), codesAfterTap("cbWifiOnly"));
        assertEquals(Collections.singleton(402), codesAfterTap("rbBootApp_crm"));
        assertEquals("crm", Preferences.getString("PREF_KEY_BOOT_APP", null));
        // No code is null, not an empty set.
        assertNull(codesAfterTap("cbInputsAutomation"));
        assertTrue(Preferences.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false));
        assertNull(codesAfterTap("cbAutomaticCrashes"));

        // The text fields below bypass codesAfterTap, so the codes are cleared by hand.
        PreferencesActivity.settingChanges.setCodes(null);
        ((EditText) LaunchFlow.find(screen, "etGpsMinDistance")).setText("25");
        // Typing alone records the code and stores the value; there is no save step.
        assertEquals(Collections.singleton(403), PreferencesActivity.settingChanges.getCodes());
        assertEquals("25", Preferences.getString("PREF_KEY_GPS_MIN_DISTANCE", null));
    }

    @Test
    public void unchangedValuesRecordNothing() {
        // The same 5000 is stored first, so typing it is no change.
        Preferences.putString("PREF_KEY_GPS_MIN_TIME", "5000");
        // "en" and "$none" match the values the screen starts with here.
        assertNull(codesAfterTap("rbLanguage_en"));
        assertNull(codesAfterTap("rbBootApp_$none"));
        ((EditText) LaunchFlow.find(screen, "etGpsMinTime")).setText("5000");
        ((EditText) LaunchFlow.find(screen, "etGpsMinTime")).setText("");
        assertNull(PreferencesActivity.settingChanges.getCodes());
    }

    @Test
    public void gpsNumbersGpsServiceCannotReadAreRefused() {
        EditText distance = (EditText) LaunchFlow.find(screen, "etGpsMinDistance");
        EditText time = (EditText) LaunchFlow.find(screen, "etGpsMinTime");
        // 3000000000 is above Integer.MAX_VALUE, 2147483647.
        distance.setText("3000000000"); // over an int
        time.setText("abc");

        // A refused value shows an error, is not stored and records no code.
        assertNotNull(distance.getError());
        assertNotNull(time.getError());
        assertNull(Preferences.getString("PREF_KEY_GPS_MIN_DISTANCE", null));
        assertNull(Preferences.getString("PREF_KEY_GPS_MIN_TIME", null));
        assertNull(PreferencesActivity.settingChanges.getCodes());
        // A readable value clears the error and is stored.
        distance.setText("3000");
        assertNull(distance.getError());
        assertEquals("3000", Preferences.getString("PREF_KEY_GPS_MIN_DISTANCE", null));
    }

    private Set<Integer> codesAfterTap(String id) {
        // Cleared before each tap so that only this tap's codes come back.
        PreferencesActivity.settingChanges.setCodes(null);
        LaunchFlow.find(screen, id).performClick();
        return PreferencesActivity.settingChanges.getCodes();
    }
}
