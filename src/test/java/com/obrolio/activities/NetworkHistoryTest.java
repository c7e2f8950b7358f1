package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obrolio.storage.db.SystemDeviceStore;
import com.obrolio.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The network history: a change of the device's network is recorded, and the launcher's user tick
 * sends it with the user fetch, also after a home-screen shortcut has replaced the launcher's
 * activity with a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkHistoryTest {
    private static final long MAX_MS = 15000;

    @Rule
    public final AnnOnBackend ann = new AnnOnBackend();

    @Test
    public void networkEventGoesOutOnTheUserTickAlsoAfterAShortcutReplacedTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        LaunchFlow flow = new LaunchFlow();
        flow.logIn("ann", "secret", MAX_MS);

        changeNetwork(true);
        // The change is first stored on the device as one row.
        assertEquals(1, SystemDeviceStore.getAll().size());
        // Counts are totals on the backend: 1 here, 2 later.
        assertTrue(sentOnTheNextTick(flow, 1));
        assertEquals("Connected", ann.backend.networkEvents.get(0).path("state").asText());

        // a shortcut starts the launcher again: the new activity is created before the old one is destroyed
        Activity first = flow.current();
        app.startActivity(new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION").setClass(app, StartActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "$defaultApp").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // This waits for a LayoutActivity other than the first one.
        assertTrue(flow.runUntil(() -> flow.current() instanceof LayoutActivity && flow.current() != first, MAX_MS));
        // The old activity is destroyed only after the new one is up; the second event must still
        // go out after that.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(first);
        flow.logIn("ann", "secret", MAX_MS);

        changeNetwork(false);
        // A total of 2 means the first event was not sent again.
        assertTrue(sentOnTheNextTick(flow, 2));
        assertEquals("Disconnected", ann.backend.networkEvents.get(1).path("state").asText());
    }

    /** The active network becomes Wi-Fi (or none), then the system tells the apps, which take it in. */
    private static void changeNetwork(boolean wifi) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // No active network info means disconnected.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi ? info : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The main looper is idled so the receivers take the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the 75 s between two user fetches pass, then runs the app until the backend has the
     * given number of events and the sent ones have left the device's store.
     */
    private boolean sentOnTheNextTick(LaunchFlow flow, int events) {
        // 75000 ms back makes the next tick treat the interval as passed.
        Preferences.putLong("lastSystemDevicesTableUpdate", System.currentTimeMillis() - 75000);
        // The sent rows must also have left the store, not only have reached the backend.
        return flow.runUntil(() -> ann.backend.networkEvents.size() == events && SystemDeviceStore.getAll().isEmpty(), MAX_MS);
    }
}
