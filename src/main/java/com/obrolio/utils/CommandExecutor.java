package com.obrolio.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.enaikoon.ag.storage.api.entity.AgUser;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.ag.storage.couch.attachment.file.FileAttachment;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.KioskActivity;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.android.gps.client.GpsClient;
import com.obrolio.android.gps.client.listener.LocationCallback;
import com.obrolio.entities.Command;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.io.AppDirectory;
import com.obrolio.io.AppFileManager;
import com.obrolio.io.AppFolders;
import com.obrolio.localization.Localizer;
import com.obrolio.logging.LogCollector;
import com.obrolio.logging.Logger;
import com.obrolio.receivers.BroadcastedIntentEventListener;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.services.SerialService;
import com.obrolio.services.ServiceHolder;
import com.obrolio.storage.AppStorage;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.apps.AppRemover;
import com.obrolio.storage.couch.tables.references.TableReferences;
import com.obrolio.storage.local.CommandExecutionLog;
import com.obrolio.storage.database.UserDatabase;
import com.obrolio.storage.database.UserRecord;
import com.obrolio.utils.update.DownloadOtaManager;
import com.obrolio.widgets.GnLogin;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

public class CommandExecutor implements BroadcastedIntentEventListener {

    boolean isExecuting = false;
    ProgressDialog progressDialog = null;
    public static final String TAG = CommandExecutor.class.getName();

    private static Set<String> runningDocumentIds = new HashSet<>();

    public void executePreparedCommands(String eventType){
        DtRows dataTable = getPreparedCommandRows();
        if(dataTable != null && dataTable.getRows().size() > 0) {
            for(Map<String,GnValue> row : dataTable.getRows()){
                if(row!=null){
                    Command command = new Command();
                    command.putAll(row);
                    if(shouldExecute(command,eventType)){
                        executeCommand(command);
                    }
                    purgeOldPreparedCommand(command);
                }
            }
        }
    }

    private void executeCommand(Command command){
        String docId = command.getDocumentId();
        DtRows dt = getCommandRows(command.getCommandId());
        if(dt != null){
            String cmd = dt.getRows().get(0).get("id").toString();
            runningDocumentIds.add(docId);
            String params = command.getCommandParams();
            // the kiosk password is sent in the params, so it is kept out of the log
            String loggedParams = "enableKioskMode".equals(cmd) ? "***" : params;
            Logger.log(Logger.LogLevel.OTHER, TAG, "Executing command: " + cmd + " | params: " + loggedParams);
            switch (cmd){
                case "getDirectoryTree":
                    sendDirectoryTree(docId, cmd, params);
                    break;
                case "getSystemLog":
                    sendSystemLogs(docId, cmd, params);
                    break;
                case "getSystemLogContinuously":
                    sendSystemLogContinuously(docId, cmd, params);
                    break;
                case "getScreenshot":
                    sendScreenshot(docId, cmd, params);
                    break;
                case "getDatabase":
                    sendDatabase(docId, cmd, params);
                    break;
                case "getSettings":
                    sendSettings(docId, cmd, params);
                    break;
                case "forceLauncherUpdate":
                    checkForUpdate(docId, cmd, params);
                    break;
                case "resetDatabaseReinstallApps":
                    resetDatabase(docId, cmd, params);
                    break;
                case "resetDatabaseReinstallAppsWithParameters":
                    resetDatabaseWithParameters(docId, cmd, params);
                    break;
                case "enableKioskMode":
                    enableKioskMode(docId, cmd, params);
                    break;
                case "disableKioskMode":
                    disableKioskMode(docId, cmd, params);
                    break;
                case "getLauncherInfo":
                    sendLauncherInfo(docId, cmd, params);
                    break;
                case "compactDatabase":
                    compactDatabase(docId, cmd, params);
                    break;
                case "reinstallApp":
                    reinstallApp(docId, cmd, params);
                    break;
                case "enableCouchBaseLibraryLogs":
                    enableCouchBaseLibraryLogs(docId, cmd, params);
                    break;
                case "disableCouchBaseLibraryLogs":
                    disableCouchBaseLibraryLogs(docId, cmd, params);
                    break;
                case "getFile":
                    sendFile(docId, cmd, params);
                    break;
                case "getGPS":
                    sendGps(docId, cmd, params);
                    break;
                case "getDeviceHardwareInfo":
                    sendDeviceHardwareInfo(docId, cmd, params);
                    break;
                case "getBugReports":
                    sendBugReports(docId, cmd, params);
                    break;
                case "getHeapDump":
                    sendHeapDumps(docId, cmd, params);
                    break;
                case "getDeviceSerialNumber":
                    sendDeviceSerialNumber(docId, cmd, params);
                    break;
                case "logFileSize":
                    logFileSize(docId, cmd, params);
                    break;
                case "clearLoggingGroups":
                    clearLoggingGroups(docId, cmd, params);
                    break;
                case "enableLoggingGroup":
                    enableLoggingGroup(docId, cmd, params);
                    break;
                case "disableLoggingGroup":
                    disableLoggingGroup(docId, cmd, params);
                    break;
            }
            runningDocumentIds.remove(docId);
        }
    }

    private void sendDeviceSerialNumber(String docId, String cmd, String params) {
        try {
            String deviceSerial = SerialService.getSerial();
            File file = AppFileManager.writeString(AppFolders.getCommandFolder().getChildFile(buildFileName("getDeviceSerialnumber") + ".txt"), deviceSerial);
            File zipFile = AppFileManager.zipFile(file);
            reportCommandResult(zipFile.getPath(), docId, cmd, "SUCCESS", true);
            file.delete();
            zipFile.delete();
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void sendSystemLogs(String docId, String cmd, String params) {
        try {
            LogCollector.rotate();
            File[] files = LogCollector.getLogFiles();
            ArrayList<File> fileList = new ArrayList<>();
            for (File file : files) {
                fileList.add(file);
            }
            File downloadedFile = AppFileManager.zipFiles(fileList.toArray(new File[0]), "systemLogs.zip");
            reportCommandResult(downloadedFile.getPath(), docId, cmd, "SUCCESS", true);
            downloadedFile.delete();
            for (File file : files) {
                file.delete();
            }
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void sendBugReports(String docId, String cmd, String params) {
        try {
            File crashReportsFolder = AppFolders.getCrashReportsFolder();
            if (crashReportsFolder.exists()) {
                File[] files = crashReportsFolder.listFiles();
                if (files.length > 0) {
                    File downloadedFile = AppFileManager.zipFiles(files, "bugReports.zip");
                    reportCommandResult(downloadedFile.getPath(), docId, cmd, "SUCCESS", true);
                    downloadedFile.delete();
                } else {
                    reportCommandResult(null, docId, cmd, "EXCEPTION: bugReport files don't exist!", true);
                }
            } else {
                reportCommandResult(null, docId, cmd, "EXCEPTION: bugReport files don't exist!", true);
            }

        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void sendSystemLogContinuously(String docId, String cmd, String params) {
        if (!isExecuting) {
            isExecuting = true;
            long intervalMillis = 60 * 60000;
            try {
                double interval = Double.parseDouble(params);
                intervalMillis = (long) (interval * 60000);
                if (intervalMillis < 60000) {
                    intervalMillis = 60000;
                }
            } catch (Exception e) {
            }

            try {
                if (Preferences.getLong(cmd, 0L) + intervalMillis < new Date().getTime()) {
                    LogCollector.rotate();
                    File[] files = LogCollector.getLogFiles();
                    ArrayList<File> fileList = new ArrayList<>();
                    for (File file : files) {
                        fileList.add(file);
                    }
                    File downloadedFile = AppFileManager.zipFiles(fileList.toArray(new File[0]), "systemLogs.zip");
                    reportCommandResult(downloadedFile.getPath(), docId, cmd, "SUCCESS", true);
                    downloadedFile.delete();
                    for (File file : files) {
                        file.delete();
                    }
                    Preferences.putLong(cmd, new Date().getTime());
                }
            } catch (Exception e) {
                e.printStackTrace();
                reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), false);
                Preferences.putLong(cmd, new Date().getTime());
            }
            isExecuting = false;
        } else {
            Logger.log(Logger.LogLevel.OTHER, TAG, "Command is still executing: " + cmd + " | params: " + params);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void checkForUpdate(String docId, String cmd, String params) {
        new VersionCheckTask().executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new String[]{docId, cmd, params});
    }

    @SuppressLint("SimpleDateFormat")
    private void sendScreenshot(String docId, String cmd, String params) {
        try {
            DateFormat.format("yyyy-MM-dd_hh:mm:ss", new Date());
            String imageName = buildFileName("getScreenshot") + ".jpg";
            View rootView = ((LayoutActivity) StorageManager.getInstance().getActivity()).getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
            File imageFile = AppFolders.getCommandFolder().getChildFile(imageName);
            FileOutputStream fileOut = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
            fileOut.flush();
            fileOut.close();

            File downloadedFile = AppFileManager.zipFile(imageFile);
            reportCommandResult(downloadedFile.getPath(), docId, cmd, "SUCCESS", true);
            imageFile.delete();
            downloadedFile.delete();

        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void sendDatabase(String docId, String cmd, String params) {
        try {
            String destinationFileName = buildFileName("getDatabase") + ".zip";
            File file = AssetReader.getAssetFile(destinationFileName, true);
            if (file.exists()) {
                reportCommandResult(file.getPath(), docId, cmd, "SUCCESS", true);
                file.delete();
            } else {
                reportCommandResult(null, docId, cmd, "EXCEPTION: " + file.getAbsolutePath() + " doesn't exist!", true);
            }

        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void sendSettings(String docId, String cmd, String params) {
        try {
            String output = Preferences.getDebugParams(StorageManager.getInstance().getActivity(), false);
            File file = AppFileManager.writeString(AppFolders.getCommandFolder().getChildFile(buildFileName("getSettings") + ".txt"), output);
            File zipFile = AppFileManager.zipFile(file);
            reportCommandResult(zipFile.getPath(), docId, cmd, "SUCCESS", true);
            file.delete();
            zipFile.delete();
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void enableKioskMode(final String docId, final String cmd, final String params) {
        try {
            if (params != null && params.trim().length() > 0) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasUsageAccess()) {
                            StorageManager.getInstance().getActivity().startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                        } else {
                            Preferences.putString("PREF_KEY_KIOSK_MODE_PASSWORD", params);
                            Preferences.putBoolean("PREF_KEY_KIOSK_MODE", true);
                            StorageManager.getInstance().getActivity().getPackageManager().setComponentEnabledSetting(
                                    new ComponentName(StorageManager.getInstance().getActivity(), KioskActivity.class),
                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            StorageManager.getInstance().getActivity().startActivity(i);
                            KioskActivity.enableKiosk(StorageManager.getInstance().getActivity());
                            reportCommandResult(null, docId, cmd, "SUCCESS", true);
                        }
                    }
                });
            } else {
                reportCommandResult(null, docId, cmd, "EXCEPTION: Password not defined in commandParams!", true);
            }
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void disableKioskMode(final String docId, final String cmd, final String params) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Preferences.remove("PREF_KEY_KIOSK_MODE_PASSWORD");
                    Preferences.remove("PREF_KEY_KIOSK_MODE");
                    StorageManager.getInstance().getActivity().getPackageManager().setComponentEnabledSetting(
                            new ComponentName(StorageManager.getInstance().getActivity(), KioskActivity.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    KioskActivity.disableKiosk(StorageManager.getInstance().getActivity());
                    reportCommandResult(null, docId, cmd, "SUCCESS", true);
                }
            });
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void sendLauncherInfo(String docId, String cmd, String params) {
        try {
            String output = "";
            try {
                int launcherVersion = StorageManager.getInstance().getActivity().getPackageManager().getPackageInfo(StorageManager.getInstance().getActivity().getPackageName(), 0).versionCode;
                output = output + "launcher version: 2.5.17.58 (" + Integer.toString(launcherVersion) + ")\n";
            } catch (PackageManager.NameNotFoundException e) {
                output = output + "launcher version: unable to retrieve!\n";
            }
            String[] apps = AppFolders.getAppsFolder().list();
            for (String item : apps) {
                if (!item.startsWith("$")) {
                    File commonSettingsFile = AppFolders.instance.getSettingsFolder(new ObrolioApp(item)).getFile("common.xml");
                    output = output + item + " version: " + StringsXmlReader.readValue(commonSettingsFile, "app_version") + "\n";
                }
            }
            File file = AppFileManager.writeString(AppFolders.getCommandFolder().getChildFile(buildFileName("getLauncherInfo") + ".txt"), output);
            File zipFile = AppFileManager.zipFile(file);
            reportCommandResult(zipFile.getPath(), docId, cmd, "SUCCESS", true);
            try {
                file.delete();
                zipFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void compactDatabase(String docId, String cmd, String params) {
        try {
            String appId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
            List<String> tableList = TableReferences.getReferencedTables(appId);
            for (String tableId : tableList) {
                Database database = StorageManager.getInstance().getCouchDb().getDatabase(tableId);
                DocumentUtils.assignUser(database, GnLogin.loggedInUser.getUserId());
                database.compact();
            }
            reportCommandResult(null, docId, cmd, "SUCCESS", true);
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void enableLoggingGroup(String docId, String cmd, String params) {
        try {
            if (params == null) {
                reportCommandResult(null, docId, cmd, "EXCEPTION: CommandParams must be defined! Example: GNVALUE,ACTION", true);
            } else {
                Logger.enableGroup(StorageManager.getInstance().getActivity(), Logger.LogLevel.fromString(params));
                reportCommandResult(null, docId, cmd, "SUCCESS", true);
            }

        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void disableLoggingGroup(String docId, String cmd, String params) {
        try {
            if (params == null) {
                reportCommandResult(null, docId, cmd, "EXCEPTION: CommandParams must be defined! Example: GNVALUE,ACTION", true);
            } else {
                Logger.disableGroup(StorageManager.getInstance().getActivity(), Logger.LogLevel.fromString(params));
                reportCommandResult(null, docId, cmd, "SUCCESS", true);
            }
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void clearLoggingGroups(String docId, String cmd, String params) {
        try {
            Logger.clearGroups(StorageManager.getInstance().getActivity());
            reportCommandResult(null, docId, cmd, "SUCCESS", true);
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void logFileSize(String docId, String cmd, String params) {
        try {
            if (params == null) {
                reportCommandResult(null, docId, cmd, "EXCEPTION: CommandParams must be defined! Example: 200", true);
            } else {
                LogCollector.setFileSize(StorageManager.getInstance().getActivity(), Long.parseLong(params));
                reportCommandResult(null, docId, cmd, "SUCCESS", true);
            }

        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }


    private void showUpdateDialog() {
        if (Preferences.getBoolean("isGoogleRepo", true)) {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(StorageManager.getInstance().getActivity(), R.style.MaterialAlertDialogStyle);
            dialog.setCancelable(false);
            dialog.setMessage(Html.fromHtml(Localizer.getInstance().getString("@string/$msgBoxUpdateLauncherObrolio")));
            dialog.setPositiveButton(Localizer.getInstance().getString("@string/$msgBoxErrorDialogOk"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    DownloadOtaManager.INSTANCE.check(StorageManager.getInstance().getActivity());
                    StorageManager.getInstance().getActivity().finish();
                }
            });

            AlertDialog alert = dialog.create();
            try {
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(StorageManager.getInstance().getActivity(), R.style.MaterialAlertDialogStyle);
            dialog.setCancelable(false);
            dialog.setMessage(Html.fromHtml(Localizer.getInstance().getString("@string/$msgBoxUpdateLauncher")));
            dialog.setPositiveButton(Localizer.getInstance().getString("@string/$msgBoxErrorDialogOk"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        String appPackageName = StorageManager.getInstance().getActivity().getPackageName();
                        try {
                            StorageManager.getInstance().getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            StorageManager.getInstance().getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        ((LayoutActivity) StorageManager.getInstance().getActivity()).finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            AlertDialog alert = dialog.create();
            try {
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void reportCommandResult(String path, String docId, String cmd, String result, boolean markExecuted) {
        FileAttachment attachment = null;
        String fileName = null;
        if (path != null) {
            attachment = new FileAttachment(new File(path));
            String[] pathElement = path.split("/");
            fileName = pathElement[pathElement.length - 1];
        }
        try {
            AgUser agUser = ((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser();
            if (agUser == null || agUser.getCompany() == null) {
                Logger.log(Logger.LogLevel.EXCEPTION, TAG, "AGUser not correctly defined!");
                StorageManager.getInstance().getStorage("system").addCommandExecution(docId, cmd, result, attachment, fileName, null, SerialService.getSerial());
            } else {
                StorageManager.getInstance().getStorage("system").addCommandExecution(docId, cmd, result, attachment, fileName, ((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser(), SerialService.getSerial());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (markExecuted) {
            CommandExecutionLog.markExecuted(docId);
        }
        Logger.log(Logger.LogLevel.OTHER, TAG, "Command executed: " + docId + " | value: " + cmd);
    }

    private boolean shouldExecute(Command command, String eventType) {
        if (runningDocumentIds.contains(command.getDocumentId())) {
            return false;
        }
        if (!(StorageManager.getInstance().getActivity() instanceof LayoutActivity)) {
            return false;
        }
        String deviceSerialnumber = SerialService.getSerial();
        AgUser agUser = ((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser();
        if (agUser != null) {
            if (agUser.getUserName() == null || agUser.getCompany() == null) {
                agUser = null;
            }
        }
        AgUserAndroid agUserAndroid = null;
        List<UserRecord> sqliteUsersList = UserDatabase.getUsers();
        if (sqliteUsersList.size() > 0) {
            agUserAndroid = sqliteUsersList.get(0).toAgUser();
        }

        if (!command.isActive()) {
            return false;
        }
        DtRows dt = getCommandRows(command.getCommandId());
        if (dt == null || dt.getRows().size() == 0 || dt.getRows().get(0) == null) {
            return false;
        }

        if (!dt.getRows().get(0).get("id").toString().equals("getSystemLogContinuously")) {
            if (CommandExecutionLog.isRecorded(command.getDocumentId())) {
                return false;
            }
        }

        if (!command.getCompanyName().equals("all")) {
            if(agUser!=null && agUser.getCompany()!=null) {
                if (!agUser.getCompany().equals(command.getCompanyName())) {
                    return false;
                }
            }else {
                if (agUserAndroid==null || agUserAndroid.getCompany()==null || !agUserAndroid.getCompany().equals(command.getCompanyName())) {
                    return false;
                }
            }
        }
        if (command.getUserName() != null) {
            if(agUser!=null && agUser.getUserName()!=null) {
                if (agUser.getUserName() == null || !agUser.getUserName().equals(command.getUserName())) {
                    return false;
                }
            }else {
                if (agUserAndroid==null || agUserAndroid.getUserName()==null || !agUserAndroid.getUserName().equals(command.getUserName())) {
                    return false;
                }
            }
        }
        if (command.getDeviceSerialNumber() != null) {
            if (deviceSerialnumber == null || !deviceSerialnumber.equals(command.getDeviceSerialNumber())) {
                return false;
            }
        }
        if (command.getValidFrom() > System.currentTimeMillis()) {
            return false;
        }
        if (command.getValidUntil() < System.currentTimeMillis()) {
            return false;
        }

        if(!eventType.equals(command.getEventType())){
            return false;
        }

        if(command.getNetworkType().equals("WIFI") && !DeviceInfo.isWifiConnected()){
            return false;
        }

        if(command.getNetworkType().equals("3G") && DeviceInfo.isWifiConnected()){
            return false;
        }
        return true;
    }

    public DtRows getCommandRows(String commandId) {
        ArrayList<Object> parameters = new ArrayList<>();
        parameters.add("LauncherCommands");
        parameters.add(commandId);
        try {
            return StorageManager.getInstance().getDataStore("system").query("CouchDbTable" + "/" + "LauncherCommands", parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public DtRows getPreparedCommandRows() {
        try {
            List<Object> params = new ArrayList<>();
            params.add("LauncherPreparedCommands");
            return StorageManager.getInstance().getDataStore("system").query("CouchDbTable" + "/" + "LauncherPreparedCommands", params);
        } catch (Exception e) {
        }
        return null;
    }

    private void purgeOldPreparedCommand(Command command) {
        try {
            String docId = command.getDocumentId();
            DtRows dt = getCommandRows(command.getCommandId());
            if (dt != null && dt.getRows().size() > 0) {
                if (!dt.getRows().get(0).get("id").toString().equals("getSystemLogContinuously")) {
                    if (command.getValidUntil() < System.currentTimeMillis() || CommandExecutionLog.isRecorded(docId)) {
                        CommandExecutionLog.clearRecord(docId);
                        Document document = StorageManager.getInstance().getCouchDb().getDocument(StorageManager.getInstance().getCouchDb().getDatabase("system"), docId);
                        if (document != null) {
                            if (document.getCurrentRevision() != null) {
                                document.purge();
                                Logger.log(Logger.LogLevel.OTHER, TAG, "purgeOldPreparedCommand() Document purged! " + docId);
                            }
                        } else {
                            Logger.log(Logger.LogLevel.OTHER, TAG, "Document not found! " + docId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String buildFileName(String suffix) {
        String userPrefix = "";
        String serialPrefix = "";
        String timePrefix = "";
        if (!(StorageManager.getInstance().getActivity() instanceof StartActivity)) {
            LayoutActivity activity = (LayoutActivity) StorageManager.getInstance().getActivity();
            if (activity.getSsoUser().getUserId() != null && !activity.getSsoUser().getUserId().equals("")) {
                userPrefix = "mainUser" + activity.getSsoUser().getUserId() + "_";
            }
        } else {
            userPrefix = "-";
        }
        if (!SerialService.getSerial().equals("")) {
            serialPrefix = SerialService.getSerial() + "_";
        }
        timePrefix = DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH-mm-ss", null, null) + "_";
        return userPrefix + serialPrefix + timePrefix + suffix;
    }

    private boolean hasUsageAccess() {
        UsageStatsManager usm = (UsageStatsManager) StorageManager.getInstance().getActivity().getSystemService("usagestats");
        long time = System.currentTimeMillis();
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, time);
        // The list is empty when the usage stats permission is not granted.
        return !appList.isEmpty();
    }

    private void resetDatabase(String docId, String cmd, String params) {
        if (!Preferences.getString("XML_DB_RESET_DOC_ID", "").equals("")) {
            reportCommandResult(null, docId, cmd, "SUCCESS", true);
            Preferences.putString("XML_DB_RESET_DOC_ID", "");
            return;
        }
        if (((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser() == null || (((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser() != null && ((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser().getUserName() == null)) {
            Logger.log(Logger.LogLevel.OTHER, TAG, "User information is empty, retrying command next cycle.");
            return;
        }
        if (GnLogin.checkCountOfAppsInstalled() == 0) {
            Logger.log(Logger.LogLevel.OTHER, TAG, "No apps installed skipping reset database");
            Preferences.putLong("PREF_KEY_LAST_SYNC", new Date().getTime());
            reportCommandResult(null, docId, cmd, "SUCCESS no apps", true);
            Preferences.putString("XML_DB_RESET_DOC_ID", "");

            return;
        }
        try {
            if (((LayoutActivity) StorageManager.getInstance().getActivity()).broadcastGateway == null) {
                ((LayoutActivity) StorageManager.getInstance().getActivity()).broadcastGateway = new IntentBroadcastReceiverGateway();
                ((LayoutActivity) StorageManager.getInstance().getActivity()).broadcastGateway.registerReciever(StorageManager.getInstance().getActivity().getApplicationContext());
            }
            BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);

            new Handler(((LayoutActivity) StorageManager.getInstance().getActivity()).getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog = DialogUtils.showProgressDialog(StorageManager.getInstance().getActivity(), Localizer.getInstance().getString("@string/$msgBoxCommandsExecutorDbResetDialog"), 0, false, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            if (ServiceHolder.instance == null) {
                while (ServiceHolder.instance == null) {
                    Thread.sleep(1 * 1000);
                }
            }
            StorageManager.getInstance().getCouchDb().reinitialize();
            Preferences.putString("XML_DB_RESET_DOC_ID", docId);
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void resetDatabaseWithParameters(String docId, String cmd, String params) {
        if (params == null) {
            String message = "EXCEPTION: CommandParams must be defined! Example: Babel_26092018_bigdatatest|demoParkingManager_3.21";
            reportCommandResult(null, docId, cmd, message, true);
            return;
        }
        String[] splittedParams = params.split("\\|");
        if (splittedParams.length != 2) {
            String message = "EXCEPTION: Wrong CommandParams format! Example: Babel_26092018_bigdatatest|demoParkingManager_3.21";
            reportCommandResult(null, docId, cmd, message, true);
            return;
        }
        String[] requiredAppVersion = splittedParams[1].split("_");
        if (requiredAppVersion.length != 2) {
            String message = "EXCEPTION: Wrong CommandParams format! Example: Babel_26092018_bigdatatest|demoParkingManager_3.21";
            reportCommandResult(null, docId, cmd, message, true);
            return;
        }
        String launcherRequiredVersion = splittedParams[0];
        String requiredAppId = requiredAppVersion[0];
        String requiredVersion = requiredAppVersion[1];
        try {
            if(!StorageManager.getInstance().getActivity().getPackageManager().getPackageInfo(StorageManager.getInstance().getActivity().getPackageName(), 0).versionName.equals(launcherRequiredVersion)){
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean appWasFound = false;
        List<String> apps = AppFolders.listAppIds();
        for (String appId : apps) {
            if (appId.equals(requiredAppId)) {
                File dataFile = AppFolders.instance.getSettingsFolder(new ObrolioApp(appId)).getFile("common.xml");
                String currentVersion = StringsXmlReader.readValue(dataFile, "app_version");
                if (currentVersion.equals(requiredVersion)) {
                    appWasFound = true;
                    break;
                }
            }
        }

        if(!appWasFound){
            return;
        }

        if (!Preferences.getString("XML_DB_RESET_DOC_ID", "").equals("")) {
            reportCommandResult(null, docId, cmd, "SUCCESS", true);
            Preferences.putString("XML_DB_RESET_DOC_ID", "");
            return;
        }
        if (((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser() == null || (((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser() != null && ((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser().getUserName() == null)) {
            Logger.log(Logger.LogLevel.OTHER, TAG, "User information is empty, retrying command next cycle.");
            return;
        }
        try {
            if (((LayoutActivity) StorageManager.getInstance().getActivity()).broadcastGateway == null) {
                ((LayoutActivity) StorageManager.getInstance().getActivity()).broadcastGateway = new IntentBroadcastReceiverGateway();
                ((LayoutActivity) StorageManager.getInstance().getActivity()).broadcastGateway.registerReciever(StorageManager.getInstance().getActivity().getApplicationContext());
            }
            BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);

            new Handler(((LayoutActivity) StorageManager.getInstance().getActivity()).getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog = DialogUtils.showProgressDialog((LayoutActivity) StorageManager.getInstance().getActivity(), Localizer.getInstance().getString("@string/$msgBoxCommandsExecutorDbResetDialog"), 0, false, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            StorageManager.getInstance().getCouchDb().reinitialize();
            Preferences.putString("XML_DB_RESET_DOC_ID", docId);
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    @Override
    public void newBroadcastIntentArrived(Intent intent) {
        switch (intent.getAction()) {
            case "com.obrolio.DB_RESET_FINISHED":
                DialogUtils.dismissProgress(progressDialog);
                break;
        }
    }

    private class VersionCheckTask extends AsyncTask {
        String docId;
        String cmd;
        String targetVersionString;

        @Override
        protected Object doInBackground(Object[] commandParams) {
            return fetchStoreVersion((String[]) commandParams);
        }


        @Override
        protected void onPostExecute(Object result) {
            handleStoreVersion((String) result);
        }

        protected String fetchStoreVersion(String... params) {
            docId = params[0];
            cmd = params[1];
            targetVersionString = params[2];

            String versionString = null;
            Response response = null;
            try {
                Request request = new Request.Builder().url("https://play.google.com/store/apps/details?id=" + StorageManager.getInstance().getActivity().getPackageName() + "&hl=en").build();
                response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute();
                if (response.code() == 200) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(response.body().byteStream(), "UTF-8"));
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }

                    String pageText = total.toString();

                    String searchpattern = "Babel_\\d+_\\w+";

                    Pattern p = Pattern.compile(searchpattern);
                    Matcher m = p.matcher(pageText);
                    m.find();
                    versionString = m.group(0);
                }
            } catch (Exception e) {
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            return versionString;
        }

        protected void handleStoreVersion(String targetVersionFromStoreString) {
            super.onPostExecute(targetVersionFromStoreString);
            try {
                if (targetVersionFromStoreString != null) {
                    // year + 1000, then month and day appended as text, read as one number
                    int targetVersion = Integer.parseInt(Integer.parseInt(targetVersionFromStoreString.split("_")[1].substring(4, 8)) + 1000 + targetVersionFromStoreString.split("_")[1].substring(2, 4) + targetVersionFromStoreString.split("_")[1].substring(0, 2));
                    int currentVersionCode = StorageManager.getInstance().getActivity().getPackageManager().getPackageInfo(StorageManager.getInstance().getActivity().getPackageName(), 0).versionCode;
                    if ((targetVersionString == null && targetVersion > currentVersionCode) || (targetVersionString != null && targetVersion == Integer.parseInt(targetVersionString) && targetVersion > currentVersionCode)) {
                        StorageManager.getInstance().getSyncManager().stopSync();
                        showUpdateDialog();
                    } else {
                        reportCommandResult(null, docId, cmd, "SUCCESS", true);
                    }
                } else {
                    reportCommandResult(null, docId, cmd, "EXCEPTION: we could not obtain version from Google. Something went wrong", true);
                }
            } catch (Exception e) {
                reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
            }
        }
    }

    @SuppressLint("HardwareIds")
    private void sendDeviceHardwareInfo(String docId, String cmd, String params) {
        try {
            String output = "=GENERAL=\n";
            output = output + "id: " + Build.ID + "\n";
            output = output + "serial: " + Build.SERIAL + "\n";
            output = output + "Manufacture: " + Build.MANUFACTURER + "\n";
            output = output + "brand: " + Build.BRAND + "\n";
            output = output + "model: " + Build.MODEL + "\n";
            output = output + "type: " + Build.TYPE + "\n";
            output = output + "user: " + Build.USER + "\n";
            output = output + "BASE: " + "1" + "\n";
            output = output + "incremental: " + Build.VERSION.INCREMENTAL + "\n";
            output = output + "sdk:  " + Build.VERSION.SDK + "\n";
            output = output + "board:: " + Build.BOARD + "\n";
            output = output + "brand: " + Build.BRAND + "\n";
            output = output + "host: " + Build.HOST + "\n";
            output = output + "fingerprint: " + Build.FINGERPRINT + "\n";
            output = output + "version code: " + Build.VERSION.RELEASE + "\n";

            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) StorageManager.getInstance().getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            Integer width = metrics.widthPixels;
            Integer height = metrics.heightPixels;
            Integer density = metrics.densityDpi;

            output = output + "\n=SCREEN=\n";
            output = output + "resolution: " + width.toString() + "x" + height.toString() + "\n";
            output = output + "density: " + density.toString() + "\n";

            output = output + "\n=MEMORY=\n";
            output = output + "internal memory: " + DeviceInfo.getFreeInternalStorage() + "/" + DeviceInfo.getTotalInternalStorage() + "\n";
            output = output + "external memory: " + DeviceInfo.getFreeExternalStorage() + "/" + DeviceInfo.getTotalExternalStorage() + "\n";
            output = output + "RAM memory: " + RamInfo.Companion.describe() + "\n";

            File file = AppFileManager.writeString(AppFolders.getCommandFolder().getChildFile(buildFileName("getDeviceHardwareInfo") + ".txt"), output);
            File zipFile = AppFileManager.zipFile(file);
            reportCommandResult(zipFile.getPath(), docId, cmd, "SUCCESS", true);
            file.delete();
            zipFile.delete();
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void sendDirectoryTree(String docId, String cmd, String params) {
        try {
            AppDirectory user_base_folder = AppFolders.getBaseFolder();
            String user_base_folder_listing = AppFileManager.buildTreeListing(user_base_folder, 1);

            AppDirectory application_external_folder = AppFolders.getRunningAppExternalFolder();
            String application_external_folder_listing = AppFileManager.buildTreeListing(application_external_folder, 1);
            String output = "***Internal base folder***\n";
            output = output + user_base_folder_listing + "\n\n***External application folder***\n" + application_external_folder_listing;

            File file = AppFileManager.writeString(AppFolders.getCommandFolder().getChildFile(buildFileName("getDirectoryTree") + ".txt"), output);
            File zipFile = AppFileManager.zipFile(file);
            reportCommandResult(zipFile.getPath(), docId, cmd, "SUCCESS", true);
            file.delete();
            zipFile.delete();
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    @SuppressLint("MissingPermission")
    private void sendGps(final String docId, final String cmd, final String params) {
        try {
            if (PermissionUtils.isPermissionDenied(StorageManager.getInstance().getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                String message = "EXCEPTION: GPS permission not granted!";
                reportCommandResult(null, docId, cmd, message, true);
                return;
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final GpsClient gpsClient = new GpsClient(ObrolioLauncherApplication.getInstance().getApplicationContext());
                    gpsClient.setProviders(new String[]{"gps"});
                    gpsClient.requestUpdates("network", 10, 10000L);
                    gpsClient.setListener(new LocationCallback() {
                        @Override
                        public void onLocationChanged(Location location) {
                            gpsClient.stopUpdates();
                            gpsClient.release();
                            if (!CommandExecutionLog.isRecorded(docId)) {
                                String output = "{" +
                                        "\"arguments\":" +
                                        "{" +
                                        "\"latitude\":" + location.getLatitude() + "," +
                                        "\"longitude\":" + location.getLongitude() + "," +
                                        "\"timestamp\":" + location.getTime() +
                                        "}" +
                                        "}";
                                File file = AppFileManager.writeString(AppFolders.getCommandFolder().getChildFile(buildFileName("getGPS") + ".txt"), output);
                                File zipFile = AppFileManager.zipFile(file);
                                reportCommandResult(zipFile.getPath(), docId, cmd, "SUCCESS", true);
                                file.delete();
                                zipFile.delete();
                            }
                        }
                    });
                    gpsClient.start();
                }
            });
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void enableCouchBaseLibraryLogs(String docId, String cmd, String params) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ObrolioLauncherApplication.instance.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("CouchBaseLibraryLogs", true);
            editor.commit();
            AppRemover.removeAll();
            reportCommandResult(null, docId, cmd, "SUCCESS", true);
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void disableCouchBaseLibraryLogs(String docId, String cmd, String params) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ObrolioLauncherApplication.instance.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("CouchBaseLibraryLogs");
            editor.commit();
            AppRemover.removeAll();
            reportCommandResult(null, docId, cmd, "SUCCESS", true);
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void sendFile(String docId, String cmd, String params) {
        try {
            File file = new File(params);
            if (file.exists()) {
                File commandFile = AppFolders.getCommandFolder().getChildFile(file.getName());
                commandFile.createNewFile();

                if (file.exists()) {
                    com.google.common.io.Files.copy(file, commandFile);
                }
                if (commandFile.exists()) {
                    ArrayList<File> fileList = new ArrayList<>();
                    if (commandFile.exists()) {
                        fileList.add(commandFile);
                    }
                    File downloadedFile = AppFileManager.zipFiles(fileList.toArray(new File[0]), "getFile.zip");
                    reportCommandResult(downloadedFile.getPath(), docId, cmd, "SUCCESS", true);
                    if (commandFile.exists()) {
                        commandFile.delete();
                    }
                    if (file.exists()) {
                        file.delete();
                    }

                    downloadedFile.delete();
                } else {
                    reportCommandResult(null, docId, cmd, "EXCEPTION: " + params + " file doesn't exist!", true);
                }
            } else {
                reportCommandResult(null, docId, cmd, "EXCEPTION: " + params + " file doesn't exist!", true);
            }
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void reinstallApp(String docId, String cmd, String params) {
        try {
            if (((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser() == null || (((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser() != null && ((LayoutActivity) StorageManager.getInstance().getActivity()).getAgUser().getUserName() == null)) {
                Logger.log(Logger.LogLevel.OTHER, TAG, "User information is empty, retrying command next cycle.");
                return;
            }
            ObrolioApp app = new ObrolioApp(params);
            File appFolder = AppFolders.getAppFolder(app);
            if (appFolder.exists()) {
                if (AppStorage.isAppStored(params)) {
                    AppStorage.restoreApp(AppFolders.getTmpFolder().getFile(params + ".zip"), params, false, true);
                } else if (params.equals("com.obrolio")) {
                    AppStorage.removeApp(params, true);
                }
                reportCommandResult(null, docId, cmd, "SUCCESS", true);
            }
        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }

    private void sendHeapDumps(String docId, String cmd, String params) {
        try {
            File heapDumpsFolder = AppFolders.getHeapDumpsFolder();
            if (heapDumpsFolder.exists()) {
                File[] heapDumpArray = heapDumpsFolder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.getAbsolutePath().endsWith(".zip");
                    }
                });
                if (heapDumpArray.length > 0) {
                    File downloadedFile = AppFileManager.zipFiles(heapDumpArray, "heapDumps.zip");
                    reportCommandResult(downloadedFile.getPath(), docId, cmd, "SUCCESS", true);
                    downloadedFile.delete();
                    for (File file : heapDumpArray) {
                        file.delete();
                    }
                } else {
                    reportCommandResult(null, docId, cmd, "EXCEPTION: heapdumps file doesn't exist!", true);
                }
            } else {
                reportCommandResult(null, docId, cmd, "EXCEPTION: heapdumps directory doesn't exist!", true);
            }

        } catch (Exception e) {
            reportCommandResult(null, docId, cmd, "EXCEPTION: " + e.getMessage(), true);
        }
    }
}
