package com.obrolio.actions;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageManager;

/**
 * Helpers of the actions: NFC widgets of a screen, the soft keyboard, GPS state.
 */
public class ActionHandler {

    private static final String TAG = ActionHandler.class.getName();

    /**
     * What starts a trigger service (key of ServiceManager.getTriggerServices()).
     */
    public enum TriggerType {
        NFC
    }

    /**
     * Called when a screen is shown again, to rebind its NFC reader widgets to
     * LayoutActivity.putNfcService. The layout widgets include no NFC reader (GnNfcEmulator sends
     * its intent itself), so there is nothing to bind; the call is logged.
     */
    public static void setupNfcWidgets(View screen) {
        Logger.log(Logger.LogLevel.ACTION, TAG, "setupNfcWidgets: screen " + screen.getId() + ", no NFC reader widget to bind");
    }

    /**
     * Hides the soft keyboard of the current activity.
     */
    public static void hideKeyboard() {
        Activity activity = StorageManager.getInstance().getActivity();
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True if the GPS provider is on. Null arguments mean the application context and its
     * LocationManager.
     */
    public static boolean isGpsEnabled(Context context, LocationManager locationManager) {
        if (locationManager == null) {
            Context c = context != null ? context : ObrolioLauncherApplication.getInstance();
            locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
