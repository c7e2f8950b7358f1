package com.obrolio.storage;

import android.app.Activity;
import android.content.Context;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;
import com.obrolio.io.AppDirectory;
import com.obrolio.io.AppFolders;
import com.obrolio.localization.Localizer;
import com.obrolio.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Storage hub bound to the current activity: the launcher's SQLite database (SchemaManager), the
 * document stores (`system` and per app), the running app's memory variables, synchronisation,
 * replication and the folder check.
 */
public class StorageManager {
    private static final String TAG = "StorageManager";

    /**
     * Replaced on every init. Code still holding an older hub keeps that hub's stores and caches.
     */
    public static StorageManager INSTANCE;

    /**
     * Static, so it survives init and follows the activity in front.
     */
    private static Activity activity;
    private static AgUserAndroid user;

    private final Context context;
    private final SchemaManager schemaManager = new SchemaManager();
    private final Synchronizer synchronizer = new Synchronizer();
    private final FolderChecker folderChecker = new FolderChecker();
    private final Map<String, Variable> memoryVariables = new HashMap<>();
    private final Map<String, DataStore> dataStores = new HashMap<>();
    private Replicator replicator;
    private CouchDb couchDb;
    private AppStorage appStorage;

    private StorageManager(Context context) {
        // Only the application context is kept in the instance. The activity lives in the static
        // field.
        this.context = context.getApplicationContext();
    }

    /**
     * Creates the storage hub; an Activity passed here also becomes the current activity. The
     * previous hub's synchronizer and replicator stop, so that one of each runs at a time.
     */
    public static void init(Context context) {
        if (INSTANCE != null) {
            // Stopped here because the old instance cannot be reached after replacement.
            INSTANCE.synchronizer.stop();
            if (INSTANCE.replicator != null) {
                INSTANCE.replicator.stop();
            }
        }
        INSTANCE = new StorageManager(context);
        // Any other context, such as the application from getInstance, leaves the current activity
        // as it was.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        Logger.log(Logger.LogLevel.DATABASE, TAG, "initialized");
    }

    /**
     * The storage hub; created on the application context when nobody initialised it yet.
     */
    public static StorageManager getInstance() {
        if (INSTANCE == null) {
            // Created without an activity, so getContext gives the application context until
            // attach.
            init(ObrolioLauncherApplication.getInstance());
        }
        return INSTANCE;
    }

    /**
     * Binds storage to the activity now in front.
     */
    public static void attach(Activity currentActivity) {
        if (INSTANCE == null) {
            init(currentActivity);
        }
        activity = currentActivity;
    }

    /**
     * Remembers the logged-in user; replication details make a replicator available. A running
     * replicator restarts only when the user changed.
     */
    public static void setUser(AgUserAndroid agUser) {
        // Equal user ids on both sides count as the same user. A null on either side always counts
        // as a change.
        boolean sameUser = user != null && agUser != null && Objects.equals(user.getUserId(), agUser.getUserId());
        user = agUser;
        // For the same user the running replicator keeps its schedule and checkpoint.
        if (sameUser && INSTANCE != null && INSTANCE.replicator != null) {
            return;
        }
        // Dropped so that getReplicator builds a new one bound to the new user.
        if (INSTANCE != null && INSTANCE.replicator != null) {
            INSTANCE.replicator.stop();
            INSTANCE.replicator = null;
        }
        // getInstance creates the hub if needed. A null user, or one without replication details,
        // gets no replicator.
        if (getInstance().getReplicator() != null) { // the new user's replicator runs
            INSTANCE.getReplicator().start();
        }
    }

    /**
     * The user as last fetched; null before a login.
     */
    public static AgUserAndroid getUser() {
        return user;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The current activity, or the application context while there is none.
     */
    public Context getContext() {
        // Falls back to the application context, so the result is never null.
        return activity != null ? activity : context;
    }

    public AppDirectory getFolder(String name) {
        // Store folders live in the couch folder, e.g. getFolder("system") gives <couch
        // folder>/system.
        return AppFolders.INSTANCE.getCouchDbFolder().child(name);
    }

    public SchemaManager getSchemaManager() {
        return schemaManager;
    }

    public Synchronizer getSynchronizer() {
        return synchronizer;
    }

    public Synchronizer getSyncManager() {
        // Same object as getSynchronizer.
        return synchronizer;
    }

    /**
     * Null unless the user set with setUser has replication details.
     */
    public synchronized Replicator getReplicator() {
        // Checked on every call. A replicator already built keeps its user until setUser drops it.
        if (user == null || user.getReplicationDetails() == null) {
            return null;
        }
        if (replicator == null) {
            replicator = new Replicator(user);
        }
        return replicator;
    }

    public FolderChecker getFolderChecker() {
        return folderChecker;
    }

    public void loadDatabases() {
        SchemaManager.getDatabase();
    }

    /**
     * Adds the running app's declared variables from settings/variables.xml
     * (`<variable name="city" type="TEXT">initial value</variable>`; a DATE value is epoch
     * milliseconds); none when the file is missing.
     */
    public void loadMemoryVariables() {
        String xml = Localizer.getInstance().readSettings("variables.xml");
        if (xml != null) {
            try {
                NodeList variables = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml))).getElementsByTagName("variable");
                for (int i = 0; i < variables.getLength(); i++) {
                    Element element = (Element) variables.item(i);
                    // valueOf throws for an unknown or missing type. The catch then ends the whole
                    // file, and variables added before that stay.
                    Variable variable = new Variable(element.getAttribute("name"), DataType.valueOf(element.getAttribute("type")));
                    // An empty element leaves the variable without a value.
                    String value = element.getTextContent().trim();
                    if (!value.isEmpty()) {
                        // A DATE value is parsed as epoch milliseconds, and a non-number throws
                        // like an unknown type. Other types stay text.
                        variable.setValue(ValueConverter.fromObject(variable.getType() == DataType.DATE ? (Object) Long.valueOf(value) : value));
                    }
                    // A repeated name replaces the earlier variable. The map is not cleared, so a
                    // second load adds to it.
                    memoryVariables.put(variable.getName(), variable);
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.EXCEPTION, TAG, "cannot read settings/variables.xml: " + e);
            }
        }
        Logger.log(Logger.LogLevel.GNVALUE, TAG, memoryVariables.size() + " memory variables");
    }

    public Map<String, Variable> getMemoryVariables() {
        return memoryVariables;
    }

    /**
     * The document store of that name (the same object for the same name).
     */
    public synchronized DataStore getStorage(String name) {
        // Guarded by this, so concurrent callers get the same store for a name.
        DataStore dataStore = dataStores.get(name);
        if (dataStore == null) {
            dataStore = new DataStore(name);
            dataStores.put(name, dataStore);
        }
        return dataStore;
    }

    public DataStore getDataStore(String name) {
        // Same object as getStorage for that name.
        return getStorage(name);
    }

    public synchronized CouchDb getCouchDb() {
        if (couchDb == null) {
            couchDb = new CouchDb();
        }
        return couchDb;
    }

    public synchronized AppStorage getAppStorage() {
        if (appStorage == null) {
            appStorage = new AppStorage();
        }
        return appStorage;
    }
}
