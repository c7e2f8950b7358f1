/*
 * Stand-in for Material Components' MaterialAlertDialogBuilder: collects message, cancelable flag
 * and positive button, and creates an androidx AlertDialog with the given theme.
 */
package com.google.android.material.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class MaterialAlertDialogBuilder {
    private final Context context;
    private final int themeResId;
    private CharSequence message;
    private boolean cancelable = true;
    private CharSequence positiveText;
    private DialogInterface.OnClickListener positiveListener;

    public MaterialAlertDialogBuilder(Context context, int themeResId) {
        this.context = context;
        this.themeResId = themeResId;
    }

    public MaterialAlertDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public MaterialAlertDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public MaterialAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public AlertDialog create() {
        // Unlike the real builder, adds no Material background or insets.
        AlertDialog dialog = new AlertDialog(context, themeResId);
        dialog.setMessage(message);
        if (positiveText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
        }
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
