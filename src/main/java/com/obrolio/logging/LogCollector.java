package com.obrolio.logging;

import android.content.Context;
import android.util.Log;

import com.obrolio.io.AppFolders;
import com.obrolio.utils.Preferences;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rotating log files in the debug folder: log_0.txt is the current file, log_1.txt .. log_4.txt
 * the older ones. Logged lines are buffered with a timestamp and appended by flush (LogFlusher,
 * every 200 lines, and before the log is read or rotated). A file larger than the size limit (kB,
 * a preference set by a remote command) starts a new one.
 */
public class LogCollector {

    private static final String TAG = LogCollector.class.getName();
    private static final String PREF_KEY_LOG_FILE_SIZE = "PREF_KEY_LOG_FILE_SIZE";
    private static final long DEFAULT_FILE_SIZE_KB = 512;
    private static final int MAX_FILES = 5;
    private static final int MAX_BUFFERED_LINES = 200;

    private static final List<String> buffer = new ArrayList<>();
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized add. Locale.US
     * keeps the digits ASCII.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    static synchronized void add(String line) {
        buffer.add(TIME_FORMAT.format(new Date()) + " " + line);
        // Flushing at 200 lines bounds the memory the buffer can take.
        if (buffer.size() >= MAX_BUFFERED_LINES) {
            flush();
        }
    }

    /**
     * Appends the buffered lines to the current file and rotates it when it is over the limit.
     * A log file that cannot be written (no external storage) drops the lines.
     */
    static synchronized void flush() {
        if (buffer.isEmpty()) {
            return;
        }
        // Copy and clear before writing: lines that fail to write are dropped, not retried.
        // rotate() calls flush() again, which then finds the buffer empty and returns, so there is
        // no recursion.
        List<String> lines = new ArrayList<>(buffer);
        buffer.clear();
        try {
            File file = getLogFile(0);
            FileUtils.writeLines(file, "UTF-8", lines, true);
            // The limit is in kB: the default 512 gives 524288 bytes. It is checked after the
            // append, so a file can end up over the limit by one batch.
            if (file.length() > Preferences.getLong(PREF_KEY_LOG_FILE_SIZE, DEFAULT_FILE_SIZE_KB) * 1024) {
                rotate();
            }
        } catch (Exception e) {
            Log.w(TAG, "log lines not written: " + e);
        }
    }

    /**
     * Text of the current log file; null when there is none.
     */
    public static synchronized String getLog() {
        // Flush first so the returned text includes the lines still buffered.
        flush();
        File file = getLogFile(0);
        if (!file.exists()) {
            return null;
        }
        try {
            return FileUtils.readFileToString(file, "UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "log not read: " + e);
            return null;
        }
    }

    /**
     * Writes the marker at once rather than waiting for a full buffer.
     */
    public static synchronized void onOutOfMemory() {
        add("===== OUT OF MEMORY =====");
        flush();
    }

    /**
     * Closes the current file: log_i.txt becomes log_(i+1).txt, the oldest is deleted, and the
     * next line starts a new log_0.txt.
     */
    public static synchronized void rotate() {
        flush();
        // Delete the oldest first so log_3.txt can take its name. Counting down means no rename
        // lands on a file that has not moved yet.
        getLogFile(MAX_FILES - 1).delete();
        for (int i = MAX_FILES - 2; i >= 0; i--) {
            File file = getLogFile(i);
            if (file.exists()) {
                file.renameTo(getLogFile(i + 1));
            }
        }
    }

    public static synchronized File[] getLogFiles() {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < MAX_FILES; i++) {
            File file = getLogFile(i);
            if (file.exists()) {
                files.add(file);
            }
        }
        // Only existing files, newest first (log_0.txt leads).
        return files.toArray(new File[0]);
    }

    /**
     * Sets the size limit of one log file in kB.
     */
    public static void setFileSize(Context context, long sizeKb) {
        // Takes effect at the next flush.
        Preferences.putLong(PREF_KEY_LOG_FILE_SIZE, sizeKb);
        Logger.log(Logger.LogLevel.OTHER, TAG, "log file size: " + sizeKb + " kB");
    }

    private static File getLogFile(int index) {
        return AppFolders.instance.getDebugFolder().getChildFile("log_" + index + ".txt");
    }
}
