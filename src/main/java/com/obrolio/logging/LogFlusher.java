package com.obrolio.logging;

/**
 * Writes the buffered log lines to the current log file (LayoutActivity calls it every 30 s).
 */
public class LogFlusher {

    /**
     * Appends message (if not empty) and every buffered line to the log file.
     */
    public static void flush(String message) {
        // A null or empty message adds nothing, but the buffer is still flushed.
        if (message != null && !message.isEmpty()) {
            LogCollector.add(message);
        }
        LogCollector.flush();
    }
}
