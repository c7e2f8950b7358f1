package com.obrolio.entities;

import android.graphics.drawable.Drawable;

/**
 * A drawable resolved by Localizer from an app's drawable folders (a BitmapDrawable whose bitmap
 * is null when the image is missing).
 */
public class GnDrawable {
    private final Drawable drawable;

    public GnDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * This is never null for a missing image. Check the bitmap of the BitmapDrawable instead.
     */
    public Drawable getDrawable() {
        return drawable;
    }
}
