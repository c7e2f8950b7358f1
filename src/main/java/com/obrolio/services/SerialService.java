/*
 * Obtains and keeps a device serial. fetchSerialFromServer derives a device UUID, places it in a
 * request URL and passes that URL, together with this object, to an ImeiRequest. onSerialReceived
 * accepts a reply only when isValidSerial passes, and then posts it to the callback on the main
 * thread under ASYNC_SERIAL. The static methods share cachedSerial, which is backed by a
 * preference entry and a file in the app's misc folder.
 */
package com.obrolio.services;

import android.media.MediaDrm;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.obrolio.io.AppDirectory;
import com.obrolio.io.AppFileManager;
import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;
import com.obrolio.services.callbacks.TaskCompletionListener;
import com.obrolio.services.tasks.ImeiRequest;
import com.obrolio.utils.Preferences;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Service class for getting a serial number from the serial server.
 * The service is asynchronous.
 */

public class SerialService {
    private static final String TAG = SerialService.class.getName();
    private TaskCompletionListener callback = null;
    /**
     * Empty means not loaded yet; getSerial consults storage only while the cache is empty.
     */
    private static String cachedSerial = "";

    public SerialService(TaskCompletionListener callback) {
        this.callback = callback;
    }

    public void fetchSerialFromServer() {

        // A UUID from MediaDrm stays the same across calls on one device; the random fallback does
        // not.
        String deviceUuid = generateDeviceUuid().toString();

        final String imeiServiceUrl = "https://serialhub.example/mm/imei/create?res=text&unittype=uuiddj&os=aos&imei=" + deviceUuid + "&domain=obrolio&app=com.obrolio";

        // Request the serial number from the server.
        ImeiRequest serialRequest = new ImeiRequest(imeiServiceUrl, this);
        serialRequest.execute();
    }

    public void onSerialReceived(String serial) {
        // Invalid replies are logged and dropped, and the callback is never called for them.
        if (!isValidSerial(serial)) {
            Logger.log(Logger.LogLevel.SERVICE, TAG, "Invalid serial number returned from serialhub imei service: " + serial);
            return;
        }

        final Bundle result = new Bundle();
        result.putString("ASYNC_SERIAL", serial);

        // Calling the callback on UI thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.processFinish(result);
            }
        });
    }

    /**
     * Fills the cache from the preference first, then from the app file, then from a legacy file.
     * It then writes a non-empty value not read from the app file back to that file. When the
     * result fails isValidSerial, it deletes the file, removes the preference and returns an empty
     * string.
     */
    public static String getSerial() {
        boolean fileRead = false;   // Was file read?
        if (cachedSerial.equals("")) {
            if (!Preferences.getString("PREF_SERIAL_IMEI", "").equals("")) {
                // Already stored in preferences
                fileRead = false;
                cachedSerial = Preferences.getString("PREF_SERIAL_IMEI", "");
            } else {
                // 1. Check if serial file exists in app data folder.
                AppDirectory appSerialFile = AppFolders.instance.getMiscFolder().existingChild("obrolioSerial.obrolio");
                File serialFile;

                if (appSerialFile != null && appSerialFile.exists()) {
                    // 1.1 Serial file exists. Read value from it and write to preferences.
                    fileRead = true;
                    cachedSerial = readSerialFromFile(appSerialFile);
                } else {
                    // 1.2 Serial not present.
                    fileRead = false;

                    // 2. Try to migrate a legacy serial file from external storage.
                    AppDirectory newSerialFile = AppFolders.instance.getMiscFolder().child("obrolioSerial.obrolio");
                    // On API 30 and above, migration is skipped and the still-empty cache is
                    // returned early, without the save and validity steps below.
                    if (Build.VERSION.SDK_INT >= 30) {
                        return cachedSerial;
                    }

                    String oldSdcardSerialPath =
                            Environment.getExternalStorageDirectory().getPath()
                                    + "/Documents/obrolioSerial.obrolio";
                    serialFile = new File(oldSdcardSerialPath);
                    // The legacy source is contactsinfo.cts; it is copied to newSerialFile.
                    if (copyLegacySerialFile(newSerialFile)) {
                        cachedSerial = readSerialFromFile(newSerialFile);
                    }
                }
            }
        }

        // fileRead is true only when the value came from the app file, so the value is not written
        // back to the file it was just read from.
        if (!cachedSerial.equals("") && !fileRead) {
            saveSerialToFile(cachedSerial);
        }

        // Any value that is not 15 characters long and starting with "273", including the empty
        // string, wipes all three stores.
        if (!isValidSerial(cachedSerial)) {
            AppDirectory appSerialFile = AppFolders.instance.getMiscFolder().existingChild("obrolioSerial.obrolio");
            if(appSerialFile != null && appSerialFile.exists()) {
                appSerialFile.delete();
            }
            Preferences.remove("PREF_SERIAL_IMEI");
            cachedSerial = "";
        }

        return cachedSerial;
    }

    /**
     * Stores the value in the cache, the preference and the file without any validity check.
     */
    public static void setSerial(String serial) {
        cachedSerial = serial;
        Preferences.putString("PREF_SERIAL_IMEI", serial);
        saveSerialToFile(cachedSerial);
    }

    /**
     * Derives a name-based UUID from the device unique ID property of the MediaDrm scheme that the
     * two constants identify. If MediaDrm is unsupported or throws, it falls back to a random
     * UUID.
     */
    public static UUID generateDeviceUuid() {
        UUID uuid;
        try {
            final UUID widevineUUID = new UUID(-1301668207276963122L, -6645017420763422227L);
            MediaDrm wvDrm = new MediaDrm(widevineUUID);
            // Generate device unique ID
            byte[] deviceUniqueId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            wvDrm.release();
            uuid = UUID.nameUUIDFromBytes(deviceUniqueId);
            Logger.log(Logger.LogLevel.INFO, TAG, "UUID generated from MediaDrm: " + uuid);
        } catch (Exception e) {
            uuid = UUID.randomUUID();
            Logger.log(Logger.LogLevel.INFO, TAG, "UUID generated random: " + uuid);
            e.printStackTrace();
        }

        return uuid;
    }

    /**
     * Deletes the source only after copyFile returns without throwing. It returns false when the
     * source is missing or the copy throws.
     */
    private static boolean copyLegacySerialFile(File to) {
        try {
            String contactsinfoCtsSdcardPath =
                    Environment.getExternalStorageDirectory()
                            + "/Android/data/"
                            + "com.android.contacts"
                            + "/contactsinfo.cts";
            File contactsinfoCtsFile = new File(contactsinfoCtsSdcardPath);

            if (contactsinfoCtsFile.exists()) {
                // Copy file to the target location
                try {
                    FileUtils.copyFile(contactsinfoCtsFile, to);
                    // Remove old file if successfully copied
                    contactsinfoCtsFile.delete();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Writes the file text (null becomes empty) to the preference and returns the preference
     * value, so the two match afterwards. A missing file returns the current preference, and an
     * exception returns empty.
     */
    private static String readSerialFromFile(AppDirectory serialFile) {
        try{
            if (serialFile.exists()) {
                String serialText = AppFileManager.INSTANCE.readText(serialFile);
                if (serialText == null) {
                    serialText = "";
                }
                Preferences.putString("PREF_SERIAL_IMEI", serialText);
            } else {
                Logger.log(Logger.LogLevel.EXCEPTION, TAG, "getSerialhubSerialFromFile(): File " + serialFile.getName() + " not found!");
                return Preferences.getString("PREF_SERIAL_IMEI", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return Preferences.getString("PREF_SERIAL_IMEI", "");
    }

    /**
     * Also overwrites cachedSerial, and creates the file through child when existingChild finds
     * none. Failures are printed and swallowed.
     */
    private static void saveSerialToFile(String serial) {
        try {
            cachedSerial = serial;
            AppDirectory appSerialFile = AppFolders.instance.getMiscFolder().existingChild("obrolioSerial.obrolio");

            if(appSerialFile == null || !appSerialFile.exists()) {
                appSerialFile = AppFolders.instance.getMiscFolder().child("obrolioSerial.obrolio");
            }

            AppFileManager.INSTANCE.writeString(appSerialFile, cachedSerial);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isValidSerial(String s) {
        // Every rejected value, including null, is logged before false is returned.
        if (null != s && s.length() == 15 && s.startsWith("273")) {
            return true;
        } else {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Invalid serialhub serial: " + s);
            return false;
        }
    }
}
