package com.obrolio.logging;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obrolio.localization.Localizer;

/**
 * Reports errors and notices to the user as toasts and to the log, keyed by their resource key.
 */
public class ErrorReporter {
    /**
     * Tag in every log line of this class.
     */
    private static final String TAG = ErrorReporter.class.getName();

    /**
     * Logs the error and shows the message (or, if it is empty, the key's text) for duration.
     * Callers pass a message that is already translated.
     */
    public static void report(Context context, String key, String message, int duration) {
        Logger.log(Logger.LogLevel.EXCEPTION, TAG, key + ": " + message);
        // A null or empty message falls back to the key's localized text; the log line above still
        // shows the raw message, e.g. "key: null".
        String text = message == null || message.isEmpty() ? Localizer.getInstance().getString(key) : message;
        toast(context, text, duration);
    }

    public static void showToast(Context context, String key, CharSequence text, int duration) {
        Logger.log(Logger.LogLevel.OTHER, TAG, key + ": " + text);
        toast(context, text, duration);
    }

    private static void toast(final Context context, final CharSequence text, final int duration) {
        // Toasts must be shown on the main thread; from any other thread the toast is posted to
        // the main looper instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, duration).show());
        }
    }
}
