package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Locale;

/**
 * StartActivity's rules: the language chosen on the first start (system language if the default
 * app offers it, Arabic -> "eg", a stored "default" -> "de", else the default locale), and the
 * early finish when the requested app is already running.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityRulesTest {
    private static final String RUNNING = "com.example.running";

    /**
     * Locale.getDefault is JVM-wide and a start may change it, so it is saved here and restored
     * after each test; otherwise one test's chosen language would leak into the next.
     */
    private Locale oldLocale;

    @Before
    public void storeSerial() {
        oldLocale = Locale.getDefault();
        // a stored serial keeps the start-up check from asking the serial server
        Preferences.putString("PREF_SERIAL_IMEI", "273000000000001");
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(oldLocale);
    }

    @Test
    @Config(qualifiers = "de")
    public void offeredSystemLanguageIsChosen() {
        // German is offered by the default app, so the system language itself is stored.
        assertEquals("de", localeAfterStart());
    }

    @Test
    @Config(qualifiers = "ar")
    public void arabicChoosesEg() {
        assertEquals("eg", localeAfterStart());
    }

    @Test
    @Config(qualifiers = "fr")
    public void otherSystemLanguageChoosesDefaultLocale() {
        // French is not offered, so "en" is expected: the default locale is chosen, not the system
        // language.
        assertEquals("en", localeAfterStart());
    }

    @Test
    @Config(qualifiers = "fr")
    public void storedDefaultBecomesDe() {
        // A stored "default" becomes "de" even though the system language is French.
        Preferences.putString("PREF_KEY_LOCALE", "default");

        assertEquals("de", localeAfterStart());
    }

    @Test
    public void requestedAppAlreadyRunningFinishesEarly() {
        assertTrue(startWhileRunning(RUNNING).isFinishing());
    }

    @Test
    public void launchOfAnotherAppGoesOn() {
        assertFalse(startWhileRunning("com.example.other").isFinishing());
    }

    /** Runs the first start to the sign-up screen; the chosen PREF_KEY_LOCALE. */
    private static String localeAfterStart() {
        LaunchFlow flow = new LaunchFlow();
        // The message names the current activity when the flow times out before the sign-up
        // screen.
        assertNotNull("current: " + flow.current(), flow.runUntil(SignUpActivity.class, "btnSignUpEmail", 10000));
        return Preferences.getString("PREF_KEY_LOCALE", "");
    }

    /** Creates StartActivity, not as task root, for OBROLIO_LAUNCH_ACTION of appId while RUNNING runs. */
    private static StartActivity startWhileRunning(String appId) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ObrolioLauncherApplication.getInstance().setCurrentApp(new ObrolioApp(RUNNING));
        Intent intent = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION")
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra(Intent.EXTRA_TEXT, appId);
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent);
        // This must be set before create(), because the early finish is decided during creation;
        // isFinishing is checked right after create().
        shadowOf(controller.get()).setIsTaskRoot(false);
        return controller.create().get();
    }
}
