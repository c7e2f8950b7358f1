/*
 * Takes a photo with the camera app or picks one from the device, then post-processes the file the
 * camera wrote. takePhoto checks that a camera app exists, and captureWithLocation then either
 * opens the camera at once or first starts a GPS request with a progress dialog. In the second
 * case the camera opens later, from processFinish when coordinates arrive or from
 * CaptureTimeoutHandler when the timeout fires. Both launch paths hand this object to the
 * LayoutActivity through setPhotoService before starting an activity for result. finishCapture
 * decodes, rotates, optionally stamps and rewrites the file at photoPath, then reports that path
 * to the callback under STRING_DATA.
 */
package com.obrolio.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionHandler;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.io.AppDirectory;
import com.obrolio.io.AppFolders;
import com.obrolio.localization.Localizer;
import com.obrolio.logging.ErrorReporter;
import com.obrolio.services.callbacks.TaskCompletionListener;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AssetReader;
import com.obrolio.utils.DateUtils;
import com.obrolio.utils.DialogUtils;
import com.obrolio.utils.Files;
import com.obrolio.utils.ScaledBitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;

/**
 * Implements TaskCompletionListener so that the GpsService started in captureWithLocation can
 * report coordinates back through processFinish.
 */
public class PhotoCapture implements TaskCompletionListener {
    private static final String TAG = PhotoCapture.class.getName();
    /**
     * createPhotoFile appends an underscore, a timestamp and ".png" to this prefix.
     */
    private String fileNamePrefix = "photo";
    /**
     * Passed to Files.decodeScaled as the size bound, and also used by downscaleFromUri as a limit
     * on the file length in thousands of bytes.
     */
    private int maxDimension = 100;
    /**
     * When true, captureWithLocation may wait for a GPS fix, and processPhoto draws the
     * coordinates onto the image.
     */
    private boolean geotagEnabled;
    private float textSize = 15;
    /**
     * With useLocation false and a positive timeoutMillis, the camera opens after that many
     * milliseconds even without a fix; with useLocation true, no timeout is scheduled.
     */
    boolean useLocation;
    long timeoutMillis;

    private String photoName;
    private String photoPath;

    /**
     * Stays 0.0 until a fix arrives; processFinish accepts a fix only while latitude is still 0.
     */
    Double latitude = 0.0;
    Double longitude = 0.0;

    private GpsService gpsRequest;

    /**
     * The timeout handler opens the camera only while this dialog is still showing, so a fix that
     * has already dismissed it takes precedence.
     */
    ProgressDialog progressDialog = null;
    CaptureTimeoutHandler timeoutHandler;
    /**
     * A static guard shared by every instance. launchCamera sets it and a helper thread clears it
     * 200 ms later, so a second launch within that window does nothing.
     */
    static boolean capturing;

    private Context context;
    private TaskCompletionListener callback;

    /**
     * context must be an Activity that is also a LayoutActivity, because pickPhoto and
     * launchCamera cast it to both.
     */
    public PhotoCapture(Context context, TaskCompletionListener callback, int decoration) {
        this.context = context;
        this.callback = callback;
    }

    public void takePhoto() {
        // Launch the camera only if some app can handle the image capture intent.
        if (isIntentAvailable(context, "android.media.action.IMAGE_CAPTURE")) {
            // Request code 2 marks a camera capture; pickPhoto uses 7 instead.
            captureWithLocation(2);
        } else {
            DialogUtils.showMessage(Localizer.getInstance().getString("@string/$msgBoxPhotoErrorNoCamera"));
        }
    }

    public void setMaxDimension(int value) {
        this.maxDimension = value;
    }

    public boolean getGeotagEnabled() {
        return geotagEnabled;
    }

    public void setGeotagEnabled(boolean geotag) {
        this.geotagEnabled = geotag;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void setUseLocation(boolean use) {
        this.useLocation = use;
    }

    public void setTimeoutMillis(long timeout) {
        timeoutMillis = timeout;
    }

    /**
     * Opens a chooser for any image content under request code 7, with no camera check and no GPS
     * wait.
     */
    public void pickPhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((LayoutActivity) context).setPhotoService(this);
        ((Activity) context).startActivityForResult(Intent.createChooser(intent, "Select Picture"), 7);
    }

    /**
     * Queries the activities that match the action with default matching; an empty result means no
     * app can handle it.
     */
    private static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfo =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    /**
     * The camera opens at once when geotagging is off, when no location and no timeout were asked
     * for, or when its location request already runs. Otherwise the camera waits for processFinish
     * or for the timeout handler.
     */
    private void captureWithLocation(int requestCode) {
        // If geotagging is required and GPS is not turned on, show progress dialog
        // and launch camera application from GPS service callback.
        if (!geotagEnabled || !(useLocation || timeoutMillis > 0)) {
            launchCamera(requestCode);
            return;
        }

        // Resets the coordinates so that processFinish, which only takes a fix while latitude is
        // 0, accepts the first fix of this new request.
        latitude = 0.0;
        longitude = 0.0;

        // The request is limited to the GPS provider and reports back to this object.
        gpsRequest = new GpsService(context, false, this,
                false, false,
                new String[]{LocationManager.GPS_PROVIDER}, null, null, null, true);

        if (!gpsRequest.isEnabled()) {
            gpsRequest.setShowDialog(false);
            gpsRequest.start();

            // Cancelling this dialog runs onGpsDialogCancel, which is the only path in this code
            // where the camera is never opened.
            progressDialog = DialogUtils.showProgressDialog(context, Localizer.getInstance().getString("@string/$photoServiceGPSDialog"), 0, false,
                    0, 0, (dialog, which) -> onGpsDialogCancel(dialog, which));

            if (!useLocation && timeoutMillis > 0) {
                timeoutHandler = new CaptureTimeoutHandler(requestCode);
                timeoutHandler.scheduleTimeout(timeoutMillis);
            }
        } else {
            launchCamera(requestCode);
        }
    }

    /**
     * Removing message 0 drops any pending timeout, so the handler cannot open the camera; the GPS
     * request is then stopped.
     */
    private void onGpsDialogCancel(DialogInterface dialog, int which) {
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(0);
        }
        gpsRequest.stop();
    }

    /**
     * Records photoName and photoPath, which processPhoto, writeGpsExif and discardPhotoAndNotify
     * read later. The name is unique only to the second, so two captures within one second get the
     * same path.
     */
    private AppDirectory createPhotoFile() {
        String timeStamp = DateUtils.format(
                        new Date().getTime(), "yyyyMMdd_HHmmss", null, null);

        String imageFileName = fileNamePrefix + "_" + timeStamp + ".png";

        AppDirectory imageF = AppFolders.instance.getPhotoFolder().child(imageFileName);

        photoName = imageFileName;
        photoPath = imageF.getAbsolutePath();

        return imageF;
    }

    /**
     * Uses the GPS provider's last known location rather than the latitude and longitude fields,
     * and writes nothing when no location is cached.
     */
    private void writeGpsExif() {
        LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location loc = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (loc != null) {
            try {
                ExifInterface exif = new ExifInterface(photoPath);

                double latitude = loc.getLatitude();
                // FORMAT_SECONDS gives text like "48:8:12.345" (or "12,345" where the locale uses a
                // decimal comma). The fractional seconds are cut off, so 12.345 becomes the
                // rational "12/1", next to "48/1" and "8/1".
                String latitudeDMS = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS);
                // Splits the text into degree, minute and second parts; the first two are used as
                // whole numbers.
                String[] latitudeSplit = latitudeDMS.split(":");
                String[] latSecondsSplit = latitudeSplit[2].split("[.,]");
                // Keeps only the whole seconds. If the split yields nothing, it falls back to the
                // raw seconds text.
                String latSeconds = latSecondsSplit.length == 0 ? latitudeSplit[2] : latSecondsSplit[0];

                String latitudeSetString = latitudeSplit[0] + "/1," + latitudeSplit[1] + "/1," + latSeconds + "/1";

                exif.setAttribute("GPSLatitude", latitudeSetString);
                // Only strictly positive values take N (or E below), so a latitude of exactly 0 is
                // tagged S and a longitude of 0 is tagged W.
                String latitudeRef = latitude > 0 ? "N" : "S";
                exif.setAttribute("GPSLatitudeRef", latitudeRef);

                double longitude = loc.getLongitude();
                String longitudeDMS = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS);
                String[] longitudeSplit = longitudeDMS.split(":");
                String[] longSecondsSplit = longitudeSplit[2].split("[.,]");
                String longSeconds = longSecondsSplit.length == 0 ? longitudeSplit[2] : longSecondsSplit[0];

                String longitudeSetString = longitudeSplit[0] + "/1," + longitudeSplit[1] + "/1," + longSeconds + "/1";

                exif.setAttribute("GPSLongitude", longitudeSetString);
                String longitudeRef = longitude > 0 ? "E" : "W";
                exif.setAttribute("GPSLongitudeRef", longitudeRef);

                // An IOException here is printed and swallowed, so finishCapture still reports the
                // path when tagging fails.
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when the file has no metadata, no EXIF block or no orientation tag, or when any
     * exception occurs. Metadata that is not JPEG fails the cast and so also gives 0.
     */
    public int readExifOrientation(String photoPath) {
        int orientation = 0;

        try {
            // Open original image and read tags
            File f = new AppDirectory(photoPath);
            IImageMetadata metadata = Sanselan.getMetadata(f);
            JpegImageMetadata jpegMetadata = (metadata != null)
                    ? (JpegImageMetadata) metadata
                    : null;
            TiffImageMetadata exifMetaData = (jpegMetadata != null)
                    ? jpegMetadata.getExif()
                    : null;

            if (exifMetaData != null) {
                // Read orientation
                TiffField tag = jpegMetadata.findEXIFValue(TiffConstants.EXIF_TAG_ORIENTATION);
                if (tag != null) {
                    orientation = tag.getIntValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return orientation;
    }

    /**
     * Reports a path without any processing, in the same bundle shape that finishCapture uses.
     */
    public void deliverResult(String photoPath) {
        Bundle result = new Bundle();
        result.putString("STRING_DATA", photoPath);
        callback.processFinish(result);
    }

    /**
     * EXIF GPS tags are written after processPhoto re-encodes the file, which keeps no tags.
     */
    public void finishCapture() {
        processPhoto();

        // EXIF GPS tags depend on ActionHandler's GPS check, not on geotagEnabled, so a file can
        // carry tags without a drawn stamp and the reverse.
        if (ActionHandler.isGpsEnabled(null, null)) {
            writeGpsExif();
        }

        Bundle result = new Bundle();
        result.putString("STRING_DATA", photoPath);
        callback.processFinish(result);
    }

    public void notifyPhotoNotPicked() {
        try {
            // Shows the toast only when context is an Activity that is not destroyed; any error is
            // printed and swallowed.
            if (context != null && context instanceof Activity && !((Activity) context).isDestroyed()) {
                ErrorReporter.showToast(context, "@string/$photoServicePhotoNotPickedToast",
                        Localizer.getInstance().getString("@string/$photoServicePhotoNotPickedToast"), Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Quality starts at 95 and is replaced by whatever decodeScaled reports. The order matters:
     * the EXIF orientation is read before writeBitmap overwrites the file at the same path.
     */
    private void processPhoto() {
        Bitmap originalBitmap = null;
        int quality = 95;

        try {
            // Scaled decode with original quality
            FileInputStream photoStream = new FileInputStream(photoPath);
            ScaledBitmap sb = Files.decodeScaled(photoStream, maxDimension, quality);
            originalBitmap = sb.getBitmap();  // Save bitmap
            quality = sb.getQuality();       // Save quality

        } catch (FileNotFoundException e) {
            // A missing file leaves originalBitmap null, and the null bitmap is still passed on to
            // rotateBitmap.
            e.printStackTrace();
        }

        // Rotation
        int rotateDeg = getRotationDegrees(photoPath);
        Bitmap bitmap = Files.rotateBitmap(originalBitmap, rotateDeg);

        // Geotag
        Bitmap stampBitmap = (geotagEnabled)
                ? Files.drawGeotag(bitmap, latitude, longitude, textSize)
                : bitmap;

        // Save photo to application
        AssetReader.writeBitmap(photoPath, stampBitmap, quality);
        downscaleFromUri(photoPath, quality);
    }

    /**
     * Returns early unless the file exists and its length divided by 1000 exceeds maxDimension.
     * For example, 250000 bytes gives 250, which is above the default 100, so the file is decoded
     * again at the same bound and rewritten.
     */
    private void downscaleFromUri(String photoPath, int quality) {
        androidx.documentfile.provider.DocumentFile documentFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(ObrolioLauncherApplication.getInstance().getApplicationContext(), Uri.parse(this.photoPath));
        boolean sizeOverLimit =documentFile.exists() && (documentFile.length() / 1000) > maxDimension;
        if(!sizeOverLimit) {
            return;
        }
        Bitmap tmpBitmap = null;
        try {
            InputStream photoStream = ObrolioLauncherApplication.getInstance().getContentResolver().openInputStream(Uri.parse(photoPath));
            ScaledBitmap sb = Files.decodeScaled(photoStream, maxDimension, quality);
            tmpBitmap = sb.getBitmap();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Writes back to the same file with the writeBitmap overload that takes no quality.
        AssetReader.writeBitmap(this.photoPath, tmpBitmap);
        if(tmpBitmap != null)
            tmpBitmap.recycle();
    }

    /**
     * Deletes the file created for this capture, so photoPath must already have been set by
     * createPhotoFile.
     */
    public void discardPhotoAndNotify() {
        File file = new File(photoPath);
        file.delete();
        try {
            if (context != null && context instanceof Activity && !((Activity) context).isDestroyed()) {
                ErrorReporter.showToast(context, "@string/$photoServicePhotoNotTakenToast",
                        Localizer.getInstance().getString("@string/$photoServicePhotoNotTakenToast"), Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps EXIF orientation 3, 6 and 8 to 180, 90 and 270 degrees. Every other value, including
     * the 0 that readExifOrientation returns on failure, gives 0.
     */
    private int getRotationDegrees(String photoPath) {
        int rotateDeg;

        try {
            // try getting the orientation from exif data
            int orientationType = readExifOrientation(photoPath);
            if (orientationType != -1) {
                switch (orientationType) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                }
            } else {
                //if not successfully read try it again with sanselan library
                IImageMetadata metadata = Sanselan.getMetadata(ObrolioLauncherApplication.getInstance().getContentResolver().openInputStream(Uri.parse(photoPath)), photoName);

                if (metadata instanceof JpegImageMetadata) {
                    JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;

                    // proceed if JPEG (Exif) image or TIFF image
                    if (jpegMetadata.getExif() != null) {
                        TiffField field = jpegMetadata.findEXIFValue(TiffConstants.EXIF_TAG_ORIENTATION);
                        if (field.getIntValue() == 3) {
                            return 180;
                        } else if (field.getIntValue() == 6) {
                            return 90;
                        } else if (field.getIntValue() == 8) {
                            return 270;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        rotateDeg = 0;

        return rotateDeg;
    }

    // TaskCompletionListener implementation
    @Override
    public void processFinish(Bundle result) {
        if (result.get("ASYNC_LATITUDE") != null) {
            if (latitude == 0) {
                latitude = Double.valueOf(result.getString("ASYNC_LATITUDE"));
                longitude = Double.valueOf(result.getString("ASYNC_LONGITUDE"));
                gpsRequest.stop();
                try {
                    if (null != progressDialog && !StorageManager.getInstance().getActivity().isDestroyed()) {
                        progressDialog.dismiss();
                    }
                } catch(Exception e) {
                }
                launchCamera(2);
            }
        }
    }

    /**
     * The camera app writes the full image to a FileProvider content URI for the new file. The
     * authority string must match a provider the app declares, or getUriForFile throws.
     */
    private void launchCamera(int requestCode) {
        // Guard against launching the camera twice in quick succession
        if (!capturing) {
            capturing = true;
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            AppDirectory imageFile = createPhotoFile();

            if (imageFile != null) {
                Uri imageUri = FileProvider.getUriForFile(context, "com.obrolio.provider", imageFile);

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                ((LayoutActivity) context).setPhotoService(this);
                ((Activity) context).startActivityForResult(cameraIntent, requestCode);

            }

            // A separate thread clears the guard after 200 ms, whether or not a camera activity
            // was started.
            Thread guardReset = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    capturing = false;
                    return;
                }
            });
            guardReset.start();
        }
    }

    /**
     * Has no explicit Looper, so it runs on the looper of the thread that constructs it. It stops
     * GPS and opens the camera only while the progress dialog is still showing.
     */
    class CaptureTimeoutHandler extends Handler {
        int requestCode;

        CaptureTimeoutHandler(int requestCode) {
            this.requestCode = requestCode;
        }

        @Override
        public void handleMessage(Message msg) {
            if (null != progressDialog && progressDialog.isShowing()) {
                gpsRequest.stop();
                try {
                    if (null != progressDialog && !StorageManager.getInstance().getActivity().isDestroyed()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                launchCamera(requestCode);
            }
        }

        /**
         * Removes any pending message 0 first, so only the newest timeout stays scheduled.
         */
        public void scheduleTimeout(long millis) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), millis);
        }
    }

}
