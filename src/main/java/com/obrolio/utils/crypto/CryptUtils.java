package com.obrolio.utils.crypto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.obrolio.logging.Logger;

import java.security.MessageDigest;

/**
 * Crypto helpers.
 */
public class CryptUtils {
    private static final String TAG = CryptUtils.class.getName();

    /**
     * SHA-1 of the package's signing certificate as upper-case hex pairs separated by colons
     * (e.g. "AB:01:..."), or null when it cannot be read.
     */
    public static String getSignatureSha1(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                if (hex.length() > 0) {
                    hex.append(':');
                }
                hex.append(String.format("%02X", b));
            }
            Logger.log(Logger.LogLevel.INFO, TAG, "signature SHA-1: " + hex);
            return hex.toString();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "getSignatureSha1(): " + e);
            return null;
        }
    }
}
