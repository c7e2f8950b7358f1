package com.obrolio.services;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.obrolio.logging.Logger;

/**
 * A video capture job (request code 3) for the field that started it: keeps the Uri of the
 * recorded video and shows it in the field.
 */
public class VideoService {
    private static final String TAG = "VideoService";

    private final TextView field;
    private Uri videoUri;

    public VideoService(TextView field) {
        this.field = field;
    }

    public void onVideoResult(Intent data) {
        // A null Intent or one without data clears the previous Uri, while the field keeps its old
        // text.
        videoUri = data != null ? data.getData() : null;
        Logger.log(Logger.LogLevel.SERVICE, TAG, "Video: " + videoUri);
        if (videoUri != null) {
            field.setText(videoUri.toString());
        }
    }
}
