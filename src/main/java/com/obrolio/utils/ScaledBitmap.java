package com.obrolio.utils;

import android.graphics.Bitmap;

/**
 * A decoded bitmap together with the JPEG quality to write it with.
 */
public class ScaledBitmap {
    /**
     * Null when decoding failed; the quality is kept even then.
     */
    private final Bitmap bitmap;
    private final int quality;

    public ScaledBitmap(Bitmap bitmap, int quality) {
        this.bitmap = bitmap;
        this.quality = quality;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getQuality() {
        return quality;
    }
}
