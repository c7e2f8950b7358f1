package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;

import com.obrolio.io.AppFolders;
import com.obrolio.layout.LayoutUtils;
import com.obrolio.utils.Preferences;
import com.obrolio.widgets.GnEditText;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * A sub-app's screen: an NFC field reads the tag after its tap; a GPS field shows the device's
 * location while its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldCaptureTest {
    private static final long MAX_MS = 10000;

    @After
    public void dropScreens() { // the next test's activity registers its own
        LayoutUtils.clearScreens();
    }

    @Test
    public void nfcTagReachesTappedField() {
        LayoutActivity activity = openFieldApp();
        GnEditText first = field(activity, "etNfcFirst");

        first.performClick();
        activity.onNewIntent(tag("04A23F", "Hello"));

        // The tapped field gets the record text; the other NFC field on the screen stays empty.
        assertEquals("Hello", first.getText());
        assertEquals("", field(activity, "etNfcSecond").getText());
    }

    @Test
    public void gpsFieldShowsLocationWhileItsScreenShows() {
        LayoutActivity activity = openFieldApp();
        GnEditText gps = field(activity, "etGps");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);

        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Delivers the fix to the listener on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Shown as latitude, a comma and a space, then longitude.
        assertEquals("52.5, 13.4", gps.getText());
        assertNotNull(gps.getGpsServiceLauncher());
        LaunchFlow.find(activity.getWindow().getDecorView(), "btnOther").performClick();
        // Leaving the screen drops the field's location updates.
        assertNull(gps.getGpsServiceLauncher());
    }

    /**
     * Writes the sub-app "fieldapp" (fields screen: NFC fields etNfcFirst and etNfcSecond, GPS
     * field etGps, btnOther opening screenOther with the NFC field etNfcOther) and opens it from
     * the launcher with it, as the app manager's restart intent does.
     */
    static LayoutActivity openFieldApp() {
        Preferences.putString("PREF_SERIAL_IMEI", "273000000000001");
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
        // The app's files must exist before the launcher opens it.
        File app = AppFolders.getAppsFolder().child("fieldapp");
        write(new File(app, "layout/start.xml"), "<LinearLayout />");
        // The version and the minimum client version of the sub-app.
        write(new File(app, "settings/common.xml"), "<resources><string name=\"app_version\">1.0</string>"
                + "<string name=\"min_client_version\">1</string></resources>");
        write(new File(app, "layout/activity.xml"), "<RelativeLayout xmlns:android=\"a\" xmlns:gn=\"g\"><FragmentViewPager>"
                + "<LinearLayout android:id=\"@+id/screenFields\">"
                + "<GnEditText android:id=\"@+id/etNfcFirst\" gn:event_onClick=\"nfcScan\" />"
                + "<GnEditText android:id=\"@+id/etNfcSecond\" gn:event_onClick=\"nfcScan\" />"
                + "<GnEditText android:id=\"@+id/etGps\" gn:gps=\"true\" />"
                + "<Button android:id=\"@+id/btnOther\" gn:event_onClick=\"screenOther\" /></LinearLayout>"
                + "<LinearLayout android:id=\"@+id/screenOther\">"
                + "<GnEditText android:id=\"@+id/etNfcOther\" gn:event_onClick=\"nfcScan\" /></LinearLayout>"
                + "</FragmentViewPager></RelativeLayout>");
        LayoutUtils.clearScreens(); // the screens of an earlier test's activity
        LaunchFlow flow = new LaunchFlow("fieldapp");
        assertNotNull(flow.runUntil(LayoutActivity.class, "etNfcFirst", MAX_MS));
        LayoutActivity activity = (LayoutActivity) flow.current();
        // Waits at most MAX_MS, in 100 ms steps; no view has the id "-", so each call only runs
        // the looper.
        for (long t = 0; activity.rootIds == null && t < MAX_MS; t += 100) { // a loader thread sets them
            flow.runUntil(LayoutActivity.class, "-", 100);
        }
        flow.runUntil(LayoutActivity.class, "-", 100); // the pager takes them on the main looper
        return activity;
    }

    static GnEditText field(LayoutActivity activity, String id) {
        return (GnEditText) LaunchFlow.find(activity.getWindow().getDecorView(), id);
    }

    /** A discovered tag with that id and, when text is given, one NDEF text record. */
    static Intent tag(String idHex, String text) {
        // Two hex digits per byte: "04A23F" gives 0x04, 0xA2, 0x3F; a trailing odd digit is
        // ignored.
        byte[] id = new byte[idHex.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(idHex.substring(2 * i, 2 * i + 2), 16);
        }
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id);
        if (text != null) {
            // One text record in language "en" holding the given text.
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                    new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", text))});
        }
        return intent;
    }

    static void write(File file, String content) {
        try {
            FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Unchecked, so the setup helpers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
