package com.obrolio.storage;

import android.os.Handler;
import android.os.Looper;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.storage.couch.tables.references.TableReferences;

/**
 * Exchanges the running app's documents with the backend periodically: each database (table) the
 * app references goes through the logged-in user's replicator (Replicator.exchange: the documents
 * changed on the backend since the last run come in, those written here since go out).
 */
public class Synchronizer {
    private static final String TAG = "Synchronizer";
    /**
     * 5 * 60 * 1000 = 300000 ms, so a run comes every five minutes.
     */
    private static final long INTERVAL_MS = 5 * 60 * 1000;

    /**
     * Bound to the main looper, so periodicRun runs on the main thread and synchronize hands the
     * work to the executor.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;

    private final Runnable periodicRun = new Runnable() {
        @Override
        public void run() {
            synchronize();
            // Reposts itself after each run. stop() removes the pending post, which ends the
            // chain.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public synchronized void start() {
        // Without this check, a second start would queue a second chain of periodicRun. The first
        // run comes one interval after start, not at once.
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

    /**
     * One exchange of the running app's databases; without a logged-in user's replicator nothing.
     * Blocking when called off the main thread, else run on the app's executor.
     */
    public void synchronize() {
        Replicator replicator = StorageManager.getInstance().getReplicator();
        if (replicator == null) {
            Logger.log(Logger.LogLevel.REPLICATION, TAG, "no replication details, not synchronized");
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            // Runs this method again on an executor thread, where the replicator check repeats and
            // the loop below does the work.
            ObrolioLauncherApplication.getExecutor().execute(this::synchronize);
        } else {
            // The tables are listed afresh on every run, so a table file added to the app's
            // database folder is included from the next run.
            for (String database : TableReferences.getReferencedTables(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) {
                replicator.exchange(database);
            }
        }
    }
}
