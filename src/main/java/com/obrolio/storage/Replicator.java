package com.obrolio.storage;

import android.os.Handler;
import android.os.Looper;

import com.obrolio.logging.Logger;

import java.util.Map;

/**
 * Replicates the logged-in user's documents with the replication details (cookies) the backend
 * gave. For now a replication run only logs.
 */
public class Replicator {
    private static final String TAG = "Replicator";
    private static final long INTERVAL_MS = 5 * 60 * 1000;

    private final Map<String, String> replicationDetails;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    private final Runnable periodicRun = new Runnable() {
        @Override
        public void run() {
            replicate();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Replicator(Map<String, String> replicationDetails) {
        this.replicationDetails = replicationDetails;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        handler.post(periodicRun);
        Logger.log(Logger.LogLevel.REPLICATION, TAG, "started");
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(periodicRun);
        Logger.log(Logger.LogLevel.REPLICATION, TAG, "stopped");
    }

    private void replicate() {
        Logger.log(Logger.LogLevel.REPLICATION, TAG, "replicate with " + replicationDetails.size() + " details");
    }
}
