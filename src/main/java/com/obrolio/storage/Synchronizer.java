package com.obrolio.storage;

import android.os.Handler;
import android.os.Looper;

import com.obrolio.logging.Logger;

/**
 * Exchanges the running app's documents with the backend periodically. For now a synchronisation
 * run only logs.
 */
public class Synchronizer {
    private static final String TAG = "Synchronizer";
    private static final long INTERVAL_MS = 5 * 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    private final Runnable periodicRun = new Runnable() {
        @Override
        public void run() {
            synchronize();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(periodicRun, INTERVAL_MS);
        Logger.log(Logger.LogLevel.REPLICATION, TAG, "started");
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(periodicRun);
        Logger.log(Logger.LogLevel.REPLICATION, TAG, "stopped");
    }

    public void stopSync() {
        stop();
    }

    public void synchronize() {
        Logger.log(Logger.LogLevel.REPLICATION, TAG, "synchronize");
    }
}
