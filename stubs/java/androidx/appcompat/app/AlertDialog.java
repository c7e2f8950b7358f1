/*
 * Stand-in for androidx.appcompat's AlertDialog: the platform AlertDialog under the androidx name.
 * MaterialAlertDialogBuilder creates it; callers use only the platform methods (isShowing,
 * getButton, setOnShowListener, show).
 */
package androidx.appcompat.app;

import android.content.Context;

/**
 * Extends the platform AlertDialog here; androidx's AlertDialog extends AppCompatDialog instead.
 */
public class AlertDialog extends android.app.AlertDialog {

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
