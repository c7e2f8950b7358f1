package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obrolio.actions.ActionCallback;
import com.obrolio.utils.Preferences;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnQrEmulator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Captures started from widgets of the running app's screen, their results routed through
 * LayoutActivity's onActivityResult into the widget that started them.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private LayoutActivity activity;

    @Before
    public void openDefaultApp() {
        // The same device state as AnnOnBackend, but without a backend; the default app stops at
        // its login screen.
        Preferences.putString("PREF_SERIAL_IMEI", "273000000000001");
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
        LaunchFlow flow = new LaunchFlow();
        assertNotNull(flow.runUntil(LayoutActivity.class, "tvLoginTitle", 10000));
        activity = (LayoutActivity) flow.current();
        // the device's camera app
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "device.camera";
        camera.activityInfo.name = "device.camera.Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Leaves the app: the destroyed screen releases its screens (static) for the next test. */
    @After
    public void closeApp() {
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
    }

    /**
     * Then a geotagged photo, whose camera opens only with the first fix, and whose file keeps
     * the fix as EXIF GPS tags. Real image decoding; also its own sandbox (the suite's only
     * native-graphics test), since AppFolders keeps the external cache folder of a sandbox's first
     * test, and the camera's output Uri must lie in this test's.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoCancelledThenTakenIsResizedThenGeotaggedWaitsForTheFixAndKeepsIt() throws Exception {
        // gn:maxDimension 50 caps the longer side: the 400 by 200 photo becomes 50 by 25, keeping
        // the 2:1 ratio.
        GnMediaAction media = withTag(new GnMediaAction(activity), "gn:mediaType", "photo", "gn:maxDimension", "50");
        media.performClick();
        // Request code 2 is the camera.
        shadowOf(activity).receiveResult(started(2).intent, Activity.RESULT_CANCELED, null);
        assertNull(media.getDrawable());
        assertEquals("No photo taken.", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300); // PhotoCapture blocks a second camera start for 200 ms

        media.performClick();
        IntentForResult camera = started(2);
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        answerCamera(camera, photo);

        assertNotNull(media.getDrawable());
        assertEquals(50, media.getDrawable().getIntrinsicWidth());
        assertEquals(25, media.getDrawable().getIntrinsicHeight());
        // Waits out the same 200 ms block before the next camera start.
        Thread.sleep(300);

        GnMediaAction geotagged = withTag(new GnMediaAction(activity), "gn:mediaType", "photo", "gn:geotag", "true", "gn:useLocation", "true");
        // Clears the queue, so a null below means no camera has started since the click.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        geotagged.performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult()); // the camera waits for the first fix
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137154);
        fix.setLongitude(11.576124);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Delivers the fix to the location listener on the main looper; only then does the camera
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        camera = started(2);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        answerCamera(camera, photo);
        float[] latLong = new float[2];
        // Reads the file the camera wrote, once answerCamera has returned, when the GPS tags are
        // already in it.
        try (InputStream in = activity.getContentResolver().openInputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            assertTrue(new ExifInterface(in).getLatLong(latLong));
        }
        // The 0.001 degree tolerance allows for rounding in the EXIF GPS tags.
        assertEquals(48.137, latLong[0], 0.001);
        assertEquals(11.576, latLong[1], 0.001);
    }

    /** The camera writes the photo to the output the intent names and returns OK. */
    private void answerCamera(IntentForResult camera, Bitmap photo) throws Exception {
        // Writes a JPEG at quality 90 to the Uri the app chose, which the app then reads back.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void drawnSignatureShowsInBothSignatureWidgets() {
        GnCaptureSignature capture = new GnCaptureSignature(activity);
        GnMediaAction media = withTag(new GnMediaAction(activity), "gn:mediaType", "signature");

        capture.performClick();
        // Request code 5 is the signature screen.
        IntentForResult screen = started(5);
        // Built from the started intent, so the screen sees the extras the widget sent.
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, screen.intent).setup().get();
        View pad = signature.findViewById(com.obrolio.R.id.signaturePad);
        long time = SystemClock.uptimeMillis();
        // A down at (10, 10) and an up 50 ms later at (100, 60) give the pad one stroke to save.
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, 60, 0));
        signature.findViewById(com.obrolio.R.id.signatureConfirm).performClick();
        Intent result = shadowOf(signature).getResultIntent();
        // The widget gets the signature screen's own result code and intent.
        shadowOf(activity).receiveResult(screen.intent, shadowOf(signature).getResultCode(), result);
        media.performClick();
        // The same result intent answers the media widget's signature request (code 6), so both
        // widgets show the one file at KEY_SIGNATURE_PATH.
        shadowOf(activity).receiveResult(started(6).intent, Activity.RESULT_OK, result);

        File png = new File(result.getStringExtra("KEY_SIGNATURE_PATH"));
        assertTrue(png.getName().endsWith(".png") && png.length() > 0);
        assertNotNull(capture.getDrawable());
        assertNotNull(media.getDrawable());
        assertEquals("Signature saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedCodeShowsInTheField() {
        TextView field = action(new TextView(activity), "qrScan");

        field.performClick();
        IntentForResult scan = started(1);
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "HELLO-1"));

        // The scan is started as the ZXing scan action, and its text comes back in SCAN_RESULT.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("HELLO-1", field.getText().toString());
        assertEquals("Code scanned.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelsShowTheirToastAndLeaveTheViewAsItWas() {
        // Request codes: 7 gallery, 5 signature, 1 code scan, 3 video, 8 document; each cancel is
        // checked against the view's old content.
        GnMediaAction gallery = withTag(new GnMediaAction(activity), "gn:mediaType", "gallery");
        gallery.performClick();
        shadowOf(activity).receiveResult(started(7).intent, Activity.RESULT_CANCELED, null);
        assertNull(gallery.getDrawable());
        assertEquals("No photo picked.", ShadowToast.getTextOfLatestToast());

        GnCaptureSignature signature = new GnCaptureSignature(activity);
        signature.performClick();
        shadowOf(activity).receiveResult(started(5).intent, Activity.RESULT_CANCELED, null);
        assertNull(signature.getDrawable());
        assertEquals("No signature saved.", ShadowToast.getTextOfLatestToast());

        TextView qr = action(new TextView(activity), "qrScan");
        // Text set before the click, so unchanged text shows that the cancel left it.
        qr.setText("old code");
        qr.performClick();
        shadowOf(activity).receiveResult(started(1).intent, Activity.RESULT_CANCELED, null);
        assertEquals("old code", qr.getText().toString());
        assertEquals("No code scanned.", ShadowToast.getTextOfLatestToast());

        TextView video = action(new TextView(activity), "videoCapture");
        video.setText("old video");
        video.performClick();
        shadowOf(activity).receiveResult(started(3).intent, Activity.RESULT_CANCELED, null);
        assertEquals("old video", video.getText().toString());
        assertEquals("No video recorded.", ShadowToast.getTextOfLatestToast());

        TextView document = action(new TextView(activity), "documentPick");
        document.setText("old document");
        document.performClick();
        shadowOf(activity).receiveResult(started(8).intent, Activity.RESULT_CANCELED, null);
        assertEquals("old document", document.getText().toString());
    }

    @Test
    public void emulatorDispatchReachesTheQrListener() {
        TextView field = action(new TextView(activity), "qrScan");
        field.performClick();
        // The emulator's dispatch goes to the listener that the field's click registered.
        GnQrEmulator emulator = new GnQrEmulator(activity);

        emulator.getEtQrId().setText("HELLO-2");
        emulator.getBtnQrDispatch().performClick();

        assertEquals("HELLO-2", field.getText().toString());
        assertEquals("Code scanned.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A result that reaches a screen other than the one that asked for it (e.g. one created anew
     * while the camera app was open) finds no service there: it is dropped.
     */
    @Test
    public void resultsForAScreenWithoutTheirServiceAreDropped() {
        // Codes 7 and 8 with no started capture end without a toast.
        activity.onActivityResult(7, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(8, Activity.RESULT_CANCELED, null);
        // A video result (code 3) with OK and no data shows the no-video toast.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent());

        assertEquals("No video recorded.", ShadowToast.getTextOfLatestToast());
    }

    /** The intent last started for a result, which must have the request code. */
    private IntentForResult started(int requestCode) {
        // Takes the intent off the queue, so each call sees the next activity started for a
        // result.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** The view with its layout attributes (name, value, ...) as its tag, as LayoutParser sets them. */
    private static <T extends View> T withTag(T view, String... attributes) {
        HashMap<String, String> tag = new HashMap<>();
        // Attributes come as name and value pairs; an odd count throws on the last name.
        for (int i = 0; i < attributes.length; i += 2) {
            tag.put(attributes[i], attributes[i + 1]);
        }
        view.setTag(tag);
        return view;
    }

    /** The view with the gn:event_onClick action, joined as for a parsed screen. */
    private static <T extends View> T action(T view, String value) {
        // initActions reads gn:event_onClick from the tag and binds the click action to it.
        ActionCallback.getInstance().initActions(withTag(view, "gn:event_onClick", value));
        return view;
    }
}
