package com.obrolio.services;

import android.content.Intent;

import com.obrolio.logging.Logger;

/**
 * A QR scan job (request code 1): keeps the scanned code ("SCAN_RESULT" extra) until the scan ends.
 */
public class QrServiceState {
    private static final String TAG = "QrServiceState";

    private String scanResult;

    public void onScanResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            scanResult = data.getStringExtra("SCAN_RESULT");
        }
    }

    public void finishScan() {
        Logger.log(Logger.LogLevel.SERVICE, TAG, "QR scan finished: " + scanResult);
    }
}
