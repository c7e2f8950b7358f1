/*
 * A stand-in for the backend: a small HTTPS server (JDK com.sun.net.httpserver) on 127.0.0.1:443
 * (-Dbackend.port=N to move it) that signs users in and up, answers the user JSON with the user's
 * apps, takes mails, hands out device serials (the serial hub), and serves sub-app archives, APK
 * configuration, APKs and store pages from files under stubs/backend/ (404 when missing):
 *   stubs/backend/apps/<app>.zip      GET api/apps/<app>.zip (also the apps every user may install)
 *   stubs/backend/apk/<id>.json       GET api/apk/<id> (Apk; "configuration" = Configuration; the
 *                                     apps every user may install, but obrolioLauncher, the launcher)
 *   stubs/backend/apks/<name>.apk     GET apks/<name>.apk
 *   stubs/backend/play/<package>.html GET play.google.com/store/apps/details?id=<package>
 * Users, tickets and serials live in memory. Paths are relative to the project folder. A Google
 * sign-up (gauth?authCode=X) makes the user "google-X". A signed-up user's NFC tag id is the hex of
 * the user name's UTF-8 bytes (e.g. tag 626F62 logs in "bob"). Each login prints its ticket, which a
 * password-reset link (sso/resetPassword?ticket=...) may carry. The events of the network history
 * that a signed-in user's fetch sends are kept (networkEvents); each prints (type, state). Each mail
 * taken prints (recipients, user, subject).
 *
 * The document exchange of the device's replicator and synchronizer (Replicator), allowed with a
 * user's session cookie (the user JSON's replicationDetails {"session": <cookie>}, sent as
 * "Cookie: session=<cookie>"; 401 without it):
 *   GET  api/db/<database>/_changes?since=<seq>  {"results": [the documents changed after seq],
 *        "last_seq": <seq>}
 *   POST api/db/<database>/_bulk_docs {"docs": [document...]}, a document's attachments inline as
 *        "_attachments": {<name>: {"data": <base64>}}
 * A document is a JSON object whose "_id" is its id (Couchbase style: "table" names its table).
 * The documents served are those received plus the operator's files
 *   stubs/backend/db/<database>/<id>.json   one document a file, read when asked for (again when
 *                                           the file changed), e.g. a LauncherPreparedCommands row
 * and each received document is also written to target/backend/db/<database>/<id>.json, its
 * attachments beside it as <id>_<name>. Each document read or received gets the next sequence.
 * The user JSON's company is the part of the user name after '@' (the whole name without one).
 *
 * Its certificate (stubs/backend.p12, PKCS12) and the truststore holding just that certificate
 * (stubs/backend.jks, the clients' -Djavax.net.ssl.trustStore) are made in the project folder with:
 *   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 36500 -dname CN=sso.vendor.example \
 *     -ext SAN=dns:sso.vendor.example,dns:testsso.vendor.example,dns:serialhub.example,dns:play.google.com,dns:localhost \
 *     -storetype PKCS12 -keystore stubs/backend.p12 -storepass changeit
 *   keytool -exportcert -rfc -alias backend -keystore stubs/backend.p12 -storepass changeit -file /tmp/backend.crt
 *   keytool -importcert -noprompt -alias backend -file /tmp/backend.crt -storetype JKS -keystore stubs/backend.jks \
 *     -storepass changeit
 * The host names reach 127.0.0.1 through -Djdk.net.hosts.file=stubs/hosts.
 */
package com.obrolio.host;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final File FILES = new File("stubs/backend");
    private static final ObjectMapper JSON = new ObjectMapper();
    /** The launcher's own APK description (apk/obrolioLauncher.json), not a user's app. */
    private static final String LAUNCHER_ID = "obrolioLauncher";

    /** A backend user; apps = names of the apps the user installed. */
    public static class User {
        public final String id = UUID.randomUUID().toString();
        public final String name;
        public volatile String password;
        public final String nfc;
        public final Set<String> apps = ConcurrentHashMap.newKeySet();
        /** The replication session cookie. */
        public final String cookie = UUID.randomUUID().toString();

        User(String name, String password, String nfc) {
            this.name = name;
            this.password = password;
            this.nfc = nfc;
        }
    }

    /** By user name. */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** Ticket -> user. */
    public final Map<String, User> tickets = new ConcurrentHashMap<>();
    /** Device id (the serial request's imei) -> serial. */
    public final Map<String, String> serials = new ConcurrentHashMap<>();
    /** The mails posted to api/mail, as sent. */
    public final List<JsonNode> mails = new CopyOnWriteArrayList<>();
    /** The network events the user fetches sent, in order. */
    public final List<JsonNode> networkEvents = new CopyOnWriteArrayList<>();
    /** The documents by "<database>/<id>", and the sequence of each one's last change. */
    public final Map<String, ObjectNode> documents = new ConcurrentHashMap<>();
    /** The body that sign-ups are answered with (200) in place of the computed one; null: computed. */
    public volatile String signUpAnswer;
    private final Map<String, Long> sequences = new ConcurrentHashMap<>();
    private final Map<File, Long> readFiles = new ConcurrentHashMap<>();
    private long sequence;
    private HttpsServer server;

    public BackendServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** A user who can log in with the password or the NFC tag (null: none). */
    public User addUser(String name, String password, String nfc) {
        User user = new User(name, password, nfc);
        users.put(name, user);
        return user;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] in = exchange.getRequestBody().readAllBytes();
            JsonNode body = in.length == 0 ? JSON.createObjectNode() : JSON.readTree(in);
            User caller = tickets.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));

            if (path.equals("/api/sso/login")) {
                User user = users.get(body.path("user").asText());
                login(exchange, user != null && user.password.equals(body.path("password").asText()) ? user : null);
            } else if (path.equals("/api/sso/login/nfc")) {
                String nfc = body.path("nfc").asText();
                login(exchange, users.values().stream().filter(u -> nfc.equals(u.nfc)).findFirst().orElse(null));
            } else if (path.equals("/api/sso/resetPassword")) {
                User user = tickets.get(body.path("ticket").asText());
                if (user != null) {
                    user.password = body.path("password").asText();
                }
                send(exchange, user == null ? 404 : 200, "{}");
            } else if (path.equals("/signup.json")) {
                signUp(exchange, body.path("userName").asText(), body.path("password").asText());
            } else if (path.equals("/gauth")) {
                signUp(exchange, "google-" + query.get("authCode"), UUID.randomUUID().toString().substring(0, 8));
            } else if (path.equals("/api/ag/user")) {
                if (caller != null) { // the network history of a signed-in user
                    for (JsonNode event : body.path("events")) {
                        networkEvents.add(event);
                        System.out.println("(backend: network event " + event.path("networkType").asText() + ", " + event.path("state").asText() + ")");
                    }
                }
                send(exchange, caller == null ? 401 : 200, caller == null ? "{}" : JSON.writeValueAsString(agUser(caller)));
            } else if (path.startsWith("/api/ag/user/install/") && caller != null) {
                caller.apps.add(path.substring("/api/ag/user/install/".length()));
                send(exchange, 200, JSON.writeValueAsString(agUser(caller)));
            } else if (path.equals("/api/mail")) {
                mails.add(body);
                System.out.println("(backend: mail to " + body.path("recipients").asText() + " from " + body.path("user").asText()
                        + ": " + body.path("subject").asText() + ")");
                send(exchange, 200, "{}");
            } else if (path.equals("/mm/imei/create")) {
                send(exchange, 200, serials.computeIfAbsent(query.get("imei"), k -> String.format("273%012d", serials.size() + 1)));
            } else if (path.startsWith("/api/apps/")) {
                sendFile(exchange, new File(FILES, "apps/" + path.substring("/api/apps/".length())));
            } else if (path.startsWith("/api/apk/")) {
                sendFile(exchange, new File(FILES, "apk/" + path.substring("/api/apk/".length()) + ".json"));
            } else if (path.startsWith("/apks/")) {
                sendFile(exchange, new File(FILES, "apks/" + path.substring("/apks/".length())));
            } else if (path.equals("/store/apps/details")) {
                sendFile(exchange, new File(FILES, "play/" + query.get("id") + ".html"));
            } else if (path.startsWith("/api/db/")) {
                String[] parts = path.substring("/api/db/".length()).split("/");
                documents(exchange, parts[0], parts[1], query, body);
            } else {
                send(exchange, caller == null && path.startsWith("/api/ag/") ? 401 : 404, "{}");
            }
        } catch (Exception e) {
            send(exchange, 500, "{\"error\":" + JSON.writeValueAsString(String.valueOf(e)) + "}");
        }
    }

    /** SsoLogin's answer: {"ticket","userId"}, or 401. */
    private void login(HttpExchange exchange, User user) throws IOException {
        if (user == null) {
            send(exchange, 401, "{}");
            return;
        }
        String ticket = UUID.randomUUID().toString();
        tickets.put(ticket, user);
        System.out.println("(backend: login of " + user.name + ", ticket " + ticket + ")");
        send(exchange, 200, "{\"ticket\":\"" + ticket + "\",\"userId\":\"" + user.id + "\"}");
    }

    /** The sign-up answer {"loginStatus":{...}}: code "0" with a ticket, or "9" when the user exists (or signUpAnswer). */
    private void signUp(HttpExchange exchange, String name, String password) throws IOException {
        if (signUpAnswer != null) {
            send(exchange, 200, signUpAnswer);
            return;
        }
        ObjectNode status = JSON.createObjectNode();
        if (users.containsKey(name)) {
            status.put("code", "9").put("error", "user exists");
        } else {
            User user = addUser(name, password, HexFormat.of().withUpperCase().formatHex(name.getBytes(StandardCharsets.UTF_8)));
            String ticket = UUID.randomUUID().toString();
            tickets.put(ticket, user);
            status.put("code", "0").put("ticket", ticket).put("username", name).put("password", password);
        }
        ObjectNode answer = JSON.createObjectNode();
        answer.set("loginStatus", status);
        send(exchange, 200, JSON.writeValueAsString(answer));
    }

    /**
     * The user JSON: id, name and the apps under stubs/backend: sub-app archives in apps/ (version
     * and minimum launcher version from their settings/common.xml) and app APK descriptions in apk/.
     */
    private AgUserAndroid agUser(User user) throws IOException {
        List<AgAppAndroid> apps = new ArrayList<>();
        for (File file : list("apps", ".zip")) {
            AgAppAndroid app = app(user, file.getName().replace(".zip", ""), file.getName(), zipSetting(file, "app_version", "1"), false);
            app.setMinLauncherVersion(zipSetting(file, "min_client_version", null));
            apps.add(app);
        }
        for (File file : list("apk", ".json")) {
            String id = file.getName().replace(".json", "");
            if (!id.equals("configuration") && !id.equals(LAUNCHER_ID)) {
                JsonNode apk = JSON.readTree(file);
                apps.add(app(user, id, apk.path("apkName").asText(id) + ".apk", apk.path("properties").path("version").asText("1"), true));
            }
        }
        AgUserAndroid agUser = new AgUserAndroid();
        agUser.setUserId(user.id);
        agUser.setUserName(user.name);
        agUser.setCompany(user.name.substring(user.name.indexOf('@') + 1));
        agUser.setReplicationDetails(Map.of("session", user.cookie));
        agUser.setApplications(apps);
        return agUser;
    }

    /** The document exchange (see the top); refused without a user's session cookie. */
    private synchronized void documents(HttpExchange exchange, String database, String action, Map<String, String> query,
                                        JsonNode body) throws IOException {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        if (users.values().stream().noneMatch(u -> cookie.contains("session=" + u.cookie))) {
            send(exchange, 401, "{}");
            return;
        }
        for (File file : list("db/" + database, ".json")) {
            if (!Long.valueOf(file.lastModified()).equals(readFiles.put(file, file.lastModified()))) {
                put(database, file.getName().replace(".json", ""), (ObjectNode) JSON.readTree(file));
            }
        }
        if (action.equals("_changes")) {
            long since = Long.parseLong(query.getOrDefault("since", "0"));
            List<String> changed = new ArrayList<>(sequences.keySet());
            changed.removeIf(key -> !key.startsWith(database + "/") || sequences.get(key) <= since);
            changed.sort(Comparator.comparing(sequences::get));
            ObjectNode answer = JSON.createObjectNode();
            ArrayNode results = answer.putArray("results");
            changed.forEach(key -> results.add(documents.get(key)));
            send(exchange, 200, JSON.writeValueAsString(answer.put("last_seq", sequence)));
        } else if (action.equals("_bulk_docs")) {
            File folder = new File("target/backend/db/" + database);
            folder.mkdirs();
            for (JsonNode document : body.path("docs")) {
                String id = document.path("_id").asText();
                JsonNode attachments = ((ObjectNode) document).remove("_attachments");
                for (Map.Entry<String, JsonNode> attachment : attachments == null ? Set.<Map.Entry<String, JsonNode>>of() : attachments.properties()) {
                    Files.write(new File(folder, id + "_" + attachment.getKey()).toPath(),
                            Base64.getDecoder().decode(attachment.getValue().path("data").asText()));
                }
                JSON.writerWithDefaultPrettyPrinter().writeValue(new File(folder, id + ".json"), document);
                put(database, id, (ObjectNode) document);
            }
            send(exchange, 201, "{\"ok\":true}");
        } else {
            send(exchange, 404, "{}");
        }
    }

    /** Holds the document under the id, as its database's next change. */
    public synchronized void put(String database, String id, ObjectNode document) {
        documents.put(database + "/" + id, document.put("_id", id));
        sequences.put(database + "/" + id, ++sequence);
    }

    private static AgAppAndroid app(User user, String name, String filename, String version, boolean apk) {
        AgAppAndroid app = new AgAppAndroid();
        app.setName(name);
        app.setFilename(filename);
        app.setVersion(version);
        app.setApk(apk);
        app.setIsInstalled(user.apps.contains(name));
        return app;
    }

    private static List<File> list(String folder, String suffix) {
        File[] files = new File(FILES, folder).listFiles((dir, name) -> name.endsWith(suffix));
        return files == null ? List.of() : List.of(files);
    }

    /** The setting's value in the archive's settings/common.xml, or the fallback when it has none. */
    private static String zipSetting(File file, String name, String fallback) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry settings = zip.getEntry("settings/common.xml");
            if (settings != null) {
                String xml = new String(zip.getInputStream(settings).readAllBytes(), StandardCharsets.UTF_8);
                Matcher matcher = Pattern.compile("name=\"" + name + "\"[^>]*>([^<]*)<").matcher(xml);
                if (matcher.find()) {
                    return matcher.group(1).trim();
                }
            }
        }
        return fallback;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
