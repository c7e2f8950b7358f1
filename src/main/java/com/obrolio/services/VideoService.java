package com.obrolio.services;

import android.content.Intent;
import android.net.Uri;

import com.obrolio.logging.Logger;

/**
 * A video capture job (request code 3): keeps the Uri of the recorded video.
 */
public class VideoService {
    private static final String TAG = "VideoService";

    private Uri videoUri;

    public void onVideoResult(Intent data) {
        videoUri = data != null ? data.getData() : null;
        Logger.log(Logger.LogLevel.SERVICE, TAG, "Video: " + videoUri);
    }
}
