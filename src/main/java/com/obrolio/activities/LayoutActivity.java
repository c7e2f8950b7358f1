/*
 * Runs an app defined by XML files inside one activity. onCreate sets up global state, then posts
 * a delayed main-thread task that loads configuration and storage (initConfiguration) and builds
 * the UI from start.xml and activity.xml (loadLayouts). Screens are pages of a FragmentViewPager,
 * tracked by rootIds (page order), screenIds (name to view id) and pagerStack (pages to return
 * to). Results from external activities come back through handleActivityResultCode by request
 * code, and NFC intents and app broadcasts are passed on to registered services and listeners.
 * Four self-rescheduling handlers and an Rx timer do background work until onDestroy stops them
 * and releaseResources drops the layout state.
 */
package com.obrolio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.enaikoon.ag.storage.api.config.StorageConfig;
import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.inviu.ag.user.NetworkEvent;
import com.enaikoon.inviu.ag.user.UserDeviceNetworkHistory;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.actions.ActionCallback;
import com.obrolio.actions.ActionHandler;
import com.obrolio.actions.model.Action;
import com.obrolio.android.service.listeners.PauseReceiver;
import com.obrolio.android.service.listeners.PauseReceiverRegistry;
import com.obrolio.android.service.listeners.ResumeReceiver;
import com.obrolio.android.service.listeners.ResumeReceiverRegistry;
import com.obrolio.android.service.listeners.ServiceListener;
import com.obrolio.android.service.listeners.ServiceListenerRegistry;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EnSpecialViews;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.io.AppFileManager;
import com.obrolio.io.AppFolders;
import com.obrolio.layout.FragmentViewPager;
import com.obrolio.layout.LayoutInitializer;
import com.obrolio.layout.LayoutParser;
import com.obrolio.layout.LayoutRegistry;
import com.obrolio.layout.LayoutUtils;
import com.obrolio.layout.RootIdsLoader;
import com.obrolio.logging.ErrorReporter;
import com.obrolio.logging.LaunchInfo;
import com.obrolio.logging.LogFlusher;
import com.obrolio.logging.Logger;
import com.obrolio.receivers.BroadcastedIntentEventListener;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.receivers.UpdateAppAlarmReceiver;
import com.obrolio.resources.AppIdUtils;
import com.obrolio.localization.Localizer;
import com.obrolio.resources.StartupTasks;
import com.obrolio.services.DeviceService;
import com.obrolio.services.DocumentService;
import com.obrolio.services.EmailService;
import com.obrolio.services.GpsService;
import com.obrolio.services.KioskService;
import com.obrolio.services.NetworkStatusChecker;
import com.obrolio.services.NfcService;
import com.obrolio.services.PhotoCapture;
import com.obrolio.services.QrServiceState;
import com.obrolio.services.SerialService;
import com.obrolio.services.ServiceHolder;
import com.obrolio.services.ServiceManager;
import com.obrolio.services.SsoLogin;
import com.obrolio.services.UserApi;
import com.obrolio.services.VideoService;
import com.obrolio.services.android.ObrolioService;
import com.obrolio.services.android.WatchDogUpgrade;
import com.obrolio.services.tasks.LoginTask;
import com.obrolio.services.tasks.UserFetchTask;
import com.obrolio.storage.AppImporter;
import com.obrolio.storage.ConfigurationStore;
import com.obrolio.storage.DataSetup;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.storage.db.Databases;
import com.obrolio.storage.db.SystemDevice;
import com.obrolio.storage.db.SystemDeviceStore;
import com.obrolio.storage.database.UserDatabase;
import com.obrolio.storage.db.UserTableStore;
import com.obrolio.storage.local.LocalStore;
import com.obrolio.storage.local.cache.tables.QueryCache;
import com.obrolio.storage.local.cache.tables.RecordCache;
import com.obrolio.utils.ActivityWatcher;
import com.obrolio.utils.AppDownloader;
import com.obrolio.utils.AppUtils;
import com.obrolio.utils.AssetReader;
import com.obrolio.utils.BugReportHandler;
import com.obrolio.utils.CommandExecutor;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.DialogUtils;
import com.obrolio.utils.Files;
import com.obrolio.utils.PermissionUtils;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.SessionState;
import com.obrolio.utils.StringsXmlReader;
import com.obrolio.utils.ViewUtils;
import com.obrolio.utils.crypto.CryptUtils;
import com.obrolio.utils.crypto.NfcCrypt;
import com.obrolio.utils.update.DownloadOtaManager;
import com.obrolio.utils.update.UpdateStatesListener;
import com.obrolio.web.ApiRequest;
import com.obrolio.launcherversion.ProductInfo;
import com.obrolio.startup.StartupChecker;
import com.obrolio.widgets.GnAppManager;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnDatePicker;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnNfcEmulator;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.GnResetPassword;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * XML class activity for custom applications
 *
 */
public class LayoutActivity<T> extends FragmentActivity implements ServiceListenerRegistry, ResumeReceiverRegistry,
        PauseReceiverRegistry, BroadcastedIntentEventListener {

    private static final String TAG = LayoutActivity.class.getName();

    /**
     * Points to the newest activity: onCreate finishes any instance still held here and then
     * stores itself, so code that reads this field always reaches the latest one.
     */
    public static LayoutActivity instance;

    /**
     * Filled only through addServiceListener, which accepts the same listener more than once.
     */
    private ArrayList<ServiceListener> serviceListeners;
    private List<ResumeReceiver> resumeReceivers;
    private List<PauseReceiver> pauseReceivers;
    private List<LifecycleListener> lifecycleListeners;
    /**
     * Owns the NFC broadcast receiver; registerNfcReceiver creates it lazily, and closeApp and
     * releaseResources unregister it and set it back to null.
     */
    public IntentBroadcastReceiverGateway broadcastGateway;
    /**
     * Credentials kept for re-login: UserSyncHandler logs in with them while there is no SSO
     * ticket, and the ACCOUNT_DISABLED broadcast starts a new LoginTask from them.
     */
    private LoginData loginData;

    /**
     * Static, so views elsewhere can see it; handleActivityResultCode sets it true while settings
     * code 401 refreshes the strings and clears it again one second later.
     */
    public static boolean settingsChanging;
    /**
     * Callbacks that widgets and services set before they launch an external activity;
     * handleActivityResultCode passes each matching result to them, and releaseResources clears
     * them all.
     */
    private QrServiceState qrListener;
    private PhotoCapture photoService;
    private VideoService videoService;
    /**
     * Created on the first addGpsService call and holds no duplicates; onPause stops the active
     * services and onResume restarts those tied to a GnEditText on the shown page.
     */
    private ArrayList<GpsService> gpsServices;
    private GnCaptureSignature signatureCapture;
    private GnMediaAction mediaAction;
    private DocumentService documentService;
    public GnLogin loginWidget;
    /**
     * Non-null while the device-history timer from startSystemDevicesUpdate runs;
     * cancelUpdateTimer disposes of it and sets it to null.
     */
    private io.reactivex.disposables.Disposable systemDevicesDisposable;

    /**
     * Main-looper handler from onCreate that runs the delayed layout load; releaseResources sets
     * it to null.
     */
    public Handler uiHandler;

    /**
     * RootIdsLoader started at the end of loadLayouts; goScreenBack interrupts it when it leaves
     * the first page, and so does onDestroy.
     */
    public Thread loaderThread;

    public AgUserAndroid agUser;
    public SsoUser ssoUser;
    /**
     * Set by handleSsoIntent when the launch intent carries a password-reset link;
     * applySpecialViews then places a reset widget over the layout.
     */
    public EnSpecialViews specialViews;
    NetworkStatusChecker networkStatusChecker;

    /**
     * Static flag: initConfiguration sets it false and onDestroy sets it true.
     */
    public static boolean destroyed;

    /**
     * Periodic jobs created in onCreate; onDestroy removes their pending messages and sets them to
     * null.
     */
    private UserSyncHandler userSyncHandler;
    private ImmediateJobHandler immediateJobHandler;
    private LogFlushHandler logFlushHandler;
    private StorageSyncHandler storageSyncHandler;

    /**
     * Sets up the registries before onCreate runs, because widgets and services register with this
     * activity while layouts are parsed.
     */
    public LayoutActivity(){
        this.serviceListeners = new ArrayList<>();
        // Synchronized wrappers guard single calls. notifyResumeReceivers also holds the list lock
        // for its whole loop, so an add from another thread waits until the loop ends.
        this.resumeReceivers = Collections.synchronizedList(new ArrayList<ResumeReceiver>()); // for service receivers
        this.pauseReceivers = Collections.synchronizedList(new ArrayList<PauseReceiver>()); // for service receivers
        // Sorted by key in ascending order, so dispatchNfcIntent meets key -1 before the others;
        // keys 3, -1 and 7 are visited as -1, 3, 7.
        this.nfcServices = Collections.synchronizedMap(new TreeMap<Integer, NfcService>(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareKeys((Integer)o1, (Integer) o2);
            }
            public int compareKeys(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }
        })); // for nfc handling throughout service and widget

        this.lifecycleListeners = Collections.synchronizedList(new ArrayList<LifecycleListener>()); // for activity lifecycle Listeners
        this.broadcastGateway = null;
    }

    public DeviceService deviceService = null;

    /**
     * Parser created anew by each loadLayouts call; releaseResources releases it and sets it to
     * null.
     */
    public LayoutParser screenBuilder;

    public String currentScreenName;

    public boolean ready;

    /**
     * Update-request dialog from the DB_UNAUTHORIZED broadcast; the broadcast handler checks it so
     * that no second dialog opens while one is showing.
     */
    AlertDialog currentDialog;

    /**
     * Root container of the shown layout, looked up again on each applySpecialViews call;
     * removeTopImage removes image overlays from its top.
     */
    public ViewGroup rootContainer;

    /**
     * -1 until initConfiguration reads the real value, and updated by onConfigurationChanged;
     * loadLayouts compares it with the orientation it was started for.
     */
    public int currentOrientation = -1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CryptUtils.getSignatureSha1(LayoutActivity.this);
        // Besides registering the download listener, this also starts
        // WatchDogUpgrade.startUpgrade, so the upgrade check begins before anything else is set
        // up.
        registerUpdateReceiver();

        // In develop mode, uploaded apps are copied into place before any code reads the current
        // app.
        if (Preferences.getBoolean("PREF_KEY_DEVELOP_MODE", false)) {
            AppFileManager.INSTANCE.copyUploadedApps();
        }
        Logger.log(Logger.LogLevel.INFO, TAG, LaunchInfo.describe());

        // Custom-app mode is on when the current app is not the launcher app; if that lookup
        // throws, the exception is printed and the mode stays as it was.
        try {
            ObrolioLauncherApplication.setCustomAppMode(!AppIdUtils.isLauncherApp(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Drops query results cached by a previous run, so the new activity reads fresh data.
        QueryCache.clear();

        networkStatusChecker = new NetworkStatusChecker();
        networkStatusChecker.start();


        LayoutInitializer.init();

        StartupTasks.getInstance().setAppId(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());

        //Workaround to trigger loading of needed string file
        Localizer.getInstance().getString("@string/workaroundToTriggerLoadOfAllNeededStringFiles");

        Logger.log(Logger.LogLevel.ACTIVITY, TAG, "onCreate()");
        KioskActivity.setKioskAppId(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());

        // Attaches this activity to the storage layer; registerNfcReceiver and goScreenBack later
        // read it back through StorageManager.getActivity, and onResume attaches it again.
        StorageManager.attach(this);

        // Register handler for UncaughtException - used for crash diagnostics
        java.lang.Thread.setDefaultUncaughtExceptionHandler(new BugReportHandler());

        // These window requests must come before any content view is set, and setContentView
        // happens only later, in the delayed loadLayouts.
        if (KioskService.isKioskModeActive(LayoutActivity.this)) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove title bar
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //Remove notification bar
        }

        LayoutRegistry.reset();

        // Registers for app broadcasts, which arrive in newBroadcastIntentArrived.
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);

        // A previous activity still held in instance is finished, so only the newest one keeps
        // running.
        if (instance != null) {
            instance.finish();
        }

        instance = this;

        SessionState.init();

        WatchDogUpgrade.checkForUpgrade();

        // Runs 200 ms later on the main thread. initConfiguration has to come first because it
        // loads configuration and storage and recreates screenIds and loadedConfigFiles, which
        // loadLayouts and readConfigFile use.
        uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initConfiguration();
                handleSsoIntent();
                registerNfcReceiver();
                ProductInfo.checkLauncherVersion(LayoutActivity.this);

                loadLayouts(getResources().getConfiguration().orientation, uiHandler, new Handler(Looper.getMainLooper()));
            }
        }, 200);

        // Each job runs for the first time after one second and then reschedules itself from its
        // worker thread.
        immediateJobHandler = new ImmediateJobHandler();
        immediateJobHandler.scheduleDelayed(1000);
        userSyncHandler = new UserSyncHandler();
        userSyncHandler.scheduleDelayed(1000);
        logFlushHandler = new LogFlushHandler();
        logFlushHandler.scheduleDelayed(1000);
        storageSyncHandler = new StorageSyncHandler();
        storageSyncHandler.scheduleDelayed(1000);

        // Starts the device-history upload timer, which ticks every five seconds but makes at most
        // one API call per 75 seconds.
        startSystemDevicesUpdate();

        DeviceInfo.saveDefaultReplyTo();
    }

    /**
     * Loads configuration, storage and memory variables, in an order where each step uses what the
     * one before it set up. It runs from the delayed task in onCreate, before loadLayouts.
     */
    private void initConfiguration() {
        // do init post destroy related
        destroyed = false;

        SessionState.reset();

        //set current orientation
        currentOrientation = getResources().getConfiguration().orientation;

        // New tables each time, so screen ids and the list of read files never carry over from a
        // previous load.
        screenIds = new Hashtable<>();
        loadedConfigFiles = new ArrayList<>();

        ConfigurationStore.reset();
        // configuration.xml comes from the database folder, and the db folder it names is handed
        // to StorageConfig before schema setup and the storage services start.
        ConfigurationStore.load(this, AppFolders.INSTANCE.getDatabaseFolder().getFile("configuration.xml"));
        StorageConfig.setDbFolder(ConfigurationStore.getDbFolder());

        StorageManager.getInstance().getSchemaManager().initialize();

        //initialize storage
        StorageManager.getInstance().getSynchronizer().start();

        // The replicator is optional and started only when the storage manager provides one.
        if (StorageManager.getInstance().getReplicator() != null) StorageManager.getInstance().getReplicator().start();

        LocalStore.getInstance().open();

        // Databases are loaded before GPS setup and before memory variables, and DataSetup then
        // creates any missing user database values for the current app.
        StorageManager.getInstance().loadDatabases();
        GpsService.init(this);
        StorageManager.getInstance().loadMemoryVariables();
        //Load user database values if not found -> create empty
        DataSetup.prepare(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());

        // ServiceHolder is set up last, after storage and variables are ready.
        ServiceHolder.init(this);
    }

    /**
     * Checks whether the launch intent's data string contains one of three markers; if it does,
     * the whole string is kept as a password-reset ticket in a new EnSpecialViews and the resPwApp
     * preference is removed. Intents without data change nothing.
     */
    public void handleSsoIntent(){
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null)
        {
            if (
            intent.getDataString().contains("sso.vendor.example") ||
                    intent.getDataString().contains("testsso.vendor.example") ||
                    intent.getDataString().contains("ticket")){
                Preferences.remove("resPwApp");
                specialViews = new EnSpecialViews();
                specialViews.setTicketPwReset(intent.getDataString());
            }
        }
    }

    /**
     * Looks up the root container of the loaded layout and, when a reset ticket is pending, adds a
     * full-size GnResetPassword centred on top of it. rootContainer is set on every call, even
     * when there are no special views.
     */
    private void applySpecialViews(View loadedActivityView){
        rootContainer = ViewUtils.findRootContainer((ViewGroup) loadedActivityView);

        if (specialViews != null){
            if (specialViews.getTicketPwReset() != null)
            {
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // The reset widget is centred over the whole root container.
                p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                GnResetPassword gnResetPassword = new GnResetPassword(this, currentOrientation);
                gnResetPassword.setTicket(specialViews.getTicketPwReset());

                rootContainer.addView(gnResetPassword, p);
            }
        }
    }

    /**
     * Builds the UI: start.xml is parsed first, then activity.xml, whose view becomes activityView
     * and the content view. A missing file shows an error dialog and stops the load. The
     * orientation argument is compared with currentOrientation so that a rotation during loading
     * skips action setup and setContentView. At the end a RootIdsLoader thread starts, and its
     * message hands rootIds to the pager.
     */
    private void loadLayouts(int orientation, Handler rootIdsLoadedHandler, Handler viewPagerReadyHandler){
        //Load start object

        ViewUtils.preprocessXml(Localizer.getInstance().readConfig("start.xml"));
        String startXML = readConfigFile("start.xml", orientation);
        // readConfigFile returns null when the file cannot be read; the message names the running
        // app folder, and nothing further is parsed.
        if(startXML == null) {
            String errorMsg = AppFolders.INSTANCE.getRunningAppFolder().getAbsolutePath()
                    + ": " + Localizer.getInstance().getString("@string/$msgBoxLoadingInvalidConfigSet");
            DialogUtils.showDialog(errorMsg, R.drawable.indicator_input_error,
                    Localizer.getInstance().getString("@string/$msgBoxErrorTitle"), true, true);
            return;
        }
        screenBuilder = new LayoutParser(this);
        // Only the view parsed from activity.xml is kept; the result of parsing start.xml is not
        // stored.
        screenBuilder.parse("start.xml", startXML, false);
        //Load activity object which actually has the onLoad events for the viewpager
        String activityXML = readConfigFile("activity.xml", orientation);
        if(activityXML == null) {
            String errorMsg = AppFolders.INSTANCE.getRunningAppFolder().getAbsolutePath()
                    + ": " + Localizer.getInstance().getString("@string/$msgBoxLoadingInvalidConfigSet");
            DialogUtils.showDialog(errorMsg, R.drawable.indicator_input_error,
                    Localizer.getInstance().getString("@string/$msgBoxErrorTitle"), true, true);
            return;
        }

        ViewUtils.preprocessXml(Localizer.getInstance().readConfig("activity.xml"));
        activityView = screenBuilder.parse("activity.xml", activityXML, false);

        // When a pager exists, it gets the current rootIds and is reset to its first page.
        if (viewPager != null){
            viewPager.setRootIds(rootIds);
        }


        Logger.log(Logger.LogLevel.INFO, TAG, "Switching to view: generateAppByOrientation() forced to 0!");
        if (viewPager != null) viewPager.setCurrentItem(0);

        //if activity not changed meanwhile
        if (currentOrientation == orientation){
            // Actions are set up and the beforeLoad and afterLoad events fire only if the
            // orientation has not changed since this load started.
            ActionCallback.getInstance().initActions(activityView);
            ActionCallback.getInstance().fireEvent(activityView, "gn:act_beforeLoad",null);
            ActionCallback.getInstance().fireEvent(activityView, "gn:act_afterLoad",null);
        }

        // Special views are applied whether or not the orientation changed.
        applySpecialViews(activityView);

        //if activity not changed meanwhile
        if (currentOrientation == orientation){
            LayoutActivity.this.setContentView(activityView);
        }



        //laoderThread für rootIDs-Generierung starten
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (viewPager != null) {
                    viewPager.setRootIds(rootIds);
                }
            }
        };

        loaderThread = new RootIdsLoader(this, h, viewPagerReadyHandler);
        loaderThread.start();
    }

    /**
     * Typed with String keys; goScreenBack reads it with a screen view id and removes entries by
     * screen id.
     */
    public Hashtable<String, String> previousScreenIds;
    /**
     * Screen view ids in pager order: a screen's index in this list is its pager item index, which
     * is what pagerStack stores.
     */
    public ArrayList<Integer> rootIds;
    /**
     * Maps screen name to screen view id; goScreenBack removes the entry whose id matches the
     * screen being left.
     */
    public Hashtable<String, Integer> screenIds;
    public int pendingIndex;
    /**
     * Names of every file passed to readConfigFile since the last initConfiguration, duplicates
     * included; while it is null, nothing is recorded.
     */
    public ArrayList<String> loadedConfigFiles;
    public FragmentViewPager viewPager;

    /**
     * Method to read config file under the current app folder.
     *
     * @param fileName
     *            - the filename to read
     * @param orientation
     *            - device orientation (not used)
     * @return - config xml String
     */
    public String readConfigFile(String fileName, int orientation) {

        String xmlString = Localizer.getInstance().readConfig(fileName);
        if (loadedConfigFiles != null) loadedConfigFiles.add(fileName);
        return xmlString;
    }

    public View activityView;
    public String lastScreenName;
    public Hashtable<String, Object> screenVariables;

    /**
     * True while the layouts loaded by loadLayouts are shown, i.e. until releaseResources() or
     * onDestroy.
     */
    public boolean isLayoutOpen() {
        return activityView != null && !isDestroyed();
    }

    /**
     * Request code 100 goes only to the superclass; every other code is also passed to
     * PermissionUtils.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 100) {
            PermissionUtils.handlePermissionsResult(
                    requestCode, permissions, grantResults
            );
        }
    }




    /**
     * Orientation saved in onPause; when a photo result comes back, handleActivityResultCode
     * briefly applies it again.
     */
    public int lastOrientation = -1;

    @Override
    protected void onPause() {
        try {
            // Clears focus first, so a focused widget reacts to losing focus before actions and
            // listeners are told about the pause.
            if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
            ActionCallback.getInstance().onActivityPaused(this);

            notifyLifecycle("pause");
            // Keeps the orientation from before any external activity that may start now, such as
            // the camera.
            lastOrientation = currentOrientation;
            ObrolioLauncherApplication.onLauncherPaused();
            super.onPause();

            // Pause receivers are notified only after super.onPause has returned.
            notifyPauseReceivers();

            if (gpsServices != null) {
                for (GpsService service : gpsServices) {
                    if (service.isActive()) {
                        service.stop();
                    }
                }
            }

            unregisterNfcReceiver();

            // Stops the continuous user checks of GnAppManager views on the shown page. If
            // viewPager is null, this throws, and the catch below handles it.
            if (rootIds != null && rootIds.size() > 0)
                stopUserChecks(LayoutUtils.getScreenView(rootIds.get(viewPager.getCurrentItem())), screenIds);

        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log(Logger.LogLevel.ACTIVITY, TAG, "onPause()");
    }

    /**
     * Restarts what onPause stopped: background services, storage attachment, receivers, GPS, NFC
     * and user checks. If the current app's folder has disappeared, it clears the current app and
     * finishes instead.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            Logger.log(Logger.LogLevel.ACTIVITY, TAG, "onResume()");

            // After 50 ms, starts the email service and the main service if either is not already
            // running.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ObrolioService.isServiceRunning(LayoutActivity.this, EmailService.class)) {
                        ObrolioLauncherApplication.startEmailService(LayoutActivity.this);
                    }
                    if (!ObrolioService.isServiceRunning(LayoutActivity.this, ObrolioService.class)) {
                        ObrolioLauncherApplication.startObrolioService();
                    }
                }
            }, 50);

            ObrolioLauncherApplication.onLauncherResumed();
            // Without its folder the app cannot run, so the current app is cleared and the
            // activity finishes before any receivers are notified.
            if(ObrolioLauncherApplication.getInstance().getCurrentApp() != null && !AppFolders.INSTANCE.getRunningAppFolder().exists()){
                Logger.log(Logger.LogLevel.EXCEPTION, TAG, "App folder does not exist.");
                ObrolioLauncherApplication.getInstance().setCurrentApp(null);
                finish();
                return;
            }

            StorageManager.attach(this);

            notifyResumeReceivers();
            notifyLifecycle("resume");

            //Action chanel callback for onEvent -> notify actions
            ActionCallback.getInstance().onActivityResumed(this);


            if (gpsServices != null) {
                for (GpsService service : gpsServices) {
                    // An inactive GPS service is restarted only if a GnEditText on the shown page
                    // was its launcher; services tied to other pages stay stopped.
                    if (service.isActive() == false) {
                        ArrayList<View> arrayList = null;
                        if (viewPager.getChildCount() > 0) {
                            arrayList = ViewUtils.collectViews((ViewGroup) viewPager.getCurrentView(), new ArrayList<View>());
                        }
                        if (arrayList != null) {
                            for (View v : arrayList) {
                                if (v instanceof GnEditText) {
                                    if (((GnEditText) v).getGpsServiceLauncher() == service) {
                                        service.start();
                                    }
                                }
                            }
                        }
                    }
                }
            }


            //BIND NFC PENDING INTENT
            registerNfcReceiver();

            // Uses rootIds and the shown item; if rootIds is null, this throws and the catch below
            // prints it.
            if (viewPager != null)
                startUserChecks(LayoutUtils.getScreenView(rootIds.get(viewPager.getCurrentItem())), screenIds);

            ActivityWatcher.onResumed(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the gateway on first use and registers it at most once, with the activity taken from
     * StorageManager; it is called from both the delayed startup task and onResume.
     */
    private void registerNfcReceiver(){
        if (broadcastGateway == null) {
            broadcastGateway = new IntentBroadcastReceiverGateway();
        }
        if (!broadcastGateway.isReceiverRegistered()) {
            broadcastGateway.registerReciever(StorageManager.getInstance().getActivity());
        }
    }
    /**
     * Only unregisters; the gateway object is kept, so the next registerNfcReceiver call reuses
     * it.
     */
    private void unregisterNfcReceiver(){
        if (broadcastGateway != null) {
            broadcastGateway.unregisterReceiver();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        dispatchNfcIntent(intent);
    }


    //"boolean backNavigating" describes if the current Event to handle comes from a backNavigation or not
    // it is needed to know the direction of the viewPage to set the Animation for it
    public boolean backNavigating = false;
    /**
     * Pager indices to return to on back navigation; goScreenBack pops them, and onDestroy sets
     * the stack to null.
     */
    public Stack<Integer> pagerStack = new Stack<>();
    /**
     * Resets backNavigating only while a pager exists.
     */
    public void unlockLayout() {
        if (viewPager != null) {
            backNavigating = false;
        }
    }


    public void setLoginData(LoginData loginData) {
        this.loginData = loginData;
    }
    public LoginData getLoginData() {
        return loginData;
    }

    public void setPhotoService(PhotoCapture ps) {
        this.photoService = ps;
    }

    public void setQrListener(QrServiceState listener) {
        qrListener = listener;
    }

    public void setVideoService(VideoService videoService) {
        this.videoService = videoService;
    }

    public void setSignatureCapture(GnCaptureSignature signatureCapture) {
        this.signatureCapture = signatureCapture;
    }

    public void setMediaAction(GnMediaAction mediaAction) {
        this.mediaAction = mediaAction;
    }

    public void setDocumentService(DocumentService documentService) {
        this.documentService = documentService;
    }
    public void setLoginWidget(GnLogin loginWidget) {
        this.loginWidget = loginWidget;
    }

    /**
     * Adds the service only once, creating the list on first use.
     */
    public void addGpsService(GpsService gpsService) {
        if (gpsServices == null) {
            gpsServices = new ArrayList<GpsService>();
        }
        if (gpsServices.contains(gpsService) == false) {
            gpsServices.add(gpsService);
        }
    }

    /**
     * Ignores null services and services that are not in the list.
     */
    public void removeGpsService(GpsService gpsService) {
        if (gpsServices != null) {
            if (gpsService != null && gpsServices.contains(gpsService) == true) {
                gpsServices.remove(gpsService);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        handleActivityResultCode(requestCode, resultCode, data);

    }

    /**
     * Returns the view id of the shown page, or -1 when there is none yet or any lookup throws.
     */
    public int getCurrentScreenId(){
        try {
            return viewPager.getCurrentView().getId();
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * True when any widget on the shown screen is a GnLogin; any failure, such as a missing pager,
     * gives false.
     */
    public boolean hasLoginWidget(){
        try {
            int currentScreenId = viewPager.getCurrentView().getId();
            View v = LayoutUtils.getScreenView(currentScreenId);
            for (View childView : ViewUtils.getScreenWidgets(rootIds, v) ) {
                if (childView instanceof GnLogin) return true;
            }
        }catch (Exception ignore){

        }
        return false;
    }

    /**
     * Sends each result to its handler by request code: 1 QR scan, 2 photo, 3 video, 4 settings, 5
     * signature widget, 6 media action, 7 gallery, 8 document. Other codes are only logged. The
     * registered services and widgets get the data; toasts are shown only while the activity is
     * not destroyed.
     */
    public void handleActivityResultCode(int requestCode, int resultCode, final Intent data){
        if (requestCode == 2) {
            Logger.debug(TAG, "Photo Activity result");
            if (resultCode == Activity.RESULT_OK) {
                // Activity returned with OK result
                int orientationAtResult = getResources().getConfiguration().orientation;
                if (lastOrientation != getResources().getConfiguration().orientation) {
                    Configuration config = getResources().getConfiguration();
                    config.orientation = lastOrientation;
                    onConfigurationChanged(config);
                }

                if (photoService != null) {
                    photoService.finishCapture();
                } else {
                    Logger.debug(TAG, "photoService is NULL!");
                }

                if (orientationAtResult != getResources().getConfiguration().orientation) {
                    Configuration config = getResources().getConfiguration();
                    config.orientation = orientationAtResult;
                    onConfigurationChanged(config);
                }
                Logger.debug(TAG, "Photo Activity returned OK result");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Discard photo if activity returned cancelled result or something else
                // happened during capture
                if (photoService != null) {
                    photoService.discardPhotoAndNotify();
                } else {
                    Logger.debug(TAG, "photoService is NULL!");
                }
            } else {
                if (photoService != null) {
                    photoService.discardPhotoAndNotify();
                } else {
                    Logger.debug(TAG, "photoService is NULL!");
                }
            }
        } else if (requestCode == 1) {
            Logger.debug(TAG, "QRcode Activity result");
            // The listener gets the data and a success toast is shown only for RESULT_OK with a
            // listener set; finishScan and clearing the pending service results happen for every
            // result code.
            if (resultCode == Activity.RESULT_OK) {
                // Activity returned with OK result
                Logger.debug(TAG, "QR_code Activity returned OK result");

                if (qrListener != null) {
                    qrListener.onScanResult(requestCode, resultCode, data);
                    try {
                        if (!isDestroyed()) {
                            ErrorReporter.showToast(LayoutActivity.this, "@string/$qrServiceCodeIsTakenToast",
                                    Localizer.getInstance().getString("@string/$qrServiceCodeIsTakenToast"), Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                try {
                    if (!isDestroyed()) {
                        ErrorReporter.showToast(LayoutActivity.this, "@string/$qrServiceCodeIsNotTakenToast",
                                Localizer.getInstance().getString("@string/$qrServiceCodeIsNotTakenToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (qrListener != null) {
                qrListener.finishScan();
            }
            ServiceManager.getInstance().getPendingResults().clear();

        } else if (requestCode == 3) {
            Logger.debug(TAG, "Video Activity result");
            // RESULT_OK without a videoService fails this test, skips the cancelled branch and
            // shows the not-taken toast in the else branch.
            if (resultCode == Activity.RESULT_OK && videoService != null) {
                // Activity returned with OK result
                Logger.debug(TAG, "Video Activity returned OK result");
                videoService.onVideoResult(data);
                try {
                    if (!isDestroyed()) {
                        ErrorReporter.showToast(LayoutActivity.this, "@string/$videoServiceVideoTakenToast",
                                Localizer.getInstance().getString("@string/$videoServiceVideoTakenToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                try {
                    if (!isDestroyed()) {
                        ErrorReporter.showToast(LayoutActivity.this, "@string/$videoServiceVideoNotTakenToast",
                                Localizer.getInstance().getString("@string/$videoServiceVideoNotTakenToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if (!isDestroyed()) {
                        ErrorReporter.showToast(LayoutActivity.this, "@string/$videoServiceVideoNotTakenToast",
                                Localizer.getInstance().getString("@string/$videoServiceVideoNotTakenToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if(requestCode == 4){
            Logger.debug(TAG, "Preference change request result");

            // The codes are sorted, so they run in ascending order: {403, 401} runs 401 first.
            // Code 402 finishes the activity before 403 sets GPS up again.
            if (PreferencesActivity.settingChanges.getCodes() != null) {
                List<Integer> codes = new ArrayList(PreferencesActivity.settingChanges.getCodes());
                Collections.sort(codes);
                for(int code : codes) {
                    switch (code) {
                        case 401:
                            {
                                // Re-reads every text-bearing view from the localizer and runs
                                // each screen's onLauncherSettingChange action.
                                settingsChanging = true;
                                for (View view : LayoutUtils.getScreens()) {
                                    if (view != null) {
                                        replaceStringResources(view);
                                        executeLauncherSettingChangeActions(view);
                                    }
                                }
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        settingsChanging = false;
                                    }
                                }, 1000);
                                break;
                            }
                        case 403:
                            GpsService.init(this);
                            break;
                        case 402: {
                            // Finishes at once and, one second later, restarts the launch task
                            // with the current app id in EXTRA_TEXT, so the same app opens again
                            // with the new settings.
                            finish();
                            try {
                                if (!isDestroyed()) {
                                    ErrorReporter.showToast(getApplicationContext(), "@string/$inMsgCriticalPreferenceChanged",
                                            Html.fromHtml(Localizer.getInstance()
                                                    .getString("@string/$inMsgCriticalPreferenceChanged")), Toast.LENGTH_SHORT);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = Intent.makeRestartActivityTask(getPackageManager()
                                            .getLaunchIntentForPackage(getPackageName())
                                            .getComponent());
                                    i.putExtra(Intent.EXTRA_TEXT, ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
                                    startActivity(i);
                                }
                            }, 1000);
                            break;
                        }
                    }
                }
            }
            // Cleared so that the next time the settings return, the same changes are not applied
            // twice.
            PreferencesActivity.settingChanges.setCodes(null);
        }else if(requestCode == 5 || requestCode == 6){

            Logger.debug(TAG, "Signature request result");
            if (resultCode == Activity.RESULT_OK) {
                // Activity returned with OK result
                Logger.debug(TAG, "Signature returned OK result");
                if(requestCode == 5){
                    if(signatureCapture != null) {
                        signatureCapture.setIntPathToFile(data);
                        signatureCapture.processFinish(null);
                    }
                } else if(mediaAction != null){
                    Bundle resultBundle = new Bundle();
                    resultBundle.putString("SIGNATURE_DATA",(String) data.getExtras().get("KEY_SIGNATURE_PATH"));
                    mediaAction.processFinish(resultBundle);
                }
                try {
                    if (!isDestroyed()) {
                        ErrorReporter.showToast(LayoutActivity.this, "@string/$signatureServiceRecordedToast",
                                Localizer.getInstance().getString("@string/$signatureServiceRecordedToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if (!isDestroyed()) {
                        ErrorReporter.showToast(LayoutActivity.this, "@string/$signatureServiceNotRecordedToast",
                                Localizer.getInstance().getString("@string/$signatureServiceNotRecordedToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 7) {
            Logger.debug(TAG, "Gallery request result");
            if (resultCode == Activity.RESULT_OK && photoService != null) {
                // Activity returned with OK result
                Logger.debug(TAG, "Gallery returned OK result");
                Uri imageUri = data.getData();
                String path = AssetReader.getPathFromUri(this, imageUri);
                photoService.deliverResult(path);

            } else if (photoService != null) {
                photoService.notifyPhotoNotPicked();
            }


        } else if (requestCode == 8) {
            Logger.debug(TAG, "Document request result");
            if (resultCode == Activity.RESULT_OK && documentService != null) {
                // Activity returned with OK result
                Logger.debug(TAG, "Document returned OK result");
                String path = data.getDataString();
                documentService.onDocumentPicked(path);
            } else if (documentService != null) {
                documentService.onDocumentCancelled();
            }
        } else {
            Logger.debug(TAG, "Log dump uri result NOT OK");
        }

    }

    /**
     * If the top child of rootContainer is an ImageView, recycles its bitmap, removes it and
     * returns true, so a back press closes only that overlay. It expects the image to hold a
     * BitmapDrawable.
     */
    public boolean removeTopImage(){
        if(rootContainer != null && rootContainer.getChildAt(rootContainer.getChildCount()-1) instanceof ImageView){
            ImageView backgroundImage = (ImageView) rootContainer.getChildAt(rootContainer.getChildCount()-1);
            if(( (BitmapDrawable)backgroundImage.getDrawable()).getBitmap() != null){
                ( (BitmapDrawable)backgroundImage.getDrawable()).getBitmap().recycle();
            }
            backgroundImage.setImageDrawable(null);
            rootContainer.removeViewAt(rootContainer.getChildCount()-1);
            return true;
        }
        return false;
    }

    /**
     * Back press handling: an image overlay is closed first and ends the call. Otherwise the
     * running actions are stopped, and unless an action consumed the press, the activity navigates
     * back a page, cancels the remaining actions and refreshes the NFC widgets.
     */
    @Override
    public void onBackPressed() {
        Logger.log(Logger.LogLevel.ACTIVITY, TAG, "onBackPressed()");
        Logger.log(Logger.LogLevel.ACTION, TAG, "actionSystemHierarchy:   onBackPressed() START");

        backNavigating = true; // ViewPager page change animation marker, for goScreenBack

        // This early return skips the reset of backConsumed at the end of the method.
        if(removeTopImage()) return;

        if (ActionCallback.getInstance() != null) {
            ActionCallback.getInstance().stopActions(this, ActionCallback.Scope.ALL);
            ActionCallback.getInstance().stopActions(this, ActionCallback.Scope.HARDWARE);
            if (!ActionCallback.getInstance().backConsumed) {
                ActionCallback.getInstance().onBackNavigation(this);

                goScreenBack();

                ActionCallback.getInstance().cancelActions(ActionCallback.getInstance().getActiveActions(this));
                ActionCallback.getInstance().setCurrentAction(this, null);

                refreshCurrentView();
            }
        }
        // The consumed flag is cleared after each handled press, so it covers one press only.
        ActionCallback.getInstance().backConsumed = false;
        Logger.log(Logger.LogLevel.ACTION, TAG, "actionSystemHierarchy:   onBackPressed() END");
    }

    /**
     * Sets up the NFC widgets again on the screen now shown; errors are printed.
     */
    private void refreshCurrentView(){
        try {
            int screenId = viewPager.getCurrentView().getId();
            View screen = LayoutUtils.getScreenView(screenId);
            if (screen != null) {
                ActionHandler.setupNfcWidgets(screen);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On the first page, removes that screen (unless static) and closes the app. On any other
     * page, removes the current screen when its pager index is not on pagerStack, pops the stack
     * to find the page to show (or shows page 0 if the stack is empty) and saves the user table.
     * If the new screen has a login widget, memory variables and user data are loaded again.
     */
    public void goScreenBack() {
        try {
            int screenId = -1;
            if (viewPager != null) {
                viewPager.setPreviousScreenId(previousScreenIds.get(viewPager.getCurrentView().getId()));

                // Page 0 is the bottom of the navigation, so going back from it ends the app.
                if (viewPager.getCurrentItem() == 0) {
                    try {
                        if (loaderThread.isAlive()) {
                            loaderThread.interrupt();
                        }
                        screenId = viewPager.getCurrentView().getId();
                        if (!LayoutUtils.isStaticScreen(screenId)) {
                            LayoutUtils.removeScreen(screenId);
                        }
                        // Casting to Object calls List.remove(Object), which removes by value;
                        // without the cast, remove(int) would treat the id as an index.
                        rootIds.remove((Object) (screenId));
                        previousScreenIds.remove((Object) (screenId));
                        viewPager.setRootIds(rootIds);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (!LayoutUtils.isStaticScreen(screenId)) {
                        for (Map.Entry<String, Integer> entry : screenIds.entrySet()) {
                            if (entry.getValue() == screenId) {
                                String deleteKey = entry.getKey();
                                screenIds.remove(deleteKey);
                                break;
                            }
                        }
                    }
                    KioskActivity.setKioskAppId(null);

                    // The superclass handling finishes the activity; closeApp then clears the
                    // record cache and finishes the whole task affinity.
                    super.onBackPressed();
                    try {
                        closeApp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        //activitycall - backnavigating marker
                        backNavigating = true;
                        screenId = viewPager.getCurrentView().getId();
                        if (!LayoutUtils.isStaticScreen(screenId)) {
                            // Example: rootIds [10, 20, 30] showing screen 30 (index 2) with
                            // pagerStack [0, 1]: 2 is not on the stack, so screen 30 is removed
                            // and rootIds becomes [10, 20]; the pop below then returns 1 and shows
                            // screen 20.
                            if (!pagerStack.contains(rootIds.indexOf(screenId)))
                                LayoutUtils.removeScreen(screenId);
                            if (!pagerStack.contains(rootIds.indexOf(screenId))) {
                                rootIds.remove((Object) (screenId));
                                previousScreenIds.remove((Object) (screenId));
                                viewPager.setRootIds(rootIds);
                            }
                            // The screenIds entry is removed for every non-static screen, even one
                            // whose view stays because its index is on the stack.
                            for (Map.Entry<String, Integer> entry : screenIds.entrySet()) {
                                if (entry.getValue() == screenId) {
                                    String deleteKey = entry.getKey();
                                    screenIds.remove(deleteKey);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e1) {
                        // If removing the screen fails, the pager still gets the current rootIds
                        // so that its pages match the list.
                        viewPager.setRootIds(rootIds);
                        e1.printStackTrace();
                    }
                    if (pagerStack.size() != 0) {
                        Logger.log(Logger.LogLevel.INFO, TAG, "Switching to view: goScreenBack() : " + pagerStack);
                        Logger.log(Logger.LogLevel.INFO, TAG, "Switching to view: pagerStack before POP: " + instance.pagerStack);
                        int newIndex = pagerStack.pop();
                        viewPager.setCurrentItem(newIndex);
                        Logger.log(Logger.LogLevel.INFO, TAG, "Switching to view: pagerStack after POP: " + instance.pagerStack);
                    } else {
                        Logger.log(Logger.LogLevel.INFO, TAG, "Switching to view: goScreenBack() forced to 0!");
                        viewPager.setCurrentItem(0);
                    }
                    //Save user table:
                    UserTableStore.saveUserTable((LayoutActivity)StorageManager.getInstance().getActivity());
                }

            }

            refreshCurrentView();

            // On a login screen, memory variables are cleared and loaded again, and user data is
            // reloaded from that user's database.
            if(hasLoginWidget()){
                Logger.log(Logger.LogLevel.GNVALUE,TAG,"Reload memory variables.");
                //Remove memory variables to avoid unwanted values
                StorageManager.getInstance().getMemoryVariables().clear();
                //Reload memory variables
                StorageManager.getInstance().loadMemoryVariables();
                // Load user data from their specific database
                UserTableStore.loadUserData(this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resets the record cache, finishes every activity of this task affinity on SDK 16 and later
     * (only this one before that) and unregisters the NFC gateway.
     */
    public void closeApp(){
        RecordCache.entries = new HashMap<>();

        if(AppUtils.isSdkAtLeast(16)){
            finishAffinity();
        } else {
            finish();
        }

        if (broadcastGateway != null) { //Unregister STOP TASK ALL receiver
            try {
                broadcastGateway.unregisterReceiver();
                broadcastGateway = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * In kiosk mode the settings open only after the kiosk password (PREF_KEY_KIOSK_MODE_PASSWORD)
     * is typed; a wrong one leaves the screen as it was.
     */
    private void askKioskPassword() {
        EditText password = new EditText(this);
        password.setId(R.id.etKioskPassword);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new android.app.AlertDialog.Builder(this)
                .setTitle(Localizer.getInstance().getString("@string/$kioskPassword"))
                .setView(password)
                .setPositiveButton(Localizer.getInstance().getString("@string/$msgBoxErrorDialogOk"), (dialog, which) -> {
                    if (password.getText().toString().equals(Preferences.getString("PREF_KEY_KIOSK_MODE_PASSWORD", null))) {
                        startActivityForResult(new Intent(this, PreferencesActivity.class), 4);
                    }
                })
                .show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (KioskService.isKioskModeActive(this)) {
                askKioskPassword();
            } else {
                startActivityForResult(new Intent(this, PreferencesActivity.class), 4);
            }
        }
        if (Preferences.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false) && event.getKeyCode() == KeyEvent.KEYCODE_F1 && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                int screenId = viewPager.getCurrentView().getId();
                View currentScreen = LayoutUtils.getScreenView(screenId);
                List<View> controls = ViewUtils.getScreenWidgets(rootIds, currentScreen);
                List<View> emulators = new ArrayList<>();
                for (View control : controls) {
                    if (control instanceof GnNfcEmulator || control instanceof GnQrEmulator) {
                        emulators.add(control);
                    }
                }
                // Each emulator is switched on its own, so if some are visible and some are not,
                // the visible ones are hidden and the hidden ones shown.
                for (View emulator : emulators) {
                    if (emulator.getVisibility() == View.VISIBLE) {
                        emulator.setVisibility(View.GONE);
                    } else {
                        emulator.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Screen view id mapped to views that swallow touches while shown; dispatchTouchEvent checks
     * it, and it is filled through getViewsByScreen.
     */
    HashMap<Integer, HashSet<View>> viewsByScreen = new HashMap<>();

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(viewPager != null){
            // The end of any touch clears the back-navigation marker, so later page changes
            // animate forwards again.
            if(event.getAction() == MotionEvent.ACTION_UP) {
                backNavigating = false; // ViewPage animation marker
            }
        }
        try {
            int currentViewId = viewPager.getCurrentView().getId();
            if (viewsByScreen.containsKey(currentViewId)) {
                HashSet<View> views = viewsByScreen.get(currentViewId);
                for (View view : views) {
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);
                    if (view.isShown() && rect.contains((int) event.getX(), (int) event.getY())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            View focusedView = getCurrentFocus();
            if(focusedView instanceof LinearLayout){focusedView.clearFocus();}else
            if(focusedView instanceof EditText){
                Rect outRect = new Rect();
                focusedView.getGlobalVisibleRect(outRect);
                if (outRect.contains((int)event.getX(), (int)event.getY())) {
                    try {
                        return super.dispatchTouchEvent(event);
                    } catch (Exception e) {
                        return false;
                    }
                }
                // The EditText's grandparent is checked to find the GnEditText that contains it;
                // the test against its bounds uses raw screen coordinates.
                if((focusedView).getParent().getParent() instanceof GnEditText){
                    GnEditText gnEditText = (GnEditText) (focusedView).getParent().getParent();
                    if (gnEditText.isActionSetOnFocusLost())
                    {
                        Rect outRect2 = new Rect();
                        gnEditText.getGlobalVisibleRect(outRect2);
                        if ( ! outRect2.contains((int)event.getRawX(), (int)event.getRawY())){
                            gnEditText.clearFocus();
                            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                        }

                    }
                }
                else
                {
                    try {
                        return super.dispatchTouchEvent(event);
                    } catch (Exception e) {
                        return false;
                    }
                }

            }
        }

        try{
            return super.dispatchTouchEvent(event);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        try {
            networkStatusChecker.stop();
            cancelUpdateTimer();
            StorageManager.getInstance().getSynchronizer().stop();
            if(immediateJobHandler != null) {
                immediateJobHandler.removeMessages(0);
                immediateJobHandler = null;
            }
            if(userSyncHandler != null) {
                userSyncHandler.removeMessages(0);
                userSyncHandler = null;
            }
            if(logFlushHandler != null) {
                logFlushHandler.removeMessages(0);
                logFlushHandler = null;
            }
            if(storageSyncHandler != null) {
                storageSyncHandler.removeMessages(0);
                storageSyncHandler = null;
            }
            if(loaderThread != null){
                if(loaderThread.isAlive()) {
                    loaderThread.interrupt();
                }
            }
            loaderThread = null;
            try {
                releaseResources();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set after releaseResources; initConfiguration sets it false again in the next
            // activity.
            destroyed = true;

            stopService(new Intent(LayoutActivity.this, EmailService.class));

            ObrolioLauncherApplication.releaseServices();

            this.pagerStack = null;

            // Listeners get the destroy event before the list is cleared, so none stays attached
            // to this instance.
            notifyLifecycle("destroy");
            lifecycleListeners.clear();

            // Clears the download listener set in registerUpdateReceiver.
            DownloadOtaManager.INSTANCE.setApkUpdateStatesListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ServiceManager.getInstance().stopAll();

        Databases.closeAll();

        ObrolioLauncherApplication.onLauncherDestroyed();

        super.onDestroy();
        Logger.log(Logger.LogLevel.ACTIVITY, TAG, "onDestroy()");
        Logger.log(Logger.LogLevel.APPLICATION_LIFECYCLE, TAG, "stop");
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log(Logger.LogLevel.ACTIVITY, TAG, "onConfigurationChanged()");

        ActionHandler.hideKeyboard();

        // Save current orientation
        currentOrientation = newConfig.orientation;
        if(activityView != null) {
            // The view must be removed from its old parent before setContentView can attach it
            // again.
            ViewGroup vg = (ViewGroup)activityView.getParent();
            if(vg != null) {
                vg.removeAllViews();
            }
        }

        if (viewPager != null) {
            // Find screen Id of currently selected view and select index of this
            // View on the reloaded layout
            if (rootIds.size() > 0) {
                // Example: rootIds [10, 20] showing item 1 gives root id 20. If a screenIds value
                // equals 20, index becomes 1; if none does, currentScreenId stays -1 and indexOf
                // returns -1.
                int currentRootId = rootIds.get(viewPager.getCurrentItem());
                int currentScreenId = -1;
                for (Map.Entry<String, Integer> entry : screenIds.entrySet()) {
                    if (entry.getValue() == currentRootId) {
                        currentScreenId = entry.getValue();
                    }
                }

                int index = rootIds.indexOf(currentScreenId);
                Logger.log(Logger.LogLevel.INFO, TAG, "Switching to view : onConfigurationChanged() " + index);
                viewPager.setCurrentItem(index);
                setContentView(activityView);
                UserTableStore.saveUserTable((LayoutActivity)StorageManager.getInstance().getActivity());
            } else {
                Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Switching to view ERROR: onConfigurationChanged() rootIds size=0!");
            }
        }
    }

    /**
     * Creates an empty SsoUser on first access, so callers never get null.
     */
    public SsoUser getSsoUser() {
        if(ssoUser == null){
            ssoUser = new SsoUser();
        }
        return ssoUser;
    }

    public void setSsoUser(SsoUser ssoUser) {
        this.ssoUser = ssoUser;
    }

    public AgUserAndroid getAgUser() {
        if (agUser == null) agUser = new AgUserAndroid();
        return agUser;
    }
    /**
     * Makes sure setAgUser starts the app-update run only once for each activity instance.
     */
    boolean updateAlarmScheduled = false;
    /**
     * Stores the user, passes its replication details to ServiceHolder and the user to
     * StorageManager, and on the first call starts the app-update check through
     * UpdateAppAlarmReceiver.
     */
    public void setAgUser(AgUserAndroid agUser) {
        this.agUser = agUser;
        if(this.agUser.getReplicationDetails() == null) Logger.log(Logger.LogLevel.REPLICATION, TAG, "NO REPLICATION DETAILS!!!");
        else Logger.log(Logger.LogLevel.REPLICATION, TAG, "Replication details received.");

        ServiceHolder.replicationDetails = agUser.getReplicationDetails();
        try {
            Logger.log(Logger.LogLevel.REPLICATION, TAG, agUser.getCompany() + ": replication cookies received");
        }catch (Exception e){
            e.printStackTrace();
        }
        //Replicator:
        StorageManager.setUser(agUser);

        if(!updateAlarmScheduled) {
            UpdateAppAlarmReceiver alarmReceiver = new UpdateAppAlarmReceiver();
            // The receiver reads the user from its static field, so the field is set before
            // executeUpdate runs.
            UpdateAppAlarmReceiver.agUserAndroid = this.agUser;
            alarmReceiver.executeUpdate();
            updateAlarmScheduled = true;
        }
    }

    /**
     * Creates an empty EnSpecialViews on first access.
     */
    public EnSpecialViews getSpecialViews(){
        if(specialViews == null)
            specialViews = new EnSpecialViews();

        return specialViews;
    }

    public Hashtable<String, Integer> getScreenIds() {
        return screenIds;
    }

    /**
     * Returns the same table as getScreenIds.
     */
    public Hashtable<String, Integer> getScreenIdsTable() {
        return screenIds;
    }

    public ArrayList<Integer> getRootIds() {
        return rootIds;
    }
    /**
     * The position is ignored; there is only one pager.
     */
    public FragmentViewPager getPager(int pos) {
        return viewPager;
    }


    /**
     * Registers a service listener.
     * @param listener
     */
    @Override
    public void addServiceListener(ServiceListener listener) {
        this.serviceListeners.add(listener);
    }

    /**
     * NFC services keyed by widget key or logical id; putNfcService and removeNfcService keep it,
     * and releaseResources sets it to null.
     */
    private Map<Integer, NfcService> nfcServices;
    /**
     * Reset to false at the start of each dispatch and set true when the last entry in iteration
     * order comes up, whether or not that entry is served.
     */
    public boolean lastNfcIteration = false;
    /**
     * Passes an NFC intent to the registered services chosen by login state, after loading each
     * one's stored value (decrypted if it is marked encrypted) as its NFC data. Then the NFC
     * trigger service from ServiceManager gets the intent the same way.
     */
    public void dispatchNfcIntent(Intent intent){
        if (nfcServices != null) {
            int i = 0;
            lastNfcIteration = false;
            for(Map.Entry<Integer, NfcService> nfcService : nfcServices.entrySet()){
                i++;
                if(i == nfcServices.size()) lastNfcIteration = true;
                //DEFAULT APP OR LAUNCHER MAIN SCREEN WITH LOGIN WIDGET SCAN ONLY THE NEW SERVICES
                if(
                        (hasLoginWidget() && nfcService.getKey() == -1) ||
                                (nfcServices.size() > 1 || !hasLoginWidget()) && nfcService.getKey() != -1
                ){
                    if (nfcService != null && nfcService.getValue() != null) {
                        if(nfcService.getValue().getStoredValue() != null) {
                            String nfcData = ValueConverter.fromObject(nfcService.getValue().getStoredValue()).valueToString();
                            //decrypt nfc
                            nfcData = nfcService.getValue().isEncrypted() ?
                                    NfcCrypt.INSTANCE.decrypt(nfcData)
                                    :
                                    nfcData;
                            nfcService.getValue().setNfcData(nfcData);
                        }
                        nfcService.getValue().onNfcIntent(intent);
                    } else {
                        // A null entry stops the whole dispatch, trigger services included.
                        Logger.log(Logger.LogLevel.EXCEPTION, TAG, "nfcService or nfcService.getValue() is NULL! Aborting!");
                        return;
                    }
                }
            }
        }

        if(ServiceManager.getInstance().getActiveServices() != null) {
            if (ServiceManager.getInstance().getTriggerServices() != null && ServiceManager.getInstance().getTriggerServices().get(ActionHandler.TriggerType.NFC) != null) {
                // Trigger services for NFC are kept in a map under the null key.
                NfcService nfcService = (NfcService) ServiceManager.getInstance().getTriggerServices().get(ActionHandler.TriggerType.NFC).get(null);
                if(nfcService != null && nfcService .getStoredValue() != null) {
                    String nfcData = ValueConverter.fromObject(nfcService.getStoredValue()).valueToString();
                    //decrypt nfc
                    nfcData = nfcService.isEncrypted() ?
                            NfcCrypt.INSTANCE.decrypt(nfcData)
                            :
                            nfcData;
                    nfcService.setNfcData(nfcData);
                }
                if(nfcService != null) nfcService.onNfcIntent(intent);
            } else {
                Logger.debug(TAG, "Currently NFC service is not running. Not passing nfc event to listeners of nfc");
            }
        }
    }

    /**
     * Skips receivers that are already registered.
     */
    @Override
    public void addResumeReceiver(ResumeReceiver receiver) {
        if(this.resumeReceivers.contains(receiver) == false) {
            resumeReceivers.add(receiver);
        }
    }

    public void notifyResumeReceivers() {
        synchronized (resumeReceivers) {
            for(ResumeReceiver r : resumeReceivers) {
                r.onResumeReceived();
            }
        }

    }

    /**
     * Receives the resume, pause and destroy events sent by notifyLifecycle.
     */
    public interface LifecycleListener {
        void onResume();
        void onPause();
        void onDestroy();
    }

    /**
     * Adds each listener at most once.
     */
    public void addLifecycleListener(LifecycleListener r) {
        if(this.lifecycleListeners.contains(r) == false) {
            lifecycleListeners.add(r);
        }
    }

    public void removeLifecycleListener(LifecycleListener r) {
        if(this.lifecycleListeners.contains(r) == true ) {
            lifecycleListeners.remove(r);
        }
    }

    /**
     * Any event name other than resume, pause or destroy calls no listener.
     */
    public void notifyLifecycle(String event) {
        for(LifecycleListener l : lifecycleListeners) {
            switch (event) {
                case "resume":
                    l.onResume();
                    break;
                case "pause":
                    l.onPause();
                    break;
                case "destroy":
                    l.onDestroy();
                    break;
            }
        }
    }

    /**
     * Does not check for duplicates, so a receiver added twice is notified twice.
     */
    @Override
    public void addPauseReceiver(PauseReceiver receiver) {
        pauseReceivers.add(receiver);
    }

    public void notifyPauseReceivers(){
        for(PauseReceiver r : pauseReceivers){
            r.onPauseReceived();
        }
    }

    /**
     * A logical id other than -1 replaces the given key: put(5, s) stores s under 2 when its
     * logical id is 2, and under 5 when it is -1. After releaseResources sets the map to null, a
     * plain HashMap is created, which does not keep keys in order.
     */
    public void putNfcService(int key, NfcService nfcService) {
        if(nfcServices == null) {
            nfcServices = new HashMap<Integer, NfcService>();
        }
        if(nfcService.getLogicalId() != -1) key = nfcService.getLogicalId();
        this.nfcServices.put(key, nfcService);
    }

    /**
     * If nothing is stored under the key, the entry under key 0 is removed instead.
     */
    public void removeNfcService(int key){
        if(nfcServices != null) {
            if (this.nfcServices.remove(key) == null) {
                nfcServices.remove(0);
            }
        }
    }

    /**
     * True when any registered NFC service is still waiting for a scan; false when no map exists.
     */
    public boolean hasPendingNfcService(){
        if(nfcServices == null) return false;
        for(Map.Entry<Integer, NfcService> nfcService : nfcServices.entrySet()) {
            if(nfcService.getValue().isWaitingForScan()) return true;
        }
        return false;
    }

    /**
     * Drops everything tied to the loaded layout: receivers, views and their listeners, screen
     * tables, parser, service callbacks and handlers. Each reference is set to null so the next
     * load starts clean. Exceptions are printed and stop the rest of the release.
     */
    private void releaseResources() {
        try {
            viewsByScreen.clear();

            //unbind NFC listener but only if unregisterNfc not already
            if(broadcastGateway != null){
                try {
                    broadcastGateway.unregisterReceiver();
                    broadcastGateway = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            BroadcastsIntentHandler.close(this);
            if(activityView != null) {
                Files.clearListeners((ViewGroup) activityView); // Remove dynamic layout listeners,
                ((ViewGroup) activityView).removeAllViews();
                activityView = null;
            }
            LayoutUtils.clearScreens();
            // rootIds is emptied before it is handed to the pager, so the pager drops all its
            // pages before the reference is cleared.
            if(rootIds != null) {
                rootIds.clear();
            }
            if(viewPager != null) {
                try {
                    viewPager.setRootIds(rootIds);
                }catch (Exception re){
                    re.printStackTrace();
                }
                viewPager = null;
            }
            rootIds = null;
            if(screenIds != null) {
                screenIds.clear();
                screenIds = null;
            }
            if(viewPager != null) {
                viewPager.removeAllViews();
                viewPager = null;
            }
            if(screenBuilder != null) {
                screenBuilder.release();
                screenBuilder = null;
            }
            if(rootContainer != null) {
                Files.clearListeners(rootContainer);
                rootContainer.removeAllViews();
                rootContainer = null;
            }
            if(nfcServices != null) {
                nfcServices = null;
            }
            if(previousScreenIds != null) {
                previousScreenIds = null;
            }
            if(loadedConfigFiles != null) {
                loadedConfigFiles = null;
            }
            if(lastScreenName != null) {
                lastScreenName = null;
            }
            if(screenVariables != null) {
                screenVariables.clear();
                screenVariables = null;
            }

            if(qrListener != null) {
                qrListener = null;
            }

            if(photoService != null) {
                photoService = null;
            }

            if(videoService != null) {
                videoService = null;
            }

            if(gpsServices != null) {
                gpsServices.clear();
                gpsServices = null;
            }

            if(signatureCapture != null) {
                signatureCapture = null;
            }

            if(documentService != null) {
                documentService = null;
            }

            if(uiHandler != null) {
                uiHandler = null;
            }

            if(specialViews != null) {
                specialViews = null;
            }

            if(loginWidget != null) {
                Files.clearListeners(loginWidget);
                loginWidget.removeAllViews();
                loginWidget = null;
            }
            // In case StartupTasks is still there after exit, reset it:
            StartupTasks.getInstance().setAppId(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void newBroadcastIntentArrived(Intent intent) {
        int action_code = -1;
        String action = intent.getAction();
        switch (action) {
            case "com.obrolio.DB_UNAUTHORIZED":
                action_code = 0;
                break;
            case "com.obrolio.OBROLIO_DISABLED":
                action_code = 1;
                break;
            case "com.obrolio.ACCOUNT_DISABLED":
                action_code = 2;
                break;
            case "com.obrolio.LAUNCHER_DISABLED":
                action_code = 3;
                break;
            case "com.obrolio.KEY_NETWORK_ON":
                action_code = 4;
                break;
            case "com.obrolio.KEY_NETWORK_OFF":
                action_code = 5;
                break;
        }
        switch (action_code) {
            case 0: // DB unauthorized
                // With isGoogleRepo off, the dialog's button starts the built-in upgrade; with it
                // on (the default), the button opens the store page and finishes the activity.
                if (!Preferences.getBoolean("isGoogleRepo", true)) {

                    // IF DIALOG IS ON, BREAK
                    if (currentDialog == null || (currentDialog != null && !currentDialog.isShowing())) {
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(LayoutActivity.this, R.style.MaterialAlertDialogStyle);
                        builder.setMessage(Html.fromHtml(Localizer.getInstance().getString("@string/$msgBoxUpdateLauncherObrolio"))).setCancelable(false).setPositiveButton(Localizer.getInstance().getString("@string/$msgBoxErrorDialogOk"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        currentDialog = builder.create();
                        // Setting the button's click listener after the dialog is shown replaces
                        // the dialog's own handling, so pressing OK starts the upgrade without
                        // closing the dialog.
                        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                Button button = currentDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        WatchDogUpgrade.startUpgrade();
                                    }
                                });
                            }
                        });

                        try {
                                currentDialog.show();
                            // The login widget's push-disabled dialog is closed, so only this
                            // dialog remains.
                            if (loginWidget != null) {
                                loginWidget.dismissPushDisabledDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    // IF DIALOG IS ON, BREAK
                    if (currentDialog == null || !currentDialog.isShowing()) {

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(LayoutActivity.this, R.style.MaterialAlertDialogStyle);
                        builder.setMessage(Html.fromHtml(Localizer.getInstance().getString("@string/$msgBoxUpdateLauncher"))).setCancelable(false).setPositiveButton(Localizer.getInstance().getString("@string/$msgBoxErrorDialogOk"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obrolio"));
                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(marketIntent);
                                LayoutActivity.this.finish();
                            }
                        });

                        currentDialog = builder.create();
                        try {
                                currentDialog.show();
                            if (loginWidget != null) {
                                loginWidget.dismissPushDisabledDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 1:
                // Deletes the local user and shows the disabled message; on the first page the
                // login widget's progress screen also stops, so that page expects a login widget
                // to exist.
                Logger.log(Logger.LogLevel.DATABASE, TAG, "User will be deleted (INTENT_OBROLIO_DISABLED): " + getAgUser().getUserName());
                UserDatabase.deleteUser(getAgUser().getUserName());
                if(viewPager.getCurrentItem() != 0){
                    String errorMsg = Localizer.getInstance().getString("@string/$msgBoxObrolioDisabled");
                    DialogUtils.showMessage(errorMsg, true, true);
                } else {
                    String errorMsg = Localizer.getInstance().getString("@string/$msgBoxObrolioDisabled");
                    DialogUtils.showMessage(errorMsg, false, true);
                    loginWidget.stopProgressScreen();
                }
                break;
            case 2:
                Logger.log(Logger.LogLevel.DATABASE, TAG,"User will be deleted (INTENT_ACCOUNT_DISABLED): " + getAgUser().getUserName());
                UserDatabase.deleteUser(getAgUser().getUserName());
                if(getLoginData() == null) break; // no one logged in here: there is nothing to log in again with
                // Logs in again with the stored data, in NFC mode when NFC data is present and in
                // user/password mode otherwise.
                if(getLoginData().getNfc() == null || getLoginData().getNfc().equals("")) new LoginTask(LoginTask.Mode.USERPASS, loginWidget,0, true,true).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), getLoginData());
                else new LoginTask(LoginTask.Mode.NFC, loginWidget,0, true,true).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), getLoginData());
                break;
            case 3:
                Logger.log(Logger.LogLevel.DATABASE, TAG,"User will be deleted (INTENT_LAUNCHER_DISABLED): "+ getAgUser().getUserName());
                UserDatabase.deleteUser(getAgUser().getUserName());
                if(viewPager.getCurrentItem() != 0){
                    String errorMsg = Localizer.getInstance().getString("@string/$msgBoxLauncherDisabled");
                    DialogUtils.showMessage(errorMsg, true, true);
                } else {
                    String errorMsg = Localizer.getInstance().getString("@string/$msgBoxLauncherDisabled");
                    DialogUtils.showMessage(errorMsg, false, true);
                    loginWidget.stopProgressScreen();
                }
                break;
            case 4:

                // An empty device serial means startup checks have not succeeded yet, so they run
                // again now that the network is back.
                if(SerialService.getSerial().equals("")) {
                    StartupChecker checker = new StartupChecker(this);
                    checker.check();
                }

                // Outside the default app and with a logged-in user, the storage synchronizes, and
                // the login widget's follow-up user check runs if it has not finished.
                if(StorageManager.getInstance() != null && !ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId().equals("$defaultApp")){
                    if(loginWidget != null && loginWidget.isLoginStatus()
                            && StorageManager.getInstance() != null && agUser != null) {
                        StorageManager.getInstance().getSynchronizer().synchronize();

                        if (!loginWidget.isFollowUpCheckComplete()) {
                            loginWidget.checkfollowUpUserData();
                        }
                    }
                }
                break;
            case 5:
                break;
        }
    }


    /**
     * For every id in screenIds, looks up the view under the given screen and stops continuous
     * user checks on each GnAppManager found; errors are printed.
     */
    private void stopUserChecks(View loadedActivityView, Hashtable<String, Integer> screenIds) {
        try {
            Enumeration<String> e = screenIds.keys();

            while (e.hasMoreElements()) {
                View v = loadedActivityView.findViewById(screenIds.get(e.nextElement()));
                if (v != null && v instanceof GnAppManager) {
                    GnAppManager managerView = (GnAppManager) v;
                    managerView.stopContinuousUserChecks();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of stopUserChecks that starts continuous user checks on each GnAppManager found.
     */
    private void startUserChecks(View loadedActivityView, Hashtable<String, Integer> screenIds) {
        try {
            Enumeration<String> e = screenIds.keys();

            while (e.hasMoreElements()) {
                View v = loadedActivityView.findViewById(screenIds.get(e.nextElement()));
                if (v != null && v instanceof GnAppManager) {
                    GnAppManager managerView = (GnAppManager) v;
                    managerView.startContinuousUserChecks(v);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void startSystemDevicesUpdate(){
        // Each instance has its own timer, which cancelUpdateTimer() in its onDestroy ends, so an
        // instance that replaces another (and is created before the other is destroyed) keeps a
        // running tick.
        if(systemDevicesDisposable == null) {
            // Observable.interval runs on RxJava's computation scheduler, so the API call here
            // runs off the main thread, with the first tick at once.
            systemDevicesDisposable = io.reactivex.Observable.interval(0L, 5L, TimeUnit.SECONDS).subscribe(new io.reactivex.functions.Consumer<Long>() { //delay between 2 requests
                @Override
                public void accept(Long o) {
                    try {
                        // Throttle: with the last update at time t, ticks before t + 75000 ms
                        // return at once, and the first tick at or after that makes the call. A
                        // failed call leaves the timestamp as it was, so it is tried again five
                        // seconds later.
                        if (Preferences.getLong("lastSystemDevicesTableUpdate", 0L)
                                + 75000 /*75sec*/ //delay between 2 requests in millis
                                > System.currentTimeMillis()) return; //not yet time for next api call

                        if (ssoUser != null) {
                            String ticket = ssoUser.getTicket();
                            if (ticket == null || ticket.equals("")) return;

                            UserDeviceNetworkHistory userDeviceNetworkHistory = new UserDeviceNetworkHistory();
                            // Snapshot of the stored devices; only these are removed after a
                            // successful upload, so devices stored later go with the next call.
                            HashSet<SystemDevice> allSystemDevices = SystemDeviceStore.getAll();
                            for (SystemDevice device : allSystemDevices) {
                                try {
                                    userDeviceNetworkHistory.add(new NetworkEvent(
                                            Localizer.getInstance().getString(device.getNetworkType().getLabelKey()),
                                            device.getTimestamp(),
                                            device.getDetails(),
                                            Localizer.getInstance().getString(device.getState().getLabelKey())));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                            String requestStr = "api/ag/user?launcherVersion=" + String.valueOf(DeviceInfo.getAppVersionCode()) +
                                    "&deviceSerialNumber=" + SerialService.getSerial() +
                                    "&androidApiVersion=" + android.os.Build.VERSION.SDK_INT ;

                            // The fetch URL adds doTrack=true; the string logged below is rebuilt
                            // with the same parameters.
                            AgUserAndroid agUser = UserApi.fetchUser(ApiRequest.create(requestStr + "&doTrack=true").getUrl(),
                                    userDeviceNetworkHistory,
                                    ssoUser.getTicket());
                            requestStr = "api/ag/user?launcherVersion=" + String.valueOf(DeviceInfo.getAppVersionCode()) +
                                    "&deviceSerialNumber=" + SerialService.getSerial() +
                                    "&androidApiVersion=" + android.os.Build.VERSION.SDK_INT +"&doTrack=true";
                            Logger.log(Logger.LogLevel.INFO, TAG, "UpdateSystemDevicesTable: " + requestStr);
                            // Success means a user came back: the time is recorded, the uploaded
                            // device entries are deleted and the current app's version is compared
                            // with the server's.
                            if(agUser != null) {
                                Preferences.putLong("lastSystemDevicesTableUpdate", System.currentTimeMillis());
                                for (SystemDevice device : allSystemDevices) {
                                    SystemDeviceStore.remove(device.getId());
                                }
                                //Update current app version (if newly released)
                                updateAppFromServer(agUser);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Finds the server application whose name equals the current app id. If its version is higher
     * than the app_version in common.xml (for example 2.0 against 1.5), it downloads and imports
     * it on the main thread. A version that cannot be parsed is printed and skipped.
     */
    private void updateAppFromServer(AgUserAndroid agUser){
        for(AgAppAndroid agApp : agUser.getApplications()){
            if(!agApp.getName().equals(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) continue;
            try {
                double currentAppVersion = Double.parseDouble(StringsXmlReader.readValue(AppFolders.INSTANCE.getSettingsFolder().getFile("common.xml"), "app_version"));
                double newAppVersion = Double.parseDouble(agApp.getVersion());

                if(newAppVersion > currentAppVersion){
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            //Download the newest app version
                            AppDownloader.download(agApp);
                            //Then import what is newly downloaded
                            AppImporter.importApp(StorageManager.getInstance().getStorage("system").getApp(agApp.getName()), true, false);
                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Only the first matching application is checked.
            break;
        }

    }

    /**
     * Disposes of the device-history timer and clears the field, so startSystemDevicesUpdate could
     * start it again.
     */
    private void cancelUpdateTimer(){
        try{
            if(systemDevicesDisposable != null) {
                systemDevicesDisposable.dispose();
                systemDevicesDisposable = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Re-resolves localized texts under view: a GnLanguageChange updates itself and its children
     * are not visited. A TextView has its error cleared and gets the text for the android:text
     * reference kept in its attribute-map tag. Other ViewGroups are walked recursively.
     */
    public static void replaceStringResources(View view){
        if(view instanceof GnLanguageChange){
            ((GnLanguageChange)view).onLanguageChange();
        } else if(view instanceof TextView){
            TextView textView = ((TextView)(view));
            textView.setError(null);
            if(textView.getTag() != null && textView.getTag() instanceof HashMap<?,?>){
                String innerText = ((HashMap<String,String>)(textView.getTag())).get("android:text");
                if(innerText != null){
                    textView.setText(android.text.Html.fromHtml(Localizer.getInstance().getString(innerText)));
                }
            }
        } else if(view instanceof ViewGroup){
            for(int index = 0; index < ((ViewGroup)view).getChildCount(); index++){
                replaceStringResources(((ViewGroup)view).getChildAt(index));
            }
        }
    }

    /**
     * Runs the view's own gn:event_onLauncherSettingChange action, if its tag holds one; its
     * children are not visited. The tag must be a HashMap or null.
     */
    public static void executeLauncherSettingChangeActions(View view){
        HashMap<String, String> attributes = (HashMap<String, String>)view.getTag();
        if (attributes != null)
        {
            String actionXmlValue = attributes.get("gn:event_onLauncherSettingChange");
            if (actionXmlValue != null)
            {
                Action action = new Action("gn:event_onLauncherSettingChange", actionXmlValue);
                ActionCallback.getInstance().execute(action, view);
            }
        }
    }

    //API for nfc scan automation
    public void automationNfcScan(String widgetName, String code){
        Logger.log(Logger.LogLevel.OTHER, TAG, "automation - automationNfcScan started");
        View targetWidget = ViewUtils.findWidgetByName(LayoutUtils.getScreenView(viewPager.getCurrentView().getId()), widgetName);
        if (targetWidget == null) {
            Logger.log(Logger.LogLevel.OTHER, TAG, "automation - target widget not found, aborting.");
            return;
        }
        if (nfcServices != null) { // only the named widget's reader waits for this tag
            for (NfcService reader : nfcServices.values()) reader.setWaitingForScan(false);
        }
        ActionHandler.startNfcScan(targetWidget);
        GnNfcEmulator.nfcScanSimulate(this, LayoutActivity.class, widgetName, code);
    }

    //API for qr scan automation (uses the first GnQrEmulator widget on the current screen)
    public void automationQRScan(String code){
        Logger.log(Logger.LogLevel.OTHER, TAG, "automation - automationQRScan(qrCode) started");
        int screenId = viewPager.getCurrentView().getId();
        View currentScreen = LayoutUtils.getScreenView(screenId);
        List<View> controls = ViewUtils.getScreenWidgets(rootIds, currentScreen);
        GnQrEmulator gnQrEmulator = null;
        for (View control : controls) {
            if (control instanceof GnQrEmulator) {
                gnQrEmulator = (GnQrEmulator) control;
                break;
            }
        }
        if (gnQrEmulator != null) {
            Logger.log(Logger.LogLevel.OTHER, TAG, "automation - GnQrEmulator widget found, executing qr scan");
            gnQrEmulator.getEtQrId().setText(code);
            gnQrEmulator.getBtnQrDispatch().callOnClick();
        } else {
            Logger.log(Logger.LogLevel.OTHER, TAG, "automation - no GnQrEmulator widget found");
        }
    }

    //API for qr scan automation
    public void automationQRScan(String widgetName, String code) {
        Logger.log(Logger.LogLevel.OTHER, TAG, "automation - automationQRScan(screenWidgetId,qrCode) started");
        int screenId = viewPager.getCurrentView().getId();
        View currentScreen = LayoutUtils.getScreenView(screenId);
        View targetWidget = ViewUtils.findWidgetByName(currentScreen, widgetName);
        if (targetWidget == null) {
            Logger.log(Logger.LogLevel.OTHER, TAG, "automation - target widget not found, aborting.");
        } else if (!(targetWidget instanceof GnQrEmulator)) {
            Logger.log(Logger.LogLevel.OTHER, TAG, "automation - target widget is not GnQrEmulator, aborting.");
        } else {
            GnQrEmulator gnQrEmulator = (GnQrEmulator) targetWidget;
            Logger.log(Logger.LogLevel.OTHER, TAG, "automation - GnQrEmulator widget found, executing qr scan");
            gnQrEmulator.getEtQrId().setText(code);
            gnQrEmulator.callOnClick();
        }
    }

    //automation for GnDatePicker
    public void automationGnDatePicker(String widgetName, String value) {
        Logger.log(Logger.LogLevel.OTHER, TAG, "automation - automationGnDatePicker started");
        int screenId = viewPager.getCurrentView().getId();
        View currentScreen = LayoutUtils.getScreenView(screenId);
        View targetWidget = ViewUtils.findWidgetByName(currentScreen, widgetName);
        if (targetWidget == null) {
            Logger.log(Logger.LogLevel.OTHER, TAG, "automation - target widget not found, aborting.");
        } else if (!(targetWidget instanceof GnDatePicker)) {
            Logger.log(Logger.LogLevel.OTHER, TAG, "automation - target widget is not GnDatePicker, aborting.");
        } else {
            GnValue gnValue = new GnValue();
            gnValue.setDatatype(DataType.DATE);
            Date gnDate = null;
            try {
                // The pattern expects a short month name, a two-digit day and a four-digit year
                // joined by hyphens, parsed with the default locale's month names.
                gnDate = new SimpleDateFormat("MMM-dd-yyyy").parse(value);
            } catch (ParseException e) {
                Logger.log(Logger.LogLevel.OTHER, TAG, "automation - invalid date value, aborting.");
                e.printStackTrace();
                return;
            }
            gnValue.setValue(new DtDate(gnDate.getTime()));
            GnDatePicker gnDatePicker = (GnDatePicker) targetWidget;
            Logger.log(Logger.LogLevel.OTHER, TAG, "automation - GnDatePicker widget found, changing the value");
            gnDatePicker.setData(gnValue);
        }
    }

    //automation for "Set variable" action
    public void automationSetVariable(String variableName, String value){
        Logger.log(Logger.LogLevel.OTHER, TAG, "automation - automationSetVariable started");
        Variable variable = StorageManager.getInstance().getMemoryVariables().get(variableName);
        if (variable == null) {
            Logger.log(Logger.LogLevel.OTHER, TAG, "automation - variable not found, aborting.");
            return;
        }
        if (variable.getType() != DataType.TEXT) {
            Logger.log(Logger.LogLevel.OTHER, TAG, "automation - supported variables only of type TEXT, aborting.");
            return;
        }
        GnValue gnValue = new GnValue();
        gnValue.setDatatype(DataType.TEXT);
        gnValue.setValue(new DtText(value));
        ValueConverter.setVariable(variable, gnValue);
        Logger.log(Logger.LogLevel.OTHER, TAG, "automation - variable \"" + variableName + "\" value changed to: " + value);
    }

    /**
     * Notifies resume receivers when the window gains focus and pause receivers when it loses it.
     *
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            notifyResumeReceivers();
        } else {
            notifyPauseReceivers();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns the live map, so callers add and remove blocking views directly.
     */
    public HashMap<Integer, HashSet<View>> getViewsByScreen() {
        return viewsByScreen;
    }

    /**
     * Created on the main thread, so its messages are handled there; each message starts a worker
     * thread. With an SSO ticket, the worker fetches the user and repeats after 300000 ms (five
     * minutes). Without one, it logs in with the stored login data and tries again after 30000 ms.
     */
    class UserSyncHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        if(ssoUser != null && ssoUser.getTicket() != null ){
                            new UserFetchTask(null, 1, ssoUser.getTicket()).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new String[]{
                                    ApiRequest.create("api/ag/user?" +
                                            "launcherVersion=" + String.valueOf(DeviceInfo.getAppVersionCode()) +
                                            "&deviceSerialNumber=" + SerialService.getSerial() +
                                            "&androidApiVersion=" + android.os.Build.VERSION.SDK_INT
                                    ).getUrl()});
                            scheduleDelayed(300000);
                        } else {
                            if(loginData != null) {
                                if(loginData.getNfc() != null && !loginData.getNfc().equals("")) {
                                    // The NFC login is used when NFC data is present, otherwise
                                    // the password login; the result becomes the activity's SSO
                                    // user.
                                    ssoUser = SsoLogin.loginWithNfc(new SsoUser(), loginData);
                                }else{
                                    ssoUser = SsoLogin.loginWithPassword(new SsoUser(), loginData);
                                }
                                setSsoUser(ssoUser);
                            }
                            scheduleDelayed(30000);
                        }

                    } catch (Exception e) {
                        // Any failure retries after 30 seconds.
                        e.printStackTrace();
                        scheduleDelayed(30000);
                    }
                }
            }).start();
        }

        public void scheduleDelayed(long delay){
            // Every reschedule first drops the pending message, so at most one message with what=0
            // is queued at a time, even when called from a worker thread. A worker that ends after
            // onDestroy (which removed the pending message) starts no new cycle.
            if (isDestroyed()) return;
            removeMessages(0); //in case of immediate start
            sendMessageDelayed(obtainMessage(0), delay);
        }
    };

    /**
     * Every 30 seconds, a worker thread runs the prepared commands tagged IMMEDIATELY and then
     * reschedules itself.
     */
    class ImmediateJobHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    new CommandExecutor().executePreparedCommands("IMMEDIATELY");
                    scheduleDelayed(30000);
                }
            }).start();
        }

        public void scheduleDelayed(long delay){
            if (isDestroyed()) return; // a worker that ends after onDestroy starts no new cycle
            removeMessages(0); //in case of immediate start
            sendMessageDelayed(obtainMessage(0), delay);
        }
    };

    /**
     * Every 30 seconds, a worker thread flushes the logs and then reschedules itself.
     */
    class LogFlushHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogFlusher.flush("");
                    scheduleDelayed(30000);
                }
            }).start();
        }

        public void scheduleDelayed(long delay){
            if (isDestroyed()) return; // a worker that ends after onDestroy starts no new cycle
            removeMessages(0); //in case of immediate start
            sendMessageDelayed(obtainMessage(0), delay);
        }
    };

    /**
     * Runs UserTableStore.saveUserTable for this activity on a worker thread and then reschedules
     * itself.
     */
    class StorageSyncHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The user table is saved from a background thread every 30 seconds.
                    // goScreenBack and onConfigurationChanged also save it.
                    UserTableStore.saveUserTable(LayoutActivity.this);
                    scheduleDelayed(30000);
                }
            }).start();
        }

        public void scheduleDelayed(long delay){
            if (isDestroyed()) return; // a worker that ends after onDestroy starts no new cycle
            removeMessages(0); //in case of immediate start
            sendMessageDelayed(obtainMessage(0), delay);
        }
    };

    /**
     * Registers the download-complete receiver with a listener that does nothing, and then starts
     * the upgrade; onDestroy clears the listener again.
     */
    private void registerUpdateReceiver() {
        DownloadOtaManager.INSTANCE.registerDownloadCompleteReceiver(this, new UpdateStatesListener() {
            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onInstallStart() {
            }
        });
        WatchDogUpgrade.startUpgrade();
    }

}
