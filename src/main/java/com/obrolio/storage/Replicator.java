package com.obrolio.storage;

import android.os.Handler;
import android.os.Looper;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.services.SerialService;
import com.obrolio.utils.Preferences;
import com.obrolio.web.ApiRequest;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Replicates the logged-in user's "system" database with the backend while started (at once, then
 * every INTERVAL_MS): each run pulls the LauncherCommands and LauncherPreparedCommands documents
 * meant for this device that changed on the backend since the last run, and pushes the documents
 * the device wrote since (the LauncherCommandResults, with their attachments). Every request
 * carries the user's replication details as cookies. The exchange with the backend:
 *   GET  api/db/&lt;database&gt;/_changes?since=&lt;seq&gt; -> {"results": [document...], "last_seq": seq}
 *   POST api/db/&lt;database&gt;/_bulk_docs {"docs": [document...]}, a document's attachment inline
 *        as "_attachments": {&lt;file name&gt;: {"data": &lt;base64&gt;}}
 * How far it got (the backend's last sequence and the revisions exchanged) is kept per database
 * and user in the preferences; a refused request leaves the local store and that record as they
 * were. Synchronizer uses the same exchange for the running app's databases.
 */
public class Replicator {
    private static final String TAG = "Replicator";
    /**
     * 60 * 1000 = 60 000 ms, so after the first run there is one run per minute.
     */
    private static final long INTERVAL_MS = 60 * 1000;
    private static final String SYSTEM = "system";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final AgUserAndroid user;
    /**
     * The main-looper handler only schedules runs. The network work goes to the application
     * executor.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by this, through start and stop.
     */
    private boolean running = false;

    private final Runnable periodicRun = new Runnable() {
        @Override
        public void run() {
            // The next run is scheduled whether or not this one has finished. The class lock in
            // exchange makes overlapping runs wait.
            ObrolioLauncherApplication.getExecutor().execute(Replicator.this::replicate);
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Replicator(AgUserAndroid user) {
        this.user = user;
    }

    public synchronized void start() {
        // Without this check a second start would post periodicRun twice and double the rate.
        if (running) {
            return;
        }
        running = true;
        handler.post(periodicRun);
        Logger.log(Logger.LogLevel.REPLICATION, TAG, "started");
    }

    public synchronized void stop() {
        running = false;
        // Cancels only the next scheduled run. A run already handed to the executor still
        // finishes.
        handler.removeCallbacks(periodicRun);
        Logger.log(Logger.LogLevel.REPLICATION, TAG, "stopped");
    }

    /**
     * One run for the "system" database. Blocking.
     */
    public void replicate() {
        exchange(SYSTEM);
    }

    /**
     * Pulls the database's documents changed on the backend since the last run, then pushes the
     * ones written here since. Blocking; a failure is logged and tried again at the next run.
     */
    void exchange(String name) {
        // Class-wide lock: runs of all Replicator instances, for any user, never interleave on a
        // checkpoint.
        synchronized (Replicator.class) {
            try {
                Database database = StorageManager.getInstance().getCouchDb().getDatabase(name);
                // One checkpoint per database and user, e.g. replication_system_<user name>.
                String key = "replication_" + name + "_" + user.getUserName();
                // With nothing stored, "{}" means since 0 and no revisions, so the first run pulls
                // everything.
                ObjectNode checkpoint = (ObjectNode) ObrolioLauncherApplication.objectMapper.readTree(Preferences.getString(key, "{}"));
                // revs maps a document id to the revision last exchanged. putObject adds it to the
                // checkpoint, so it is saved with it.
                ObjectNode revisions = checkpoint.has("revs") ? (ObjectNode) checkpoint.get("revs") : checkpoint.putObject("revs");

                // A missing since is sent as 0.
                String changesPath = "api/db/" + name + "/_changes?since=" + checkpoint.path("since").asLong(0);
                JsonNode changes = ObrolioLauncherApplication.objectMapper.readTree(call(new Request.Builder().url(ApiRequest.create(changesPath).getUrl())));
                int pulled = 0;
                for (JsonNode document : changes.path("results")) {
                    // Only the "system" database is filtered. Other databases take every change.
                    if (!name.equals(SYSTEM) || isMeantForDevice(document)) {
                        Map<String, Object> properties = ObrolioLauncherApplication.objectMapper.convertValue(document, Map.class);
                        Document local = database.createDocument(document.path("_id").asText());
                        local.putProperties(properties);
                        // Recording the pulled revision stops the push below from sending the
                        // document straight back.
                        revisions.put(local.getId(), local.getCurrentRevision());
                        pulled++;
                    }
                }
                checkpoint.set("since", changes.path("last_seq"));
                // Saved before the push, so pulled changes are not fetched again if the push
                // fails. This string does not yet hold the revisions pushed below.
                Preferences.putString(key, checkpoint.toString());

                List<Object> pushed = new ArrayList<>();
                for (Document local : database.getAllDocuments()) {
                    // The recorded revision is missing or differs, so the document was written
                    // here since the last exchange.
                    if (!revisions.path(local.getId()).asText().equals(local.getCurrentRevision())) {
                        pushed.add(withAttachment(local.getProperties()));
                        revisions.put(local.getId(), local.getCurrentRevision());
                    }
                }
                if (!pushed.isEmpty()) {
                    String body = ObrolioLauncherApplication.objectMapper.writeValueAsString(Map.of("docs", pushed));
                    call(new Request.Builder().url(ApiRequest.create("api/db/" + name + "/_bulk_docs").getUrl())
                            .post(RequestBody.create(JSON_MEDIA_TYPE, body)));
                    // Saved only after the POST succeeded. call throws on a refused answer, so
                    // those documents are sent again next run.
                    Preferences.putString(key, checkpoint.toString());
                }
                Logger.log(Logger.LogLevel.REPLICATION, TAG, name + ": " + pulled + " pulled, " + pushed.size() + " pushed");
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.REPLICATION, TAG, name + ": replication failed: " + e.getMessage());
            }
        }
    }

    /**
     * A LauncherCommands or LauncherPreparedCommands document whose serial, user and company are
     * this device's, or not given ("all" for every company).
     */
    private boolean isMeantForDevice(JsonNode document) {
        String table = document.path("table").asText();
        // A missing companyName counts as "all".
        String company = document.path("companyName").asText("all");
        return (table.equals("LauncherCommands") || table.equals("LauncherPreparedCommands"))
                && matches(document.get("deviceSerialNumber"), SerialService.getSerial())
                && matches(document.get("userName"), user.getUserName())
                && (company.equals("all") || company.equals(user.getCompany()));
    }

    private static boolean matches(JsonNode target, String own) {
        // Absent or JSON null places no restriction. Anything else must equal the device's value
        // as text.
        return target == null || target.isNull() || target.asText().equals(own);
    }

    /**
     * The document to send: its attached file (DataStore's "attachment" path) inline as base64.
     */
    private static Map<String, Object> withAttachment(Map<String, Object> properties) throws IOException {
        Object path = properties.get("attachment");
        // Without an existing file the document is sent as stored, path included.
        if (path == null || !new File(path.toString()).isFile()) {
            return properties;
        }
        // Works on a copy, so the caller's map keeps its "attachment" entry.
        Map<String, Object> document = new LinkedHashMap<>(properties);
        document.remove("attachment");
        // The whole file is read into memory and grows by a third in base64, e.g. 3 MB becomes 4
        // MB.
        String data = Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(new File(path.toString())));
        document.put("_attachments", Map.of(String.valueOf(properties.get("fileName")), Map.of("data", data)));
        return document;
    }

    /**
     * The answer's text; refused or failed requests throw.
     */
    private String call(Request.Builder request) throws IOException {
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> cookie : user.getReplicationDetails().entrySet()) {
            // Joined as "a=1; b=2", with no separator before the first cookie.
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        // try-with-resources closes the response on every path, including the refused one.
        try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(request.header("Cookie", cookies.toString()).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // Reads the whole answer into memory as one string.
            return response.body().string();
        }
    }
}
