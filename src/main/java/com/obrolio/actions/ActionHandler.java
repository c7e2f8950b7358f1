package com.obrolio.actions;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.FragmentViewPager;
import com.obrolio.logging.Logger;
import com.obrolio.services.NfcService;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Helpers of the actions: NFC readers of a screen, the soft keyboard, GPS state.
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
     * The NfcService of each NFC reader view (a view whose action is nfcScan).
     */
    private static final Map<View, NfcService> nfcReaders = new WeakHashMap<>();

    /**
     * The nfcScan action: binds the NFC readers of the view's screen, and the view's reader waits
     * for the next tag.
     */
    public static void startNfcScan(View view) {
        View screen = view;
        // Climbs to the pager's direct child, which is the screen. With no pager above, the
        // topmost view is taken.
        while (screen.getParent() instanceof View && !(screen.getParent() instanceof FragmentViewPager)) {
            screen = (View) screen.getParent();
        }
        setupNfcWidgets(screen);
        nfcServiceOf(view).setWaitingForScan(true);
        Logger.log(Logger.LogLevel.ACTION, TAG, "nfcScan: view " + view.getId() + " waits for a tag");
    }

    /**
     * Binds the NFC readers of the screen to LayoutActivity.putNfcService (under their logical
     * ids) and removes those of the activity's other screens; called when a screen is shown again.
     */
    public static void setupNfcWidgets(View screen) {
        LayoutActivity activity = (LayoutActivity) screen.getContext();
        ArrayList<View> views = screen instanceof ViewGroup ? ViewUtils.collectViews((ViewGroup) screen, new ArrayList<View>()) : new ArrayList<View>();
        for (View view : views) {
            // A view counts as a reader when any of its attribute values is exactly "nfcScan".
            if (view.getTag() instanceof Map && ((Map<?, ?>) view.getTag()).containsValue("nfcScan")) {
                nfcServiceOf(view);
            }
        }
        for (Map.Entry<View, NfcService> reader : new ArrayList<>(nfcReaders.entrySet())) {
            // Only readers of this activity are touched. Readers in its other screens are unbound
            // by logical id.
            if (reader.getKey().getContext() == activity) {
                if (views.contains(reader.getKey())) {
                    activity.putNfcService(reader.getValue().getLogicalId(), reader.getValue());
                } else {
                    activity.removeNfcService(reader.getValue().getLogicalId());
                }
            }
        }
        Logger.log(Logger.LogLevel.ACTION, TAG, "setupNfcWidgets: screen " + screen.getId());
    }

    private static NfcService nfcServiceOf(View view) {
        // A view's first use makes its NfcService from the view. Later calls return the same one.
        return nfcReaders.computeIfAbsent(view, NfcService::new);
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
        // With nothing focused, the decor view supplies the window token instead.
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
            // When both are null, the application's LocationManager is used.
            Context c = context != null ? context : ObrolioLauncherApplication.getInstance();
            locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
