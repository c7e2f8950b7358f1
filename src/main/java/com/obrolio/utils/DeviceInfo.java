/*
 * Static helpers that read device and app facts from Android APIs: density buckets and scale
 * factors, package version, Wi-Fi state, a default reply-to address from device accounts, the
 * auto-time setting, storage sizes, and two "||"-delimited summary strings. Most methods take
 * their Context from StorageManager; some use ObrolioLauncherApplication.instance or a
 * caller-supplied Context, so those must be available first. Many failures are printed and turned
 * into fallback values such as null, 0, false, "" or "N/A" instead of being thrown.
 */
package com.obrolio.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.WindowManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.Apk;
import com.obrolio.launcherversion.ProductInfo;
import com.obrolio.storage.StorageManager;

import java.io.File;
import java.util.regex.Pattern;

public class DeviceInfo {

    private static final String TAG = DeviceInfo.class.getName();

    public static String getDensityName() {
        return getDensity().getLabel();
    }

    /**
     * Picks the first bucket whose upper bound the dpi does not exceed: up to 160 gives MDPI, 240
     * HDPI, 320 XHDPI and 480 XXHDPI. Anything above 480, including values past 640, gives
     * XXXHDPI, e.g. 420 dpi falls in XXHDPI.
     */
    public static Density getDensity() {
        DisplayMetrics metrics = ObrolioLauncherApplication.instance.getApplicationContext().getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;

        if (densityDpi <= 160) { // mdpi
            return Density.MDPI;

        } else if (densityDpi > 160 && densityDpi <= 240) { // hdpi
            return Density.HDPI;

        } else if (densityDpi > 240 && densityDpi <= 320) { // xhdpi
            return Density.XHDPI;

        } else if (densityDpi > 320 && densityDpi <= 480) { // xxhdpi
            return Density.XXHDPI;

        } else if (densityDpi > 480 && densityDpi <= 640) { // xxxhdpi
            return Density.XXXHDPI;

        }
        return Density.XXXHDPI;
    }

    /**
     * Maps a label back to its nominal dpi; "hdpi" and any unknown label both yield 240. A null
     * label makes the string switch throw NullPointerException.
     */
    private static int getDpiValue(String density) {
        switch (density) {
            case "mdpi":
                return 160;
            case "xhdpi":
                return 320;
            case "xxhdpi":
                return 480;
            case "xxxhdpi":
                return 640;
            case "hdpi":
            default:
                return 240;
        }
    }

    /**
     * Ratio of the screen's real dpi to the named bucket's nominal dpi, e.g. a 420 dpi screen with
     * "xxhdpi" gives 420/480 = 0.875.
     */
    public static float getDensityScale(String density) {
        DisplayMetrics metrics = StorageManager.getInstance().getContext().getResources().getDisplayMetrics();

        return (float) metrics.densityDpi / getDpiValue(density);
    }

    /**
     * Looks up this package through StorageManager's context and returns versionName, or null when
     * the lookup fails.
     */
    public static String getAppVersionName() {
        try {
            PackageInfo pInfo = StorageManager.getInstance().getContext().getPackageManager().getPackageInfo(StorageManager.getInstance().getContext().getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup through ObrolioLauncherApplication.instance, returning the integer versionCode,
     * or 0 when it fails.
     */
    public static int getAppVersionCode() {
        try {
            PackageInfo pInfo = ObrolioLauncherApplication.instance.getPackageManager().getPackageInfo(ObrolioLauncherApplication.instance.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * getNetworkInfo returns null on devices without Wi-Fi, which counts as not connected.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) StorageManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi != null && mWifi.isConnected();
    }


    /**
     * Returns the first account, in AccountManager order, whose name is a valid email address
     * containing a Gmail domain. It returns an empty string when none matches.
     */
    private static String findGmailAccount() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(StorageManager.getInstance().getContext()).getAccounts();

        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                if (account.name.contains("@gmail.com") || account.name.contains("@googlemail.com")) {
                    return account.name;
                }
            }
        }
        return "";
    }

    public static void saveDefaultReplyTo() {
        // An empty string saved when no Gmail account was found also counts as a matching key, so
        // later calls will not search again.
        if (!Preferences.hasKeyWithPrefix("PREF_KEY_REPLY_TO")) {
            Preferences.putString("PREF_KEY_REPLY_TO", findGmailAccount());
        }
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /*
                convert the supplied dip to pixels
            */
    public static int dpToPx(int dip) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.625 gives
        // 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) (dip * StorageManager.getInstance().getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isAutoTimeEnabled() {
        try {
            boolean autoTime;

            // API 17 and later read AUTO_TIME from Settings.Global; older versions read it from
            // Settings.System. A missing setting throws SettingNotFoundException, which the catch
            // turns into false.
            if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                // The method returns true when AUTO_TIME equals 1.
                autoTime = Settings.Global.getInt(StorageManager.getInstance().getContext().getContentResolver(),
                        Settings.Global.AUTO_TIME) == 1 ? true : false;

            } else {
                autoTime = Settings.System.getInt(StorageManager.getInstance().getContext().getContentResolver(),
                        Settings.System.AUTO_TIME) == 1 ? true : false;
            }

            return autoTime;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Builds a "||"-separated record that starts with a literal "1" field, then Build fields, the
     * screen size as WIDTHxHEIGHT, densityDpi and time-zone info from DateUtils. Fields are
     * identified only by position, so inserting or reordering one shifts every later field. Any
     * exception yields an empty string.
     */
    public static String getDeviceInfoString(Context context) {
        try {
            String ret = "1||";
            ret += Build.ID + "||";
            ret += Build.SERIAL + "||";
            ret += Build.MANUFACTURER + "||";
            ret += Build.BRAND + "||";
            ret += Build.MODEL + "||";
            ret += Build.TYPE + "||";
            ret += Build.USER + "||";
            ret += Build.VERSION.INCREMENTAL + "||";
            ret += Build.VERSION.SDK_INT + "||";
            ret += Build.BOARD + "||";
            ret += Build.BRAND + "||";
            ret += Build.HOST + "||";
            ret += Build.FINGERPRINT + "||";
            ret += Build.VERSION.RELEASE + "||";

            // Width, height and dpi come from the default display through the supplied context,
            // not from StorageManager's.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);


            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            int densityDPI = metrics.densityDpi;
            ret += width + "x" + height + "||";
            ret += densityDPI + "||";
            ret += DateUtils.getTimeZoneInfo();

            return ret;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Parses the bundled com.obrolio.json asset into an Apk and joins selected properties with
     * "||". It returns null when parsing throws JsonProcessingException. Two fields are fixed
     * literals rather than values read from the asset.
     */
    public static String getApkInfoString(Context context) {
        Apk apk = null;
        try {
            apk = ObrolioLauncherApplication.objectMapper.readValue(AssetReader.readAsset(context, "com.obrolio.json"), Apk.class);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        if (apk == null) {
            return null;
        }

        String ret = apk.getObrolioApplicationId() + "||";
        ret += apk.getProperties().getVersion() + "||";
        ret += apk.getProperties().getVersionCode() + "||";
        ret += apk.getProperties().getEnvironment() + "||";
        ret += apk.getAppStoreToUse() + "||";
        ret += "21||";
        ret += apk.getProperties().getTargetSdk() + "||";
        ret += apk.getProperties().getBuildDateTime() + "||";
        ret += "123092858||";
        ret += ProductInfo.getMinClientVersion();

        return ret;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    public static String getFreeInternalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // blockSize is held as a long, so the product with the int block count is computed in long
        // arithmetic and does not overflow on large partitions.
        long blockSize = stat.getBlockSize();
        return formatBytes(stat.getAvailableBlocks() * blockSize);
    }

    public static String getTotalInternalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        return formatBytes(stat.getBlockCount() * blockSize);
    }


    public static String getFreeExternalStorage() {

        // Returns "N/A" without touching the path when external storage is not mounted.
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            return formatBytes(stat.getAvailableBlocks() * blockSize);
        }
        return "N/A";

    }

    public static String getTotalExternalStorage() {
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            return formatBytes(stat.getBlockCount() * blockSize);
        }
        return "N/A";
    }


    /**
     * Divides by 1024 once or twice with truncating integer division, then adds thousands
     * separators. For example, 5,000,000,000 bytes becomes 4,882,812 KB and then 4,768 MB, giving
     * "4,768MB". Below 1024 no unit is added, so 512 gives "512". MB is the largest unit, so large
     * sizes show as many MB.
     */
    public static String formatBytes(long bytes) {
        String retStr = null;
        if (bytes >= (1024)) {
            bytes = bytes / (1024);
            if (bytes >= (1024)) {
                bytes = bytes / (1024);
                retStr = "MB";
            } else {
                retStr = "KB";
            }

        }

        StringBuilder tmp = new StringBuilder(Long.toString(bytes));
        // Inserts a comma every three digits from the right: "1234567" gets commas at index 4,
        // then 1, giving "1,234,567".
        for (int i = tmp.length() - 3; i > 0; i -= 3) {
            tmp.insert(i, ',');
        }

        if (retStr != null) {
            tmp.append(retStr);
        }

        return (tmp.toString());
    }

    /**
     * Each bucket carries the lowercase label used by getDensityName and matched by getDpiValue.
     */
    public enum Density {
        MDPI("mdpi"),
        HDPI("hdpi"),
        XHDPI("xhdpi"),
        XXHDPI("xxhdpi"),
        XXXHDPI("xxxhdpi");

        private String label;

        Density(String label) {
            this.label = label;
        }

        /**
         * Linear search for an exact label match; returns null for unknown labels.
         */
        public static Density fromLabel(String label) {
            for (Density e : Density.values()) {
                if (e.getLabel().equals(label)) {
                    return e;
                }
            }

            return null;
        }

        public String getLabel() {
            return label;
        }
    }

}
