/*
 * Stand-in for androidx.exifinterface's ExifInterface: hands on to android.media.ExifInterface
 * (PhotoCapture writes GPS tags and reads the orientation constants).
 */
package androidx.exifinterface.media;

import java.io.IOException;

public class ExifInterface {
    public static final int ORIENTATION_ROTATE_180 = 3;
    public static final int ORIENTATION_ROTATE_90 = 6;
    public static final int ORIENTATION_ROTATE_270 = 8;

    private final android.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        this.exif = new android.media.ExifInterface(filename);
    }

    public void setAttribute(String tag, String value) {
        exif.setAttribute(tag, value);
    }

    public void saveAttributes() throws IOException {
        exif.saveAttributes();
    }
}
