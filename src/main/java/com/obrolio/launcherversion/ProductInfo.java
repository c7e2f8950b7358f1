/*
 * Gates the launcher on a minimum client version taken from the min_client_version entry of
 * common.xml in the settings folder, compared against this build's version code.
 * checkLauncherVersion shows a dialog when the value cannot be parsed or is too high. For a build
 * that is too old, it offers to leave for either the OTA APK download or the store listing, and
 * both paths finish the activity and exit the process. isLauncherVersionSupported runs the same
 * comparison silently, and getMinClientVersion returns the raw value. A missing file or an empty
 * value means there is no requirement.
 */
package com.obrolio.launcherversion;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obrolio.R;
import com.obrolio.io.AppFolders;
import com.obrolio.localization.Localizer;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.DialogUtils;
import com.obrolio.utils.StringsXmlReader;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.update.DownloadOtaManager;

import java.io.File;

public class ProductInfo {
    private static final String LOG_TAG = ProductInfo.class.getName();

    /**
     * Returns true when the launcher may continue and false once a blocking dialog has been shown.
     */
    public static final boolean checkLauncherVersion(Activity activity) {
        Logger.log(Logger.LogLevel.OTHER, LOG_TAG, "validateObrolioAppVsClient START");
        if (!AppFolders.instance.getSettingsFolder().getFile("common.xml").exists()) {
            return true;
        }
        final String strMinClientVersion = StringsXmlReader.readValue(AppFolders.instance.getSettingsFolder().getFile("common.xml"), "min_client_version");
        // An absent or blank entry counts as no minimum, so startup proceeds.
        if (strMinClientVersion == null || strMinClientVersion.equals("")) {
            return true;
        }
        Logger.log(Logger.LogLevel.OTHER, LOG_TAG, "validateObrolioAppVsClient current min launcher version: " + strMinClientVersion);
        Integer minClientVersion = 0;
        try {
            minClientVersion = Integer.valueOf(Integer.parseInt(strMinClientVersion));
        } catch (ClassCastException e) {
            DialogUtils.showDialog(Localizer.getInstance().getString("@string/$msgBoxInvalidLauncherVersionNumber") + strMinClientVersion, R.drawable.indicator_input_error, "", true, true);
            return false;
        } catch (NumberFormatException e2) {
            DialogUtils.showDialog(Localizer.getInstance().getString("@string/$msgBoxInvalidLauncherVersionNumber") + strMinClientVersion, R.drawable.indicator_input_error, "", true, true);
            return false;
        }
        // 123092858 is the version code of this launcher build
        if (minClientVersion.intValue() > 123092858) {
            Logger.log(LOG_TAG, "validateObrolioAppVsClient current launcher version is too old (123092858), required min version: " + strMinClientVersion);
            // The preference defaults to true, so unless it was explicitly stored as false the
            // user is sent to the store listing rather than the OTA download.
            if (!Preferences.getBoolean("isGoogleRepo", true)) {
                Logger.log(Logger.LogLevel.OTHER, LOG_TAG, "validateObrolioAppVsClient launcher is from OTA repository");
                DialogUtils.showDialog(Localizer.getInstance().getString("@string/$msgBoxMinimumLauncherVersionNotGoogle"), R.drawable.indicator_input_error, "", Localizer.getInstance().getString("@string/$msgBoxMinimumLauncherVersionOkNotGoogle"), (dialog, which) -> {
                    openOtaDownload(activity, dialog, which);
                });
                return false;
            }
            Logger.log(Logger.LogLevel.OTHER, LOG_TAG, "validateObrolioAppVsClient launcher is from google repository");
            DialogUtils.showDialog(Localizer.getInstance().getString("@string/$msgBoxMinimumLauncherVersion"), R.drawable.indicator_input_error, "", Localizer.getInstance().getString("@string/$msgBoxMinimumLauncherVersionOk"), (dialog, which) -> {
                openGooglePlayListing(dialog, which);
            });
            return false;
        }
        return true;
    }

    /**
     * The dialog is cancelled first. The intent start, finishing the stored activity and the
     * process exit then run on a new thread, where any exception is only printed.
     */
    private static void openOtaDownload(final Activity activity, final DialogInterface dialogInterface, final int which) {
        dialogInterface.cancel();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(DownloadOtaManager.INSTANCE.getApkUrl()));
                    activity.startActivity(intent);
                    StorageManager.getInstance().getActivity().finish();
                    System.exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void openGooglePlayListing(final DialogInterface dialogInterface, final int which) {
        dialogInterface.cancel();
        // Opens the store's details page for the app's own package id, and FLAG_ACTIVITY_NEW_TASK
        // makes it start as a separate task.
        Intent goToMarket = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.obrolio"));
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StorageManager.getInstance().getActivity().startActivity(goToMarket);
        StorageManager.getInstance().getActivity().finish();
        // The process exits right after handing off to the store, so this build stops running.
        System.exit(0);
    }

    /**
     * Returns null for a missing file or a blank entry, and otherwise the unparsed string, for
     * example "123092858".
     */
    public static String getMinClientVersion() {
        File commonXml = AppFolders.instance.getSettingsFolder().getFile("common.xml");
        if (!commonXml.exists()) {
            return null;
        }
        String minClientVer = StringsXmlReader.readValue(commonXml, "min_client_version");
        if (minClientVer == null || minClientVer.equals("")) {
            return null;
        }
        return minClientVer;
    }

    /**
     * Applies the same rule as checkLauncherVersion but only logs an unparsable value instead of
     * showing a dialog. It returns true when no minimum is set or the build meets the minimum.
     */
    public static boolean isLauncherVersionSupported(Context context, String strClientVersionName) {
        String strMinClientVersion;
        File commonXml = AppFolders.instance.getSettingsFolder().getFile("common.xml");
        if (!commonXml.exists() || (strMinClientVersion = StringsXmlReader.readValue(commonXml, "min_client_version")) == null || strMinClientVersion.equals("")) {
            return true;
        }
        Integer minClientVer = 0;
        try {
            minClientVer = Integer.valueOf(Integer.parseInt(strMinClientVersion));
        } catch (ClassCastException e) {
            Logger.log(Logger.LogLevel.EXCEPTION, LOG_TAG, Localizer.getInstance().getString("@string/$msgBoxInvalidLauncherVersionNumber") + strMinClientVersion);
            return false;
        } catch (NumberFormatException e2) {
            Logger.log(Logger.LogLevel.EXCEPTION, LOG_TAG, Localizer.getInstance().getString("@string/$msgBoxInvalidLauncherVersionNumber") + strMinClientVersion);
            return false;
        }
        if (minClientVer.intValue() > 123092858) {
            return false;
        }
        return true;
    }
}
