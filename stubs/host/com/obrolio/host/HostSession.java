/*
 * The host program's Robolectric session (run by Host.main, not a test): starts the backend
 * stand-in, launches StartActivity as the launcher icon does, follows every activity the app
 * starts (and runs the services it starts), and runs the steps read from standard input, one a
 * line:
 *   tap <id> | type <id> <text> | back | wait <ms> | screen | shot <file.png> | broadcast <action>
 *   broadcast <action> <key>=<value>: with that string extra
 *   nfc <tag id hex> [text]   (a tag scan, as the device's NFC service delivers it)
 *   view <url>   (opens the link as a browser does: the activity it resolves to)
 *   launch <appId>: a home-screen shortcut is tapped (StartActivity, launch action, app id as EXTRA_TEXT)
 *   key <name>: sends the key KEYCODE_<name> (e.g. MENU, F1) to the current activity, down and up
 *   home: the home key (starts the home activity that resolves, KioskActivity in kiosk mode)
 *   rotate land|port: the device turns (the manifest's configChanges apply)
 *   taprow <list id> <row text> [#<id>]: tap the list's row that shows the text (or its view <id>)
 *   log <text>: prints the lines of the launcher's current log file that contain the text
 *   answer ok <file or text> | answer cancel: the device's camera, gallery, scanner or document app
 *     answers the intent last started for a result outside the app
 *   swipe <id>: drags a finger across the view
 *   location <lat> <lon>   (the device's location fix, reported again about once a second of app
 *     time and at once to a request that starts, until the next location step)
 *   network wifi|mobile|none: the device's active network changes (the connectivity broadcast goes out)
 *   usageaccess: the user allows the app usage access in the system settings
 *   automation <method> <args...>   (a public automation call of the current activity; its log lines print)
 * After each step ("> step") it prints the current activity and its visible texts (and those of
 * showing dialogs), one per line, indented by depth, with "#id" after views that have an id,
 * "!error" after a field's error, an image's size for an image view that shows one, and a toast
 * shown since the last step.
 * <id> is a view's android:id from the layout XML (its tag) or its resource entry name.
 * As on a device, a finished activity's result goes to the activity that started it for a result,
 * the receivers a destroyed activity left registered are dropped, and a disabled view takes no tap.
 * As the device would, it completes enqueued DownloadManager downloads (fetches the URL into the
 * destination, then broadcasts DOWNLOAD_COMPLETE), has its external storage mounted, grants the
 * runtime permissions the app asks for when it asks (a user tapping Allow), lets the app install
 * packages, and prints the launcher's shortcuts when they change.
 * When the app calls System.exit, its process ends ("(the app's process ended)"): the host ends its
 * activities and services and, as the system starts a new process, goes on with the activity the
 * app started last (none when that was another app's: "(no activity)").
 */
package com.obrolio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.logging.LogCollector;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.StandardCopyOption;
import java.io.OutputStream;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.HexFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS (the backend's, HttpsURLConnection's) fails with Conscrypt first
public class HostSession {
    private static final long STEP_MS = 2000;
    private static final long START_MS = 8000;

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<Activity> stopped = new HashSet<>();
    /** The services the app started, by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private long nextDownload;
    private Set<String> shortcuts = new TreeSet<>();
    /** A followed activity started for a result -> hands its result to the activity that asked. */
    private final Map<Activity, Runnable> resultTo = new HashMap<>();
    /** The intent last started for a result outside the app, and the activity that asked. */
    private Intent answerIntent;
    private Activity answerTo;
    private Toast lastToast;
    /** The permission requests the user allowed. */
    private final Set<ShadowActivity.PermissionsRequest> allowed = new HashSet<>();
    /** Set when the app called System.exit (on any thread); follow() then ends its process. */
    private static volatile boolean exited;
    /** The activity the app started last (null when that was another app's), which a new process starts. */
    private Intent lastStarted;
    /** The device's last location fix, which its GPS keeps reporting; when next, and to which listeners. */
    private Location fix;
    private long nextFix;
    private Set<LocationListener> fixListeners = new HashSet<>();

    @Test
    public void run() throws Exception {
        // The app's System.exit ends its process, not the host's: the exit is refused and noted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exited = true;
                throw new SecurityException("the app's process ended");
            }
        });
        try {
            session();
        } finally {
            System.setSecurityManager(null);
        }
    }

    private void session() throws Exception {
        new BackendServer().start();
        if (System.getProperty("host.qualifiers") != null) { // the device's configuration, e.g. "de"
            RuntimeEnvironment.setQualifiers(System.getProperty("host.qualifiers"));
        }
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The device's camera app, which PhotoCapture looks for; the answer step speaks for it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "device.camera";
        camera.activityInfo.name = "device.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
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
                    while (!tapped.isClickable() && tapped.getParent() instanceof View) { // the touch reaches a clickable parent
                        tapped = (View) tapped.getParent();
                    }
                    if (tapped.isEnabled()) {
                        // performClick skips the touch events a finger would send, so
                        // OnTouchListeners and pressed states never see the tap.
                        tapped.performClick();
                    } else {
                        System.out.println("(not enabled)");
                    }
                    break;
                case "type":
                    View view = find(words[1]);
                    EditText edit = view instanceof GnEditText ? ((GnEditText) view).getEditText()
                            : view instanceof EditText ? (EditText) view : (EditText) first(view, EditText.class);
                    // The whole text is set at once, without the key events or input connection a
                    // keyboard would use on a device.
                    edit.setText(words.length > 2 ? words[2] : "");
                    break;
                case "back":
                    // The top window takes it: the last showing dialog, else the activity.
                    Dialog dialog = null;
                    for (Dialog shown : ShadowDialog.getShownDialogs()) {
                        dialog = shown.isShowing() ? shown : dialog;
                    }
                    if (dialog != null) {
                        // This calls the dialog's handler directly, so an OnKeyListener of the
                        // dialog never sees a KEYCODE_BACK event, unlike a device's back key.
                        dialog.onBackPressed();
                    } else {
                        current().onBackPressed();
                    }
                    break;
                case "wait":
                    ms = Long.parseLong(words[1]);
                    break;
                case "broadcast":
                    Intent broadcast = new Intent(words[1]);
                    if (words.length > 2) { // one string extra, <key>=<value>
                        broadcast.putExtra(words[2].split("=", 2)[0], words[2].split("=", 2)[1]);
                    }
                    app.sendBroadcast(broadcast);
                    break;
                case "nfc":
                    // The device's NFC service hands a discovered tag to the current activity.
                    Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                            .putExtra(NfcAdapter.EXTRA_ID, HexFormat.of().parseHex(words[1]));
                    if (words.length > 2) {
                        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                                new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", words[2]))});
                    }
                    // On Android, an NDEF tag goes through foreground dispatch or intent-filter
                    // resolution, which may start an activity. Here it always reaches the top
                    // activity as a new intent.
                    top().newIntent(tag);
                    break;
                case "location":
                    fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(words[1]));
                    fix.setLongitude(Double.parseDouble(words[2]));
                    nextFix = 0; // reported by the next follow()
                    break;
                case "network": // the active network changes, then the system tells the apps
                    if (!List.of("wifi", "mobile", "none").contains(words[1])) {
                        throw new IllegalArgumentException("network wifi|mobile|none");
                    }
                    boolean wifi = words[1].equals("wifi");
                    boolean mobile = words[1].equals("mobile");
                    NetworkInfo wifiInfo = network(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "", wifi);
                    NetworkInfo mobileInfo = network(ConnectivityManager.TYPE_MOBILE, 13, "MOBILE", "LTE", mobile);
                    ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
                    connectivity.setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null); // null clears the others too
                    connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
                    connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
                    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                    break;
                case "automation":
                    String[] call = step.split(" ");
                    int logged = ShadowLog.getLogs().size();
                    for (Method method : current().getClass().getMethods()) {
                        if (method.getName().equals(call[1]) && method.getParameterCount() == call.length - 2) {
                            method.invoke(current(), (Object[]) Arrays.copyOfRange(call, 2, call.length));
                        }
                    }
                    for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logged, ShadowLog.getLogs().size())) {
                        if (item.msg.startsWith("automation")) {
                            System.out.println("  (log) " + item.msg);
                        }
                    }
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
                case "key":
                    int keyCode = KeyEvent.class.getField("KEYCODE_" + words[1]).getInt(null);
                    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                    break;
                case "taprow":
                    String[] row = words[2].split(" #", 2);
                    List<View> targets = new ArrayList<>(List.of(row(find(words[1]), row[0])));
                    if (row.length > 1) {
                        collect(targets.remove(0), row[1], targets);
                    }
                    targets.get(0).performClick();
                    break;
                case "log":
                    for (String logLine : String.valueOf(LogCollector.getLog()).split("\n")) {
                        if (logLine.contains(words.length > 1 ? step.substring(4) : "")) {
                            System.out.println("  log: " + logLine);
                        }
                    }
                    ms = 0;
                    break;
                case "start":
                    break;
                case "screen":
                    ms = 0;
                    break;
                case "answer":
                    answer(words[1].equals("ok"), words.length > 2 ? words[2] : "");
                    break;
                case "swipe":
                    swipe(find(words[1]));
                    break;
                case "rotate": // the device turns; the activity handles it as its manifest's configChanges say
                    Configuration device = new Configuration(Resources.getSystem().getConfiguration());
                    RuntimeEnvironment.setQualifiers(words[1].equals("land") ? "+land" : "+port");
                    // what changed on the device (the locale the app applied to its resources is no change)
                    top().configurationChange(Resources.getSystem().getConfiguration(), Resources.getSystem().getDisplayMetrics(),
                            device.diff(Resources.getSystem().getConfiguration()));
                    break;
                case "home": // the home key: the home screen that resolves, as the system starts it
                    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (app.getPackageManager().resolveActivity(home, 0) == null) {
                        System.out.println("(no home screen of the app: the device's own shows)");
                    } else {
                        app.startActivity(home);
                    }
                    break;
                case "usageaccess": // the user allows the app usage access in the system settings
                    long now = System.currentTimeMillis();
                    shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(app.getPackageName())
                                    .setFirstTimeStamp(now).setLastTimeStamp(now).build());
                    break;
                case "launch": // a home-screen shortcut of the app is tapped
                    app.startActivity(new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION").setClass(app, StartActivity.class)
                            .putExtra(Intent.EXTRA_TEXT, words[1]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    break;
                default:
                    System.out.println("unknown step");
            }
        } catch (Exception e) {
            if (!exited) { // else the app's exit ended the step
                System.out.println("failed: " + e);
            }
        }
        pump(ms);
        print();
    }

    /** The device's GPS reports the last fix again, as a new one. */
    private void reportFix() {
        Location now = new Location(fix);
        now.setTime(System.currentTimeMillis());
        now.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(now);
        nextFix = SystemClock.uptimeMillis() + 1000;
    }

    /** A network as the system describes it: type and subtype with their names, connected or not. */
    private static NetworkInfo network(int type, int subtype, String typeName, String subtypeName, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        return info;
    }

    /** Lets the main looper run ms of app time (in small steps, with real sleeps for the app's threads). */
    private void pump(long ms) {
        for (long t = 0; t <= ms; t += 50) {
            try {
                // Each 50 ms of looper time sleeps only 20 ms of real time. The app's own threads
                // therefore get less wall time per step than on a device, where both run on one
                // clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t == 0 ? 0 : 50));
                Thread.sleep(t == 0 ? 0 : 20);
            } catch (Exception e) {
                if (!exited) { // else the app's exit ended the task
                    System.out.println("failed: " + e);
                }
            }
            follow();
        }
    }

    /** Completes the enqueued downloads: fetches each URL into its destination, then tells the app. */
    private void download() {
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request;
        while ((request = manager.getRequest(nextDownload)) != null) { // ids count from 0
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            long id = nextDownload++;
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                java.nio.file.Files.copy(in, new File(shadow.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                System.out.println("(download failed: " + shadow.getUri() + ": " + e + ")");
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** Prints the launcher's shortcuts (dynamic and pinned) when they changed. */
    private void printShortcuts() {
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        Set<String> ids = new TreeSet<>();
        for (ShortcutInfo info : manager.getDynamicShortcuts()) {
            ids.add(info.getId());
        }
        for (ShortcutInfo info : manager.getPinnedShortcuts()) {
            ids.add(info.getId());
        }
        if (!ids.equals(shortcuts)) {
            shortcuts = ids;
            System.out.println("(shortcuts: " + String.join(", ", ids) + ")");
        }
    }

    /** The row (a child of the list's AdapterView) that shows the text. */
    private static View row(View list, String text) {
        AdapterView<?> adapterView = (AdapterView<?>) first(list, AdapterView.class);
        for (int i = 0; i < adapterView.getChildCount(); i++) {
            List<View> texts = new ArrayList<>();
            collectText(adapterView.getChildAt(i), text, texts);
            if (!texts.isEmpty()) {
                return adapterView.getChildAt(i);
            }
        }
        throw new IllegalArgumentException("no row " + text);
    }

    private static void collectText(View view, String text, List<View> found) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** Starts the activities the app started, and ends the finished ones. */
    private void follow() {
        if (exited) {
            endProcess();
        }
        download();
        printShortcuts();
        if (fix != null) { // the GPS keeps reporting the last fix, at once to a request that starts
            List<LocationListener> listeners = shadowOf(app.getSystemService(LocationManager.class))
                    .getLocationUpdateListeners(LocationManager.GPS_PROVIDER);
            if (SystemClock.uptimeMillis() >= nextFix || !fixListeners.containsAll(listeners)) {
                reportFix();
            }
            fixListeners = new HashSet<>(listeners);
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // the same start with its request code (the lists are kept together)
            ShadowActivity.IntentForResult forResult = top() == null ? null : shadowOf(top().get()).getNextStartedActivityForResult();
            Activity caller = forResult != null && forResult.requestCode >= 0 ? top().get() : null;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                continue; // the permission dialog, answered below
            }
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            lastStarted = component == null || !component.getPackageName().equals(app.getPackageName()) ? null : intent;
            if (lastStarted == null) {
                System.out.println("(started, not followed: " + intent + ")");
                if (caller != null) {
                    answerIntent = intent;
                    answerTo = caller;
                }
                continue;
            }
            ActivityController<? extends Activity> top = top();
            try {
                // Only the intent's FLAG_ACTIVITY_SINGLE_TOP leads to newIntent here. A manifest
                // launchMode of singleTop, and flags such as CLEAR_TOP, are ignored: the
                // activities form a plain stack. On Android, both the launch mode and those flags
                // decide whether the existing instance takes the intent.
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
                activities.add(ownContext(Robolectric.buildActivity(type, new Intent(intent))).setup()); // a copy: the asked intent stays as asked
                if (caller != null) {
                    Activity started = current();
                    Intent asked = intent;
                    resultTo.put(started, () -> shadowOf(caller).receiveResult(asked,
                            shadowOf(started).getResultCode(), shadowOf(started).getResultIntent()));
                }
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
                // On Android, each start of a service gets a new, increasing startId. Here the id
                // is the number of services created, so repeated starts of one service repeat the
                // same id.
                services.get(name).withIntent(intent).startCommand(0, services.size());
            } catch (Exception e) {
                System.out.println("failed to start service " + intent + ": " + e);
            }
        }
        boolean ended = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                end(controller);
                ended = true;
            }
        }
        ActivityController<? extends Activity> top = top();
        if (ended && top != null && stopped.remove(top.get())) {
            top.restart().resume();
        }
        // The permission dialog of the current activity's request: the user taps Allow.
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top.get()).getLastRequestedPermission();
        if (request != null && allowed.add(request)) {
            System.out.println("(permissions allowed: " + String.join(", ", request.requestedPermissions).replace("android.permission.", "") + ")");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            top.pause();
            // Every request is granted: each result entry stays 0, PERMISSION_GRANTED. On a
            // device, a system dialog asks the user, who may deny some or all of the permissions.
            top.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
            top.resume();
        }
    }

    /** Ends the activity: stops and destroys it, hands its result back and drops its receivers. */
    private void end(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        activities.remove(controller);
        try {
            if (!stopped.remove(activity)) {
                controller.pause().stop();
            }
            controller.destroy();
            if (resultTo.containsKey(activity)) {
                resultTo.remove(activity).run();
            }
            if (activity.getBaseContext() instanceof ActivityContext) {
                for (BroadcastReceiver receiver : ((ActivityContext) activity.getBaseContext()).receivers) {
                    app.unregisterReceiver(receiver);
                }
            }
        } catch (Exception e) {
            System.out.println("failed to end " + activity.getClass().getSimpleName() + ": " + e);
        }
    }

    /**
     * The app called System.exit: its process ends with its activities and services (the host
     * destroys them first, so that nothing of theirs runs on into the new process), and the system
     * starts the activity the app started last in a new process (the starts still waiting are
     * followed as they are).
     */
    private void endProcess() {
        // The host's JVM and class loader live on, so the app's static fields keep their values.
        // On Android, a new process starts with fresh statics.
        exited = false;
        System.out.println("(the app's process ended)");
        Intent again = shadowOf(app).peekNextStartedActivity() == null ? lastStarted : null;
        resultTo.clear();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            end(controller);
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        if (again != null) {
            app.startActivity(again);
        }
    }

    /**
     * The device's app answers the intent last started for a result: ok or cancel. The camera
     * writes the given image file to EXTRA_OUTPUT, the scanner returns the text as SCAN_RESULT, and
     * the gallery, video and document apps return the given file's Uri.
     */
    private void answer(boolean ok, String given) throws Exception {
        Intent asked = Intent.ACTION_CHOOSER.equals(answerIntent.getAction())
                ? answerIntent.getParcelableExtra(Intent.EXTRA_INTENT) : answerIntent;
        Intent data = null;
        if (ok && MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            try (OutputStream out = app.getContentResolver().openOutputStream(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                Files.copy(new File(given).toPath(), out);
            }
        } else if (ok && "com.google.zxing.client.android.SCAN".equals(asked.getAction())) {
            data = new Intent().putExtra("SCAN_RESULT", given);
        } else if (ok) {
            data = new Intent().setData(Uri.fromFile(new File(given).getCanonicalFile()));
        }
        shadowOf(answerTo).receiveResult(answerIntent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** Drags a finger across the view, from its upper left to its lower right part. */
    private static void swipe(View view) {
        long time = SystemClock.uptimeMillis();
        float width = view.getWidth();
        float height = view.getHeight();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events go straight to the view, so parents' onInterceptTouchEvent never sees them.
            // On a device, touches enter at the window's root and pass down through the parents.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action,
                    width * (0.2f + 0.06f * i), height * (0.2f + 0.06f * i), 0));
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
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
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
        Drawable image = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        if (image != null && id(view) != null) {
            text = "[image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() + "]";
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
