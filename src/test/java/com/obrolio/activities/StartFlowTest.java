package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obrolio.utils.Preferences;
import com.obrolio.widgets.GnLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher icon's start: the first start ends in the sign-up screen, a later start in the
 * default app's first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    /**
     * This is the upper bound in milliseconds for each runUntil; when it runs out, runUntil
     * returns null.
     */
    private static final long MAX_MS = 10000;

    @Before
    public void storeSerial() {
        // a stored serial keeps the start-up check from asking the serial server
        Preferences.putString("PREF_SERIAL_IMEI", "273000000000001");
    }

    @Test
    public void firstStartShowsSignUp() {
        LaunchFlow flow = new LaunchFlow();

        View email = flow.runUntil(SignUpActivity.class, "btnSignUpEmail", MAX_MS);

        assertNotNull("current: " + flow.current(), email);
        assertTrue(email.isShown());
        assertNotNull(LaunchFlow.find(email.getRootView(), "btnSignUpGoogle"));
        assertNotNull(LaunchFlow.find(email.getRootView(), "btnSignUpCancel"));
    }

    @Test
    public void laterStartShowsFirstScreenOfDefaultApp() {
        // This marks the first start as done, so the flow skips sign-up and opens the default app.
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
        LaunchFlow flow = new LaunchFlow();

        View title = flow.runUntil(LayoutActivity.class, "tvLoginTitle", MAX_MS);

        assertNotNull("current: " + flow.current(), title);
        assertTrue(title.isShown());
        // The title text comes from the default app's strings, not the launcher's.
        assertEquals("Obrolio Launcher", ((TextView) title).getText().toString());
        assertTrue(LaunchFlow.find(title.getRootView(), "gnLogin") instanceof GnLogin);
    }
}
