package com.obrolio.startup;

import android.app.Activity;

import com.obrolio.logging.Logger;
import com.obrolio.services.SerialService;

/**
 * Start-up check: fetches the device serial from the serial server when none is stored yet and
 * stores it when it arrives.
 */
public class StartupChecker {
    private static final String TAG = "StartupChecker";

    private final Activity activity;

    public StartupChecker(Activity activity) {
        this.activity = activity;
    }

    public void check() {
        // Only an empty stored serial starts a fetch. Any other value ends the check without a
        // server call.
        if (!SerialService.getSerial().equals("")) {
            return;
        }
        Logger.log(Logger.LogLevel.SERVICE, TAG, "no serial yet, fetching it (" + activity.getLocalClassName() + ")");
        // The ASYNC_SERIAL entry of the server's result becomes the stored serial once the answer
        // arrives.
        new SerialService(result -> SerialService.setSerial(result.getString("ASYNC_SERIAL"))).fetchSerialFromServer();
    }
}
