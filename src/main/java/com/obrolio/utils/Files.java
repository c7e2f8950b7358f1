package com.obrolio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Photo bitmap helpers (scaled decode, rotation, geotag stamp) and clearing the listeners of a
 * view tree.
 */
public class Files {

    /**
     * Decodes the stream (and closes it) so that the longer side is at most maxDimension pixels:
     * a power-of-two sample size first, then an exact scale. The quality is passed through.
     */
    public static ScaledBitmap decodeScaled(InputStream in, int maxDimension, int quality) {
        byte[] data;
        try (InputStream input = in) {
            data = IOUtils.toByteArray(input);
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure the bitmap is null, just as with undecodable data below.
            return new ScaledBitmap(null, quality);
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // Only the size is decoded here. Undecodable data leaves outWidth at -1, so no sampling
        // happens and the decode below returns null.
        int longer = Math.max(bounds.outWidth, bounds.outHeight);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // maxDimension must be positive; with 0 the doubling goes on until it overflows. Example:
        // longer 3000 and maxDimension 1000 give sample 2 and a 1500-pixel decode, scaled below.
        while (longer / (options.inSampleSize * 2) >= maxDimension) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return new ScaledBitmap(null, quality);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (Math.max(width, height) > maxDimension) {
            // Example: 1500x1000 with maxDimension 1000 gives scale 0.667 and 1000x667.
            float scale = (float) maxDimension / Math.max(width, height);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            // createScaledBitmap may return the source itself, and recycling it would then free
            // the result.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return new ScaledBitmap(bitmap, quality);
    }

    /**
     * @return the bitmap turned clockwise by degrees (the same bitmap for 0 or null)
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The source is not recycled. At 90 or 270 degrees, width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Draws "lat, lon" at the bottom left of a mutable copy; with a null argument the bitmap comes
     * back unchanged.
     */
    public static Bitmap drawGeotag(Bitmap bitmap, Double latitude, Double longitude, float textSize) {
        if (bitmap == null || latitude == null || longitude == null) {
            return bitmap;
        }
        // Canvas needs a mutable bitmap and decoded ones often are not; the original stays
        // unchanged.
        Bitmap stamped = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(stamped);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        // The baseline sits half a text size above the bottom. Example: textSize 40 draws at x 20,
        // y height - 20.
        canvas.drawText(latitude + ", " + longitude, textSize / 2, stamped.getHeight() - textSize / 2, paint);
        return stamped;
    }

    /**
     * Removes the click, long-click and touch listeners of the group and all its descendants.
     */
    public static void clearListeners(ViewGroup group) {
        clearViewListeners(group);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                clearListeners((ViewGroup) child);
            } else {
                clearViewListeners(child);
            }
        }
    }

    private static void clearViewListeners(View view) {
        // AdapterView throws on setOnClickListener, even with null.
        if (!(view instanceof AdapterView)) {
            view.setOnClickListener(null);
        }
        view.setOnLongClickListener(null);
        view.setOnTouchListener(null);
    }
}
