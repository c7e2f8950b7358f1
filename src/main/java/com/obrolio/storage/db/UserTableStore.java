package com.obrolio.storage.db;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.fasterxml.jackson.core.type.TypeReference;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user's data table of the running app: the values of the app's memory variables,
 * kept per user as a JSON object name -> value in userData/userTable_&lt;userId&gt;.json of the
 * running app (AppFolders.getUserDataFolder()). DATE values are stored as epoch milliseconds.
 * Nothing is saved or loaded while the activity has no user.
 */
public class UserTableStore {
    private static final String TAG = UserTableStore.class.getName();

    public static void saveUserTable(LayoutActivity activity) {
        try {
            File file = userTableFile(activity);
            // Without a user nothing is written.
            if (file == null) return;
            Map<String, String> values = new HashMap<>();
            // Iterates a copy of the map, not the live one.
            for (Variable variable : new HashMap<>(StorageManager.getInstance().getMemoryVariables()).values()) {
                // Variables without a value are left out; on load they keep whatever value they
                // hold.
                if (variable.getValue() != null) {
                    values.put(variable.getName(), variable.getValue().valueToString());
                }
            }
            // Creates userData on the first save. If mkdirs fails, the write below throws.
            file.getParentFile().mkdirs();
            // Rewrites the whole file, so it holds only the variables that have a value now.
            ObrolioLauncherApplication.objectMapper.writeValue(file, values);
            Logger.log(Logger.LogLevel.GNVALUE, TAG, "User table saved: " + values.size() + " values");
        } catch (Exception e) {
            // Failures are only logged, never thrown to the activity.
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "User table not saved: " + e.getMessage());
        }
    }

    public static void loadUserData(LayoutActivity activity) {
        try {
            File file = userTableFile(activity);
            // Without a file (first run for this user), the variables keep their current values.
            if (file == null || !file.exists()) return;
            Map<String, String> values = ObrolioLauncherApplication.objectMapper.readValue(file, new TypeReference<Map<String, String>>() {});
            Map<String, Variable> variables = StorageManager.getInstance().getMemoryVariables();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                Variable variable = variables.get(entry.getKey());
                // Names that are no longer memory variables are skipped.
                if (variable == null) continue;
                // A DATE must parse as a Long, e.g. "1700000000000". Any other text throws
                // NumberFormatException, which skips the remaining entries. All other types come
                // back as TEXT.
                Object value = variable.getType() == DataType.DATE ? (Object) Long.valueOf(entry.getValue()) : new DtText(entry.getValue());
                ValueConverter.setVariable(variable, ValueConverter.fromObject(value));
            }
            Logger.log(Logger.LogLevel.GNVALUE, TAG, "User table loaded: " + values.size() + " values");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "User table not loaded: " + e.getMessage());
        }
    }

    /**
     * @return the user's table file, null while the activity has no user
     */
    private static File userTableFile(LayoutActivity activity) {
        AgUserAndroid user = activity.agUser;
        if (user == null || user.getUserId() == null) return null;
        // One file per user id, e.g. userTable_42.json, so users of the same app do not share
        // values.
        return AppFolders.instance.getUserDataFolder().getFile("userTable_" + user.getUserId() + ".json");
    }
}
