package com.obrolio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import com.obrolio.io.AppFolders;
import com.obrolio.utils.Preferences;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Serial validity, and getSerial's lookup order: the process cache, then the PREF_SERIAL_IMEI
 * preference, then misc/obrolioSerial.obrolio in the external cache folder, then (below API 30)
 * the legacy file on external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialServiceTest {
    /**
     * These are three different valid serials (15 characters, starting with 273), so each source
     * can be told apart.
     */
    private static final String CACHED = "273000000000001";
    private static final String PREFERRED = "273000000000002";
    private static final String FILED = "273000000000003";

    private File serialFile;

    @Before
    public void clearSerial() {
        // The cache is static and outlives a test: an invalid serial makes getSerial clear the
        // cache, the preference and the file.
        SerialService.setSerial("invalid");
        SerialService.getSerial();
        serialFile = AppFolders.instance.getMiscFolder().child("obrolioSerial.obrolio");
    }

    @Test
    public void validSerialHas15CharactersStartingWith273() {
        assertTrue(SerialService.isValidSerial("273456789012345"));
        // At 14 characters this is one short.
        assertFalse(SerialService.isValidSerial("27345678901234"));
        // These are the right digits, but the wrong prefix.
        assertFalse(SerialService.isValidSerial("372456789012345"));
        assertFalse(SerialService.isValidSerial(null));
    }

    @Test
    public void cacheComesBeforePreferenceAndFile() throws Exception {
        SerialService.setSerial(CACHED);
        // setSerial also creates the serial file.
        assertEquals(CACHED, FileUtils.readFileToString(serialFile, StandardCharsets.UTF_8)); // a new file
        Preferences.putString("PREF_SERIAL_IMEI", PREFERRED);
        writeFile(FILED);

        assertEquals(CACHED, SerialService.getSerial());
    }

    @Test
    public void preferenceComesBeforeFileAndIsWrittenToIt() throws Exception {
        Preferences.putString("PREF_SERIAL_IMEI", PREFERRED);
        writeFile(FILED);

        assertEquals(PREFERRED, SerialService.getSerial());
        assertEquals(PREFERRED, FileUtils.readFileToString(serialFile, StandardCharsets.UTF_8));
    }

    @Test
    public void fileIsReadWhenCacheAndPreferenceAreEmpty() throws Exception {
        // After the clearing in setUp, no source holds a serial, so the result is the empty
        // string.
        assertEquals("", SerialService.getSerial());

        writeFile(FILED);

        assertEquals(FILED, SerialService.getSerial());
        // A serial found in the file is written back to the preference.
        assertEquals(FILED, Preferences.getString("PREF_SERIAL_IMEI", ""));
    }

    /** Below API 30 a legacy serial file on external storage moves into the serial file. */
    @Test
    public void legacySerialIsMigratedBelowApi30() throws Exception {
        File legacy = new File(Environment.getExternalStorageDirectory(), "Android/data/com.android.contacts/contactsinfo.cts");
        FileUtils.writeStringToFile(legacy, FILED, StandardCharsets.UTF_8);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static for the whole JVM, so it is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29); // the device's API level
        try {
            assertEquals(FILED, SerialService.getSerial());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(FILED, FileUtils.readFileToString(serialFile, StandardCharsets.UTF_8));
        // The legacy file is deleted once its serial has moved.
        assertFalse(legacy.exists());
    }

    private void writeFile(String serial) throws Exception {
        FileUtils.writeStringToFile(serialFile, serial, StandardCharsets.UTF_8);
    }
}
