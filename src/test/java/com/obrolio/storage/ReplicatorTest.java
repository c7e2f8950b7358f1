package com.obrolio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.host.BackendServer;
import com.obrolio.io.AppFolders;
import com.obrolio.services.SerialService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The replicator's rules against the backend stand-in: only what changed since the last run, only
 * this device's commands, nothing changes on a refused cookie, one replicator and synchronizer run
 * at a time; and the synchronizer's exchange of the running app's tables.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplicatorTest {
    private static final String SERIAL = "273000000000001";

    private BackendServer backend;
    private AgUserAndroid user;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer().start();
        StorageManager.init(RuntimeEnvironment.getApplication());
        SerialService.setSerial(SERIAL);
        system().delete(); // the files folder outlives a test (AppFolders keeps the first one)
        user = new AgUserAndroid();
        user.setUserName("ann@acme.example");
        user.setCompany("acme.example");
        // The backend's session cookie for ann is the replication credential.
        user.setReplicationDetails(Map.of("session", backend.addUser("ann@acme.example", "secret", null).cookie));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void onlyDocumentsChangedSinceTheLastRunArePulled() throws Exception {
        backend.put("system", "cmdA", json("{'table': 'LauncherCommands', 'id': 'getSettings'}"));
        new Replicator(user).replicate();
        // If the second run pulled everything again, cmdA would come back.
        system().getDocument("cmdA").purge(); // as CommandExecutor does with a run command
        backend.put("system", "cmdB", json("{'table': 'LauncherCommands', 'id': 'getLauncherInfo'}"));

        new Replicator(user).replicate();

        assertTrue(ids(system()).contains("cmdB"));
        assertFalse(ids(system()).contains("cmdA"));
    }

    @Test
    public void onlyThisDevicesCommandsArePulled() throws Exception {
        // "all" as company name reaches every device. The next two match by this serial, and by
        // ann's company and user name.
        backend.put("system", "forAll", json("{'table': 'LauncherPreparedCommands', 'companyName': 'all'}"));
        backend.put("system", "forDevice", json("{'table': 'LauncherPreparedCommands', 'deviceSerialNumber': '" + SERIAL + "'}"));
        backend.put("system", "forCompany", json("{'table': 'LauncherPreparedCommands', 'companyName': 'acme.example', 'userName': 'ann@acme.example'}"));
        // Each of these differs in serial, user or company. The results table is never pulled,
        // even with this serial.
        backend.put("system", "otherDevice", json("{'table': 'LauncherPreparedCommands', 'deviceSerialNumber': '273000000000099'}"));
        backend.put("system", "otherUser", json("{'table': 'LauncherPreparedCommands', 'userName': 'bob@acme.example'}"));
        backend.put("system", "otherCompany", json("{'table': 'LauncherPreparedCommands', 'companyName': 'other.example'}"));
        backend.put("system", "otherResult", json("{'table': 'LauncherCommandResults', 'deviceSerialNumber': '" + SERIAL + "'}"));

        new Replicator(user).replicate();

        assertTrue(ids(system()).containsAll(List.of("forAll", "forCompany", "forDevice")));
        for (String other : List.of("otherDevice", "otherUser", "otherCompany", "otherResult")) {
            assertFalse(other, ids(system()).contains(other));
        }
    }

    @Test
    public void refusedCookieLeavesLocalStoreUnchanged() throws Exception {
        backend.put("system", "cmdA", json("{'table': 'LauncherCommands', 'id': 'getSettings'}"));
        Document result = system().createDocument("result1");
        result.putProperties(Map.of("table", "LauncherCommandResults", "result", "SUCCESS"));
        AgUserAndroid refused = new AgUserAndroid();
        refused.setUserName(user.getUserName());
        // The backend does not know this session.
        refused.setReplicationDetails(Map.of("session", "unknown"));

        new Replicator(refused).replicate();

        // With the refused cookie, nothing is pulled, the local document keeps its revision, and
        // nothing is pushed.
        assertEquals(List.of("result1"), ids(system()));
        assertEquals(result.getCurrentRevision(), system().getDocument("result1").getCurrentRevision());
        assertFalse(backend.documents.containsKey("system/result1"));
        // This run pulls cmdA and pushes result1, which shows the refused run moved no checkpoint.
        new Replicator(user).replicate(); // nothing was counted as done
        assertTrue(ids(system()).containsAll(List.of("cmdA", "result1")));
        assertEquals("SUCCESS", backend.documents.get("system/result1").path("result").asText());
    }

    @Test
    public void oneReplicatorAndSynchronizerRunAtATime() {
        user.setUserId("ann-1");
        StorageManager.setUser(user);
        Replicator replicator = StorageManager.getInstance().getReplicator();
        StorageManager.getInstance().getSynchronizer().start();
        AgUserAndroid fetchedAgain = new AgUserAndroid(); // the app manager's user check
        fetchedAgain.setUserId("ann-1");
        fetchedAgain.setReplicationDetails(user.getReplicationDetails());

        // A user with the same id keeps the same replicator.
        StorageManager.setUser(fetchedAgain);
        assertSame(replicator, StorageManager.getInstance().getReplicator());
        // init stops the synchronizer, so its timer leaves no task on the main looper.
        StorageManager.init(RuntimeEnvironment.getApplication()); // an app switch
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // no timer left
    }

    @Test
    public void synchronizerExchangesTheRunningAppsTables() throws Exception {
        ObrolioLauncherApplication.getInstance().setCurrentApp(new ObrolioApp("crm"));
        // An Orders.xml in the running app's database folder makes Orders one of its tables.
        AppFolders.instance.getDatabaseFolder(new ObrolioApp("crm")).obtainFile("Orders.xml");
        StorageManager.setUser(user);
        backend.put("Orders", "order1", json("{'table': 'Orders', 'amount': 3}"));
        Database orders = StorageManager.getInstance().getCouchDb().getDatabase("Orders");
        // The local Orders database is deleted to drop documents left by earlier tests.
        orders.delete();
        orders.createDocument("order2").putProperties(Map.of("table", "Orders", "amount", 5));

        // synchronize runs on its own thread and is joined, so the assertions see its finished
        // result.
        Thread sync = new Thread(() -> StorageManager.getInstance().getSynchronizer().synchronize());
        sync.start();
        sync.join();

        assertEquals(3, orders.getDocument("order1").getProperties().get("amount"));
        assertEquals(5, backend.documents.get("Orders/order2").path("amount").asInt());
    }

    private static Database system() {
        return StorageManager.getInstance().getCouchDb().getDatabase("system");
    }

    private static List<String> ids(Database database) {
        List<String> ids = new ArrayList<>();
        for (Document document : database.getAllDocuments()) {
            ids.add(document.getId());
        }
        return ids;
    }

    private static ObjectNode json(String text) throws Exception {
        // Single quotes become double quotes, so a value here cannot contain an apostrophe.
        return (ObjectNode) new ObjectMapper().readTree(text.replace('\'', '"'));
    }
}
