package com.obrolio.services;

import android.content.Intent;
import android.widget.TextView;

import com.obrolio.logging.Logger;

/**
 * A QR scan job (request code 1) for the field that started it: keeps the scanned code
 * ("SCAN_RESULT" extra) and shows it in the field; a scan without a result leaves the field as it
 * was.
 */
public class QrServiceState {
    private static final String TAG = "QrServiceState";

    private final TextView field;
    private String scanResult;

    public QrServiceState(TextView field) {
        this.field = field;
    }

    public void onScanResult(int requestCode, int resultCode, Intent data) {
        // Only the SCAN_RESULT extra decides: a scan that returns without it keeps the previous
        // result and field text.
        if (data != null && data.getStringExtra("SCAN_RESULT") != null) {
            scanResult = data.getStringExtra("SCAN_RESULT");
            field.setText(scanResult);
        }
    }

    public void finishScan() {
        // Logs null when no scan produced a result.
        Logger.log(Logger.LogLevel.SERVICE, TAG, "QR scan finished: " + scanResult);
    }
}
