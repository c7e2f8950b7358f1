package com.obrolio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obrolio.localization.Localizer;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageManager;

/**
 * Message, icon and progress dialogs. Texts come translated from the callers. Dialogs without an
 * activity argument are shown on StorageManager's current activity, always on the UI thread.
 * <p>
 * finishActivity: pressing OK also finishes the activity the dialog is shown on.
 * modal: the dialog cannot be cancelled with back or an outside touch, only closed with OK.
 */
public class DialogUtils {
    private static final String TAG = DialogUtils.class.getName();

    public static void showMessage(String message) {
        showOkDialog(currentActivity(), message, 0, null, false, false);
    }

    public static void showMessage(String message, boolean finishActivity, boolean modal) {
        showOkDialog(currentActivity(), message, 0, null, finishActivity, modal);
    }

    public static void showMessage(Activity activity, String message, boolean finishActivity) {
        showOkDialog(activity, message, 0, null, finishActivity, false);
    }

    public static void showMessage(Integer messageId, String message, String title) {
        // messageId only reaches the log; the dialog shows the message and title.
        Logger.log(Logger.LogLevel.OTHER, TAG, "message " + messageId + ": " + message);
        showOkDialog(currentActivity(), message, 0, title, false, false);
    }

    public static void showDialog(String message, int icon, String title, boolean finishActivity, boolean modal) {
        showOkDialog(currentActivity(), message, icon, title, finishActivity, modal);
    }

    /**
     * A dialog whose only way out is the given button.
     */
    public static void showDialog(String message, int icon, String title, String button, DialogInterface.OnClickListener listener) {
        final Activity activity = currentActivity();
        // runOnUiThread runs at once on the UI thread and posts otherwise, so this may be called
        // from any thread.
        activity.runOnUiThread(() -> createMessageDialog(activity, message, icon, title, button, listener).show());
    }

    /**
     * Builds, without showing it, a dialog whose only way out is the given button. An icon of 0 or
     * -1 and an empty title are left out.
     */
    public static AlertDialog createMessageDialog(Activity activity, String message, int icon, String title, String button, DialogInterface.OnClickListener listener) {
        // Not cancelable: back and outside touches are ignored, so the button is the only way to
        // close it.
        return builder(activity, message, icon, title)
                .setCancelable(false)
                .setPositiveButton(button, listener)
                .create();
    }

    /**
     * Creates and shows a progress dialog; must be called on the UI thread. max 0 means an
     * indeterminate progress.
     */
    public static ProgressDialog showProgressDialog(Context context, String message, int style, boolean cancelable, int max, int progress) {
        ProgressDialog dialog = progressDialog(context, message, style, cancelable, max, progress);
        dialog.show();
        return dialog;
    }

    /**
     * As above, with a cancel button that calls onCancel.
     */
    public static ProgressDialog showProgressDialog(Context context, String message, int style, boolean cancelable, int max, int progress, DialogInterface.OnClickListener onCancel) {
        ProgressDialog dialog = progressDialog(context, message, style, cancelable, max, progress);
        // The cancel text is the platform's own string, not one from Localizer.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), onCancel);
        dialog.show();
        return dialog;
    }

    public static void dismissProgress(ProgressDialog dialog) {
        // Null and already closed dialogs are skipped, so more than one finishing path may call
        // this.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static ProgressDialog progressDialog(Context context, String message, int style, boolean cancelable, int max, int progress) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(style);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        // A max of 0 or below gives an indeterminate bar, and progress is then ignored.
        dialog.setIndeterminate(max <= 0);
        if (max > 0) {
            // max is set before progress because progress is clamped to the current max, otherwise
            // the default 100. Example: max 500 with progress 250 shows half.
            dialog.setMax(max);
            dialog.setProgress(progress);
        }
        return dialog;
    }

    private static void showOkDialog(final Activity activity, String message, int icon, String title, boolean finishActivity, boolean modal) {
        Logger.log(Logger.LogLevel.OTHER, TAG, "showing dialog: " + message);
        // The builder is created inside the runnable, so the whole dialog is built on the UI
        // thread.
        activity.runOnUiThread(() -> builder(activity, message, icon, title)
                .setCancelable(!modal)
                .setPositiveButton(Localizer.getInstance().getString("@string/$msgBoxErrorDialogOk"), (dialog, which) -> {
                    dialog.dismiss();
                    if (finishActivity) {
                        activity.finish();
                    }
                })
                .show());
    }

    private static AlertDialog.Builder builder(Activity activity, String message, int icon, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message);
        // 0, -1 and any other non-positive value mean no icon.
        if (icon > 0) {
            builder.setIcon(icon);
        }
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        return builder;
    }

    /**
     * Every dialog here calls runOnUiThread on this activity, so one must be set before a dialog
     * without an activity argument is shown.
     */
    private static Activity currentActivity() {
        return StorageManager.getInstance().getActivity();
    }
}
