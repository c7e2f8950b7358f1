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

/**
 * Signature field (request code 5): a tap registers it with its LayoutActivity and opens the
 * signature screen; it keeps the path of the captured signature image (KEY_SIGNATURE_PATH of the
 * result) and shows it.
 */
public class GnCaptureSignature extends ImageView {
    private static final String TAG = "GnCaptureSignature";

    private String signaturePath;

    public GnCaptureSignature(Context context) {
        super(context);
        setOnClickListener(v -> startCapture());
    }

    public GnCaptureSignature(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> startCapture());
    }

    private void startCapture() {
        LayoutActivity activity = (LayoutActivity) getContext();
        activity.setSignatureCapture(this);
        activity.startActivityForResult(new Intent(activity, SignatureActivity.class), 5);
    }

    public void setIntPathToFile(Intent data) {
        signaturePath = data.getStringExtra("KEY_SIGNATURE_PATH");
    }

    /**
     * Shows the stored signature; the bundle is not used.
     */
    public void processFinish(Bundle result) {
        Logger.log(Logger.LogLevel.OTHER, TAG, "Signature: " + signaturePath);
        if (signaturePath != null) {
            setImageBitmap(BitmapFactory.decodeFile(signaturePath));
        }
    }
}
