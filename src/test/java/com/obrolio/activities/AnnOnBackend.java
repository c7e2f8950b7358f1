package com.obrolio.activities;

import com.obrolio.host.BackendServer;
import com.obrolio.layout.LayoutUtils;
import com.obrolio.utils.Preferences;

import org.junit.rules.ExternalResource;

/**
 * Test rule: the backend stand-in with the user ann (password secret), started before each test
 * and stopped after it, on a device whose serial is stored and whose launcher is past its first
 * start (no sign-up screen). The screens of the test's activities are cleared afterwards.
 */
final class AnnOnBackend extends ExternalResource {
    BackendServer backend;

    @Override
    protected void before() throws Exception {
        backend = new BackendServer().start();
        backend.addUser("ann", "secret", null);
        // Rule before() runs ahead of the test class's @Before methods, so both preferences are in
        // place before any launcher or service starts.
        Preferences.putString("PREF_SERIAL_IMEI", "273000000000001");
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
    }

    @Override
    protected void after() {
        // Tests may stop and restart the backend in between; it must be running again when they
        // end, or this stop has nothing to stop.
        backend.stop();
        LayoutUtils.clearScreens(); // the activities were not destroyed, which would clear them
    }
}
