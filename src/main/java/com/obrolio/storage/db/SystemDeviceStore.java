package com.obrolio.storage.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrolio.storage.SchemaManager;

import java.util.HashSet;

/**
 * Reads, adds and deletes the recorded network events in the launcher database's system_devices
 * table (id, network_type, state, timestamp, details). Types and states are stored by enum name.
 */
public class SystemDeviceStore {

    private static final String TABLE = "system_devices";

    /**
     * Records an event with the current time.
     * @return the new row id, -1 on error
     */
    public static long add(SystemDevice.NetworkType networkType, SystemDevice.State state, String details) {
        ContentValues values = new ContentValues();
        // Stored by name() because getAll reads it back with valueOf.
        values.put("network_type", networkType.name());
        values.put("state", state.name());
        values.put("timestamp", System.currentTimeMillis());
        values.put("details", details);
        return SchemaManager.getDatabase().insert(TABLE, null, values);
    }

    public static HashSet<SystemDevice> getAll() {
        // A HashSet keeps no order, neither by id nor by time.
        HashSet<SystemDevice> devices = new HashSet<>();
        try (Cursor cursor = SchemaManager.getDatabase().query(TABLE,
                new String[]{"id", "network_type", "state", "timestamp", "details"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // valueOf throws on null or an unknown name, and one such row ends the whole read.
                devices.add(new SystemDevice(cursor.getLong(0),
                        SystemDevice.NetworkType.valueOf(cursor.getString(1)),
                        SystemDevice.State.valueOf(cursor.getString(2)),
                        cursor.getLong(3),
                        cursor.getString(4)));
            }
        }
        return devices;
    }

    public static void remove(long id) {
        // Deleting an id that is not there changes nothing.
        SchemaManager.getDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }
}
