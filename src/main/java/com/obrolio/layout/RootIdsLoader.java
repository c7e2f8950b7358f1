package com.obrolio.layout;

import android.os.Handler;
import android.view.View;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.logging.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Builds the activity's pager ids off the main thread: rootIds = the static screens (declared in
 * activity.xml) in document order, and an empty previousScreenIds table. Then messages
 * rootIdsLoaded (which hands the ids to the pager) and viewPagerReady.
 */
public class RootIdsLoader extends Thread {

    private static final String TAG = RootIdsLoader.class.getName();

    private final LayoutActivity activity;
    private final Handler rootIdsLoaded;
    private final Handler viewPagerReady;

    public RootIdsLoader(LayoutActivity activity, Handler rootIdsLoaded, Handler viewPagerReady) {
        this.activity = activity;
        this.rootIdsLoaded = rootIdsLoaded;
        this.viewPagerReady = viewPagerReady;
    }

    @Override
    public void run() {
        // Filled in LayoutUtils' parse order, so pages appear in document order.
        ArrayList<Integer> rootIds = new ArrayList<>();
        for (View screen : LayoutUtils.getScreens()) {
            // These are two separate locked calls; a screen removed between them is left out.
            if (screen != null && LayoutUtils.isStaticScreen(screen.getId())) {
                rootIds.add(screen.getId());
            }
        }
        // When interrupted, the activity fields stay as they were and no message is sent.
        if (isInterrupted()) {
            return;
        }
        // Both fields are assigned before the messages are sent, so the handlers read the new
        // values. rootIdsLoaded is always sent before viewPagerReady.
        activity.previousScreenIds = new Hashtable<>();
        activity.rootIds = rootIds;
        Logger.log(Logger.LogLevel.INFO, TAG, "Root ids loaded: " + rootIds);
        rootIdsLoaded.sendEmptyMessage(0);
        viewPagerReady.sendEmptyMessage(0);
    }
}
