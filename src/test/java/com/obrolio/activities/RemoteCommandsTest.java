package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.enaikoon.inviu.ag.user.UserDeviceNetworkHistory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obrolio.host.BackendServer;
import com.obrolio.layout.LayoutUtils;
import com.obrolio.services.SerialService;
import com.obrolio.services.UserApi;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.CommandExecutor;
import com.obrolio.utils.Preferences;
import com.obrolio.web.ApiRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/**
 * The remote-command job: a prepared command the backend serves reaches the device when a user
 * logs in, the command cycle runs it, and the replicator's next run sends its result back.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest {
    /**
     * The same serial is set in the service and the preferences and put in deviceSerialNumber, so
     * the command targets this device.
     */
    private static final String SERIAL = "273000000000001";

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer().start();
        SerialService.setSerial(SERIAL);
        Preferences.putString("PREF_SERIAL_IMEI", SERIAL);
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
    }

    @After
    public void tearDown() {
        StorageManager.setUser(null); // stops the replicator
        LayoutUtils.clearScreens(); // the activity is not destroyed, and its screens are static
        // The backend stops last, after the replicator has been stopped.
        backend.stop();
    }

    @Test
    public void preparedCommandIsPulledRunAndItsResultPushedBack() throws Exception {
        ObjectMapper json = new ObjectMapper();
        backend.put("system", "cmdInfo", (ObjectNode) json.readTree("{\"table\": \"LauncherCommands\", \"id\": \"getLauncherInfo\"}"));
        backend.put("system", "prepInfo", (ObjectNode) json.readTree("{\"table\": \"LauncherPreparedCommands\", \"commandId\": \"cmdInfo\","
                + " \"active\": true, \"deviceSerialNumber\": \"" + SERIAL + "\", \"eventType\": \"IMMEDIATELY\"}"));
        // The fetch below presents "ticket1", which maps to this user.
        backend.tickets.put("ticket1", backend.addUser("ann@acme.example", "secret", null));
        LaunchFlow flow = new LaunchFlow();
        assertNotNull(flow.runUntil(LayoutActivity.class, "gnLogin", 10000));
        // Deleted before the user is set, so the command can only arrive through the pull.
        StorageManager.getInstance().getCouchDb().getDatabase("system").delete(); // left by earlier tests
        CommandExecutor commands = new CommandExecutor();

        // a login hands the fetched user on: its replicator starts and pulls the command
        ((LayoutActivity) flow.current()).setAgUser(UserApi.fetchUser(ApiRequest.create("api/ag/user").getUrl(), new UserDeviceNetworkHistory(), "ticket1"));
        // Up to 100 rounds, 5 s of looper time, until the pulled prepared command appears; null
        // rows count as none yet.
        for (int i = 0; i < 100 && (commands.getPreparedCommandRows() == null || commands.getPreparedCommandRows().getRows().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        commands.executePreparedCommands("IMMEDIATELY"); // the command cycle
        // Run directly instead of waiting for its schedule.
        StorageManager.getInstance().getReplicator().replicate(); // the replicator's next run

        // The result is found by commandDocumentId "prepInfo"; orElseThrow fails the test when no
        // result came back.
        JsonNode result = backend.documents.values().stream()
                .filter(document -> document.path("commandDocumentId").asText().equals("prepInfo")).findFirst().orElseThrow();
        assertEquals("SUCCESS", result.path("result").asText());
        // The backend keeps the file as "<_id>_<fileName>"; a missing file also has length 0.
        assertTrue(new File("target/backend/db/system/" + result.path("_id").asText() + "_" + result.path("fileName").asText()).length() > 0);
    }
}
