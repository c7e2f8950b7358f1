package com.obrolio.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obrolio.layout.LayoutUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: launches StartActivity as the launcher icon does (start permissions granted) and
 * follows the activities the app starts, letting the main looper run in small steps with short
 * real sleeps, since the app also uses real threads (as the host program does).
 */
final class LaunchFlow {
    /**
     * App time the main looper is advanced by per step.
     */
    private static final long STEP_MS = 50;

    private Activity current;

    LaunchFlow() {
        this(null);
    }

    /**
     * newRootPath: the app to open, as the app manager's restart intent names it; null for none.
     */
    LaunchFlow(String newRootPath) {
        LayoutUtils.clearScreens(); // a new process: no screens of an earlier test's activity (they are static)
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, because setup() runs through create, start and
        // resume at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StartActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .putExtra("newRootPath", newRootPath);
        current = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
    }

    /**
     * Runs the app until the current activity is of the given type and shows a view with that
     * android:id (at most maxMs of app time); returns that view, or null.
     */
    View runUntil(Class<? extends Activity> type, String id, long maxMs) {
        // t counts looper time, not wall time: maxMs 10000 gives at most 201 steps, so about 4 s
        // of real sleep plus work.
        for (long t = 0; t <= maxMs; t += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            follow();
            // Only the current activity is searched; a matching view left in an earlier activity
            // does not count.
            View view = type.isInstance(current) ? find(current.getWindow().getDecorView(), id) : null;
            if (view != null) {
                return view;
            }
            try {
                // The real sleep lets the app's own threads get on, since looper time alone does
                // not move them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on.
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    /** Runs the app until done holds (at most maxMs of app time); returns whether it does. */
    boolean runUntil(BooleanSupplier done, long maxMs) {
        for (long t = 0; t <= maxMs && !done.getAsBoolean(); t += STEP_MS) {
            // With maxMs 0 this is exactly one step and one follow; the empty id is only a
            // placeholder.
            runUntil(Activity.class, "", 0);
        }
        // done is checked once more after the last step.
        return done.getAsBoolean();
    }

    /**
     * Runs the app until the launcher's login screen shows, logs in with that user name and
     * password, and runs it until the app manager shows (each at most maxMs of app time).
     */
    void logIn(String userName, String password, long maxMs) {
        View user = runUntil(LayoutActivity.class, "etLoginUserName", maxMs);
        assertNotNull("current: " + current, user);
        ((EditText) user).setText(userName);
        ((EditText) find(user.getRootView(), "etLoginPassword")).setText(password);
        find(user.getRootView(), "btnLogin").performClick();
        // find runs once, here: the app manager title must already be in this view tree, and only
        // its being shown is waited for.
        assertTrue("logged in", runUntil(find(user.getRootView(), "tvAppManagerTitle")::isShown, maxMs));
    }

    Activity current() {
        return current;
    }

    private void follow() {
        Intent intent;
        // Every started intent is drained in order; each one is built and set up, and the last
        // becomes current.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                // An intent without a component is resolved through the package manager.
                ComponentName component = intent.getComponent() != null ? intent.getComponent()
                        : intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                // The previous activity is neither finished nor destroyed.
                current = Robolectric.buildActivity(type, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The view whose layout XML tag has android:id "@+id/&lt;id&gt;". */
    static View find(View view, String id) {
        // Only views with a Map tag are matched; children are still searched depth-first, and the
        // first match in child order wins.
        if (view.getTag() instanceof Map && ("@+id/" + id).equals(((Map<?, ?>) view.getTag()).get("android:id"))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
