/*
 * The host program's Robolectric session (run by Host.main, not a test): starts the backend
 * stand-in, launches StartActivity as the launcher icon does, follows every activity the app
 * starts (and runs the services it starts), and runs the steps read from standard input, one a
 * line:
 *   tap <id> | type <id> <text> | back | wait <ms> | screen | shot <file.png> | broadcast <action>
 *   nfc <tag id hex> [text]   (a tag scan, as the device's NFC service delivers it)
 *   view <url>   (opens the link as a browser does: the activity it resolves to)
 * After each step ("> step") it prints the current activity and its visible texts (and those of
 * showing dialogs), one per line, indented by depth, with "#id" after views that have an id and
 * "!error" after a field's error. A finished activity's result goes to the activity below it, and
 * the receivers a destroyed activity left registered are dropped, and a disabled view takes no tap,
 * as on a device.
 * <id> is a view's android:id from the layout XML (its tag) or its resource entry name.
 */
package com.obrolio.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.widgets.GnEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HexFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS (the backend's, HttpsURLConnection's) fails with Conscrypt first
public class HostSession {
    private static final long STEP_MS = 2000;
    private static final long START_MS = 8000;

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<Activity> stopped = new HashSet<>();
    /** The intent each followed activity was started with, as the app sent it. */
    private final Map<Activity, Intent> requests = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;

    @Test
    public void run() throws Exception {
        new BackendServer().start();
        if (System.getProperty("host.qualifiers") != null) { // the device's configuration, e.g. "de"
            RuntimeEnvironment.setQualifiers(System.getProperty("host.qualifiers"));
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.CAMERA);
        // Google's sign-in screen (its stand-in) answers the sign-in intent, as Play services' does.
        ComponentName signIn = new ComponentName(app, SignInActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(signIn);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(signIn, new IntentFilter(GoogleSignIn.ACTION_SIGN_IN));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StartActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        activities.add(ownContext(Robolectric.buildActivity(StartActivity.class, launch)).setup());
        step("start", START_MS);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                step(line.trim(), STEP_MS);
            }
        }
    }

    private void step(String step, long ms) {
        System.out.println("> " + step);
        String[] words = step.split(" ", 3);
        try {
            switch (words[0]) {
                case "tap":
                    View tapped = find(words[1]);
                    if (tapped.isEnabled()) {
                        tapped.performClick();
                    } else {
                        System.out.println("(not enabled)");
                    }
                    break;
                case "type":
                    View view = find(words[1]);
                    EditText edit = view instanceof GnEditText ? ((GnEditText) view).getEditText()
                            : view instanceof EditText ? (EditText) view : (EditText) first(view, EditText.class);
                    edit.setText(words.length > 2 ? words[2] : "");
                    break;
                case "back":
                    // The top window takes it: the last showing dialog, else the activity.
                    Dialog dialog = null;
                    for (Dialog shown : ShadowDialog.getShownDialogs()) {
                        dialog = shown.isShowing() ? shown : dialog;
                    }
                    if (dialog != null) {
                        dialog.onBackPressed();
                    } else {
                        current().onBackPressed();
                    }
                    break;
                case "wait":
                    ms = Long.parseLong(words[1]);
                    break;
                case "broadcast":
                    app.sendBroadcast(new Intent(words[1]));
                    break;
                case "nfc":
                    // The device's NFC service hands a discovered tag to the current activity.
                    Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                            .putExtra(NfcAdapter.EXTRA_ID, HexFormat.of().parseHex(words[1]));
                    if (words.length > 2) {
                        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                                new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", words[2]))});
                    }
                    top().newIntent(tag);
                    break;
                case "view":
                    app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1]))
                            .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "shot":
                    View decor = current().getWindow().getDecorView();
                    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                    decor.draw(new Canvas(bitmap));
                    try (FileOutputStream out = new FileOutputStream(words[1])) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    ms = 0;
                    break;
                case "start":
                    break;
                case "screen":
                    ms = 0;
                    break;
                default:
                    System.out.println("unknown step");
            }
        } catch (Exception e) {
            System.out.println("failed: " + e);
        }
        pump(ms);
        print();
    }

    /** Lets the main looper run ms of app time (in small steps, with real sleeps for the app's threads). */
    private void pump(long ms) {
        for (long t = 0; t <= ms; t += 50) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t == 0 ? 0 : 50));
                Thread.sleep(t == 0 ? 0 : 20);
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            follow();
        }
    }

    /** Starts the activities the app started, and ends the finished ones. */
    private void follow() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                System.out.println("(started, not followed: " + intent + ")");
                continue;
            }
            ActivityController<? extends Activity> top = top();
            try {
                if (top != null && top.get().getClass().getName().equals(component.getClassName())
                        && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    top.newIntent(intent);
                    continue;
                }
                if (top != null) {
                    top.pause().stop();
                    stopped.add(top.get());
                }
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> started = Robolectric.buildActivity(type, new Intent(intent));
                requests.put(started.get(), intent);
                activities.add(ownContext(started).setup());
            } catch (Exception e) {
                System.out.println("failed to start " + component.getClassName() + ": " + e);
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                }
                services.get(name).withIntent(intent).startCommand(0, services.size());
            } catch (Exception e) {
                System.out.println("failed to start service " + intent + ": " + e);
            }
        }
        boolean ended = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                int below = activities.indexOf(controller) - 1;
                activities.remove(controller);
                ended = true;
                if (below >= 0) {
                    try {
                        shadowOf(activities.get(below).get()).receiveResult(requests.remove(activity),
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    } catch (NullPointerException notStartedForResult) {
                        // started without startActivityForResult: no result to hand on
                    }
                }
                try {
                    if (!stopped.remove(activity)) {
                        controller.pause().stop();
                    }
                    controller.destroy();
                    if (activity.getBaseContext() instanceof ActivityContext) {
                        for (BroadcastReceiver receiver : ((ActivityContext) activity.getBaseContext()).receivers) {
                            app.unregisterReceiver(receiver);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("failed to end " + activity.getClass().getSimpleName() + ": " + e);
                }
            }
        }
        ActivityController<? extends Activity> top = top();
        if (ended && top != null && stopped.remove(top.get())) {
            top.restart().resume();
        }
    }

    /**
     * An activity's own context: Robolectric gives every activity the application's, so the host
     * wraps it to keep the receivers registered through the activity.
     */
    private static class ActivityContext extends ContextWrapper {
        final List<BroadcastReceiver> receivers = new ArrayList<>();

        ActivityContext(Context base) {
            super(base);
        }

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            receivers.add(receiver);
            return super.registerReceiver(receiver, filter);
        }

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
            receivers.add(receiver);
            return super.registerReceiver(receiver, filter, flags);
        }

        @Override
        public void unregisterReceiver(BroadcastReceiver receiver) {
            receivers.remove(receiver);
            super.unregisterReceiver(receiver);
        }
    }

    private static <T extends Activity> ActivityController<T> ownContext(ActivityController<T> controller) throws ReflectiveOperationException {
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(controller.get(), new ActivityContext(controller.get().getBaseContext()));
        return controller;
    }

    private ActivityController<? extends Activity> top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    private Activity current() {
        return top() == null ? null : top().get();
    }

    /** The window roots: the current activity's, then those of its showing dialogs. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private void print() {
        System.out.println(current() == null ? "(no activity)" : current().getClass().getSimpleName());
        for (View root : roots()) {
            print(root, 1);
        }
    }

    private void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A GnEditText shows as its EditText, with its own id.
        TextView textView = view instanceof GnEditText ? ((GnEditText) view).getEditText()
                : view instanceof TextView ? (TextView) view : null;
        String text = null;
        if (textView != null) {
            text = textView instanceof EditText && textView.getText().length() == 0 && textView.getHint() != null
                    ? "[" + textView.getHint() + "]" : textView.getText().toString();
            text += textView.getError() == null ? "" : " !" + textView.getError();
        }
        String id = id(view);
        if ((text != null && !text.isEmpty()) || (id != null && view.isClickable())) {
            String shown = text == null || text.isEmpty() ? "" : text;
            System.out.println("  ".repeat(depth) + shown + (id == null ? "" : (shown.isEmpty() ? "#" : " #") + id));
        }
        if (view instanceof ViewGroup && !(view instanceof GnEditText)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), depth + 1);
            }
        }
    }

    /** The view's id: its layout XML android:id, else its resource entry name, else null. */
    private static String id(View view) {
        if (view.getTag() instanceof Map) {
            Object id = ((Map<?, ?>) view.getTag()).get("android:id");
            if (id != null) {
                return id.toString().substring(id.toString().indexOf('/') + 1);
            }
        }
        if (view.getId() != View.NO_ID) {
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** The first shown view with the id (any view with it when none is shown). */
    private View find(String id) {
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, id, found);
        }
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no view " + id);
        }
        return found.get(0);
    }

    private static void collect(View view, String id, List<View> found) {
        if (id.equals(id(view))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static View first(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = first(((ViewGroup) view).getChildAt(i), type);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }
}
