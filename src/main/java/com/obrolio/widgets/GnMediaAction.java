package com.obrolio.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obrolio.logging.Logger;

/**
 * Media action (request code 6): keeps the path it gets as SIGNATURE_DATA and shows the image.
 */
public class GnMediaAction extends ImageView {
    private static final String TAG = "GnMediaAction";

    private String mediaPath;

    public GnMediaAction(Context context) {
        super(context);
    }

    public GnMediaAction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void processFinish(Bundle result) {
        mediaPath = result.getString("SIGNATURE_DATA");
        Logger.log(Logger.LogLevel.OTHER, TAG, "Media: " + mediaPath);
        if (mediaPath != null) {
            setImageBitmap(BitmapFactory.decodeFile(mediaPath));
        }
    }
}
