/*
 * Gathers crash and bug-report material and hands it either to a stored email record or to an
 * email app. saveBugReport and sendBugReportEmail both write the collected log and the debug
 * preference dump into the crash-reports folder and zip them. They pair those files with an HTML
 * body from buildReportHtml: the first stores a pending email in EmailDatabase, the second fires
 * an ACTION_SEND_MULTIPLE intent. As an uncaught exception handler, uncaughtException trims old
 * files in that folder, writes a fresh log snapshot, forwards the stack trace to ExceptionActivity
 * and ends the process.
 */
package com.obrolio.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.ExceptionActivity;
import com.obrolio.io.AppDirectory;
import com.obrolio.io.AppFileManager;
import com.obrolio.io.AppFolders;
import com.obrolio.localization.Localizer;
import com.obrolio.logging.LogCollector;
import com.obrolio.logging.Logger;
import com.obrolio.services.SerialService;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.email.EmailDatabase;
import com.obrolio.storage.email.EmailStatus;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

/**
 * Used as a Thread.UncaughtExceptionHandler instance; the static report methods work without one.
 */
public class BugReportHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = BugReportHandler.class.getName();

    /**
     * Serves both as the EXTRA_EMAIL array in sendBugReportEmail and, joined with commas, as the
     * recipient field stored by saveBugReport.
     */
    public static final String[] SUPPORT_EMAILS = new String[]{"bugs@tracker.example"};

    public BugReportHandler() {
    }

    public static void saveBugReport(String subject, String bugReport) {

        LinkedHashMap<String, String> attachments = new LinkedHashMap<>();

        // One millisecond timestamp prefixes every file name of this report, so its log, params
        // and zip sort and group together in the crash folder.
        long timestamp = System.currentTimeMillis();
        String logName = timestamp + "_obrolio_log.log";
        String zipName = timestamp + "_obrolio_log.log.zip";
        String paramsName = timestamp + "_obrolio_params.txt";


        // The plain log file must be written before zipping, because the zip step reads the file
        // written here.
        AppFileManager.INSTANCE.writeString(AppFolders.instance.getCrashReportsFolder().getChild(logName), LogCollector.getLog());
        ZipArchiver.zip(AppFolders.instance.getCrashReportsFolder().getFile(logName), AppFolders.instance.getCrashReportsFolder().getChild(zipName));

        AppFileManager.INSTANCE.writeString(AppFolders.instance.getCrashReportsFolder().getChild(paramsName),Preferences.getDebugParams(StorageManager.getInstance().getContext(), false));
        ZipArchiver.zip(AppFolders.instance.getCrashReportsFolder().getFile(paramsName), AppFolders.instance.getCrashReportsFolder().getChild(zipName));

        attachments.put(zipName, AppFolders.instance.getCrashReportsFolder().getFile(zipName).getPath());
        attachments.put(zipName, AppFolders.instance.getCrashReportsFolder().getFile(zipName).getPath());

        // Joins recipients with a trailing comma that the substring below cuts off, e.g. "a" and
        // "b" give "a,b," then "a,b". With an empty array the length would be 0 and substring(0,
        // -1) would throw.
        StringBuilder recipients = new StringBuilder();
        for (String recipient : SUPPORT_EMAILS) {
            recipients.append(recipient);
            recipients.append(",");
        }


        // Defaults to null rather than the empty string that buildReportHtml uses for the same
        // key.
        String lastSuccessfulLoggedUser = Preferences.getString("lastLoggedUser", null);
        // The record is stored with status PENDING; a return of -1 is treated below as a failed
        // insert and logged at EXCEPTION level.
        long id = EmailDatabase.saveEmail(
                subject,
                buildReportHtml(bugReport),
                recipients.toString().substring(0, recipients.toString().length() - 1),
                "",
                "",
                attachments,
                lastSuccessfulLoggedUser,
                EmailStatus.PENDING
        );

        if (id == -1) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "bugReport not saved to email database!");
        } else {
            Logger.log(Logger.LogLevel.CONNECTION, TAG, "bugReport saved to email database");
        }
    }


    /**
     * Here the log and params get separate archives, and only archives that exist on disk are
     * attached. Any failure while writing, zipping or starting the activity is printed and
     * swallowed, so callers never see an exception.
     */
    public static void sendBugReportEmail(String subject, String bugReport) {
        try {

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/html"); // html text
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // EXTRA_TEXT carries a Spanned parsed from the full HTML report, not the raw string,
            // so mail apps receive styled text.
            intent.putExtra(Intent.EXTRA_TEXT, toHtmlSpanned(bugReport));
            // NEW_TASK lets startActivity run from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra(Intent.EXTRA_EMAIL, SUPPORT_EMAILS); // email recipient
            long timestamp = System.currentTimeMillis();
            String logName = timestamp + "_obrolio_log.log";
            String zipName = timestamp + "_obrolio_log.log.zip";
            String paramsName = timestamp + "_obrolio_params.txt";
            String paramsZipName = timestamp + "_obrolio_params.txt.zip";

            AppFileManager.INSTANCE.writeString(AppFolders.instance.getCrashReportsFolder().getChild(logName), LogCollector.getLog());
            ZipArchiver.zip(AppFolders.instance.getCrashReportsFolder().getFile(logName), AppFolders.instance.getCrashReportsFolder().getChild(zipName));

            AppFileManager.INSTANCE.writeString(AppFolders.instance.getCrashReportsFolder().getChild(paramsName),Preferences.getDebugParams(StorageManager.getInstance().getContext(), false));
            ZipArchiver.zip(AppFolders.instance.getCrashReportsFolder().getFile(paramsName), AppFolders.instance.getCrashReportsFolder().getChild(paramsZipName));



            ArrayList<String> attachments = new ArrayList<>();
            attachments.add(AppFolders.instance.getCrashReportsFolder().getFile(zipName).getPath());
            attachments.add(AppFolders.instance.getCrashReportsFolder().getFile(paramsZipName).getPath());

            // Each path becomes a content Uri through AppFileManager.getUriForFile. Missing files
            // are skipped, and if none exist EXTRA_STREAM is left out, so the mail carries only
            // the body.
            final ArrayList<Uri> uris = new ArrayList<>();
            for (String file : attachments) {
                File fileIn = new File(file);
                if (fileIn.exists()) {
                    uris.add(AppFileManager.INSTANCE.getUriForFile(ObrolioLauncherApplication.instance.getApplicationContext(), fileIn));
                }
            }
            if (uris.size() > 0) {
                intent.putExtra(Intent.EXTRA_STREAM, uris);
            }
            StorageManager.getInstance().getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the HTML body by string concatenation: fixed header lines, a localized title, the UTC
     * creation time, app, user and serial identifiers, Build device fields, then the caller's
     * text. The bugReport argument is appended as-is, so its line breaks must already be <br> tags
     * to show.
     */
    private static String buildReportHtml(String bugReport) {

        // Missing preferences become empty strings, so those lines still appear with blank values.
        String startedAppId = Preferences.getString("aa", "");
        String lastLoggedUser = Preferences.getString("lastLoggedUser", "");
        String serial = SerialService.getSerial();
        // The pattern gives day, short month name, year and 24-hour time, formatted in UTC so
        // reports from different zones compare directly.
        final CharSequence reportDate = DateUtils.format(new Date().getTime(), "dd MMM yyyy HH:mm:ss", null, TimeZone.getTimeZone("UTC"));
        String reportText = "";

        reportText += "category: none<br>";
        reportText += "related developer: Jane Doe<br>";
        reportText += "Assignee: jane.doe@devteam.example<br>";
        reportText += "Estimated time: 4<br>";
        reportText += "Status: IW:estimation required<br>";

        // The title comes from Localizer and follows the current language.
        reportText += "<br><br><b>" + Localizer.getInstance().getString("@string/$emailBugReportErrorSubject") + "</b><br>";
        reportText += "Report created: " + reportDate + "<br><br>";

        reportText += "<b>Application: " + StorageManager.getInstance().getContext().getString(R.string.appName) + "</b><br>";
        reportText += "<b>Application version: 123092858</b><br>";
        reportText += "<b>Server: release</b><br>";

        reportText += "<b>Obrolio app: " + startedAppId + "</b><br>";
        reportText += "<b>User: " + lastLoggedUser + "</b><br>";
        reportText += "<b>Serial: " + serial + "</b><br><br>";

        reportText += "<b>Device information</b><br>";
        reportText += "Device: " + Build.DEVICE + "<br>";
        reportText += "Manufacturer: " + Build.MANUFACTURER + "<br>";
        reportText += "Model: " + Build.MODEL + "<br>";
        reportText += "Product name: " + Build.PRODUCT + "<br>";
        reportText += "Android version: " + Build.VERSION.RELEASE + "<br><br>";

        reportText += "<b> Stack trace: </b><br>";
        reportText += bugReport;

        return reportText;
    }

    /**
     * Wraps the stack trace in the full report and parses it with Html.fromHtml, so <b> and <br>
     * become styled spans.
     */
    private static Spanned toHtmlSpanned(String stacktrace) {

        String htmlText = buildReportHtml(stacktrace);

        return Html.fromHtml(htmlText);

    }

    /**
     * Null threads or thread names count as reportable. Only the exact combination of that thread
     * name and a TimeoutException returns without reporting or exiting.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        //ignores a TimeoutException thrown on the FinalizerWatchdogDaemon thread
        if (thread == null || thread.getName() == null || !thread.getName().equals("FinalizerWatchdogDaemon") || !(exception instanceof TimeoutException)) {

            try {
                // This is an exact class match, so OutOfMemoryError subclasses do not trigger
                // onOutOfMemory. The call is wrapped so that a failure there cannot stop the
                // report.
                if (exception.getClass().equals(OutOfMemoryError.class)) {
                    LogCollector.onOutOfMemory();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs before the intent is built, so the folder is capped and a log snapshot is on
            // disk even if starting the activity fails.
            pruneLogFiles();

            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            // The trace is rendered once. stacktrace keeps the plain text, while htmlBugReport
            // turns CRLF or LF into <br /> tags, e.g. "A\nB" becomes "A<br />B".
            exception.printStackTrace(printWriter);
            String stacktrace = result.toString();
            String htmlBugReport = result.toString().replaceAll("(\r\n|\n)", "<br />");
            printWriter.close();

            Intent intent = new Intent(StorageManager.getInstance().getContext(), ExceptionActivity.class);
            intent.putExtra("bugReportStackTrace", htmlBugReport);
            intent.putExtra("bugReportLogCat", stacktrace);
            // getCurrentApp() must be non-null here, or getAppId() throws inside the handler
            // itself.
            intent.putExtra("beforeCrashObrolioAppId", ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
            // NEW_TASK allows the start from a non-Activity context; CLEAR_TOP removes activities
            // above an existing ExceptionActivity in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "!EXCEPTION ACTIVITY STARTED!");
            StorageManager.getInstance().getContext().startActivity(intent);
            // Ends the process right after the start request, so only the intent extras carry
            // crash details forward.
            System.exit(0);
        }
    }


    /**
     * Deletes the oldest files by last-modified time, one per pass, relisting after each delete,
     * until nine or fewer remain. It stops early if a delete fails, which avoids an endless loop.
     * It then writes a bugReport<millis> log snapshot, so the folder can hold ten entries
     * afterwards. All exceptions are printed and ignored so that reporting carries on.
     */
    private void pruneLogFiles() {
        try {
            AppDirectory crashLogDirPath = AppFolders.instance.getCrashReportsFolder();

            if (crashLogDirPath.exists()) {

                File[] crashFiles = crashLogDirPath.listFiles();

                // With 12 files, three passes delete the three oldest and 9 remain. A null from
                // listFiles would throw here and land in the catch.
                while (crashFiles.length > 9) {

                    // Ascending order by modification time puts the oldest file at index 0.
                    Arrays.sort(crashFiles, (f1, f2) -> compareByModified(f1, f2));

                    File toDelete = crashFiles[0];
                    if (toDelete.canWrite() && toDelete.delete()) {
                        crashFiles = crashLogDirPath.listFiles();
                    } else {
                        break;
                    }
                }
            }

            AppDirectory newCrashLogFilePath = AppFolders.instance.getCrashReportsFolder().getChild("bugReport" + new Date().getTime());
            String crashLog = LogCollector.getLog();
            // Writing is skipped if that name already exists or the collected log is null.
            if (!newCrashLogFilePath.exists() && crashLog != null) {
                AppFileManager.INSTANCE.writeString(newCrashLogFilePath, crashLog);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares in ascending modification-time order; a failure returns 0, treating the pair as
     * equal so sorting continues.
     */
    private static int compareByModified(File f1, File f2) {
        try {
            return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
