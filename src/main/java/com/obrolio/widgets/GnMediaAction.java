package com.obrolio.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.SignatureActivity;
import com.obrolio.logging.Logger;
import com.obrolio.services.PhotoCapture;
import com.obrolio.services.callbacks.TaskCompletionListener;
import com.obrolio.utils.ArrayUtils;

/**
 * Media action: a tap registers the widget with its LayoutActivity and starts the capture its
 * gn:mediaType names: "photo" (the camera, through PhotoCapture, the default), "gallery" (a
 * gallery pick) or "signature" (the signature screen, request code 6). PhotoCapture's options come
 * from gn:maxDimension, gn:geotag, gn:textSize, gn:useLocation and gn:timeout (ms) where given.
 * The widget shows the image it gets: a photo's path as STRING_DATA, a signature's as
 * SIGNATURE_DATA.
 */
public class GnMediaAction extends ImageView implements TaskCompletionListener {
    private static final String TAG = "GnMediaAction";

    private String mediaPath;

    public GnMediaAction(Context context) {
        super(context);
        setOnClickListener(v -> startCapture());
    }

    public GnMediaAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> startCapture());
    }

    /**
     * A tap on a widget whose context is no LayoutActivity fails at this cast.
     */
    private void startCapture() {
        LayoutActivity activity = (LayoutActivity) getContext();
        // The widget is registered before any capture starts, signature included.
        activity.setMediaAction(this);
        String type = ArrayUtils.getValue("gn:mediaType", getTag());
        if ("signature".equals(type)) {
            activity.startActivityForResult(new Intent(activity, SignatureActivity.class), 6);
            return;
        }
        // The options below apply only to photo and gallery; a signature returned above.
        PhotoCapture capture = new PhotoCapture(activity, this, 0);
        String value;
        // A non-numeric gn:maxDimension, gn:textSize or gn:timeout throws here and no capture
        // starts; parseBoolean reads anything but "true" (any case) as false.
        if ((value = ArrayUtils.getValue("gn:maxDimension", getTag())) != null) {
            capture.setMaxDimension(Integer.parseInt(value));
        }
        if ((value = ArrayUtils.getValue("gn:geotag", getTag())) != null) {
            capture.setGeotagEnabled(Boolean.parseBoolean(value));
        }
        if ((value = ArrayUtils.getValue("gn:textSize", getTag())) != null) {
            capture.setTextSize(Float.parseFloat(value));
        }
        if ((value = ArrayUtils.getValue("gn:useLocation", getTag())) != null) {
            capture.setUseLocation(Boolean.parseBoolean(value));
        }
        if ((value = ArrayUtils.getValue("gn:timeout", getTag())) != null) {
            capture.setTimeoutMillis(Long.parseLong(value));
        }
        // Any other type, or none, takes a photo.
        if ("gallery".equals(type)) {
            capture.pickPhoto();
        } else {
            capture.takePhoto();
        }
    }

    @Override
    public void processFinish(Bundle result) {
        // SIGNATURE_DATA wins when the key is present, even with a null value.
        mediaPath = result.containsKey("SIGNATURE_DATA") ? result.getString("SIGNATURE_DATA") : result.getString("STRING_DATA");
        Logger.log(Logger.LogLevel.OTHER, TAG, "Media: " + mediaPath);
        // A null path keeps the old image; a file that can't be decoded clears it.
        if (mediaPath != null) {
            setImageBitmap(BitmapFactory.decodeFile(mediaPath));
        }
    }
}
