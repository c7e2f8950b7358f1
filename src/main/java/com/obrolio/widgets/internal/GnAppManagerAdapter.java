/*
 * Backs the launcher's app-manager list: each row shows one AgAppAndroid with its localized name
 * and an install, uninstall or progress label, and taps on a row launch, migrate, install or
 * uninstall that app. Rows are inflated from a layout parsed at runtime by LayoutParser, and their
 * child views are found through the id tables gathered in allIds, with compiled R ids as fallback.
 * The public static hmAppState map marks an app as busy: while it holds an entry, the row shows
 * the progress label and further install or uninstall clicks are ignored. clickInstallUninstall
 * drives the work: it registers the install with the server through generateServerTables on its
 * own thread, then fetches an APK from the configured store, or installs a zip app into app
 * storage one at a time under isReplicating, or hands an uninstall to UninstallAsyncTask, which
 * recomputes the installed flag and broadcasts the result.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.MigrateToApkActivity;
import com.obrolio.logging.Logger;
import com.obrolio.localization.Localizer;
import com.obrolio.web.ApiRequest;
import com.obrolio.entities.Apk;
import com.obrolio.entities.Configuration;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppFolders;
import com.obrolio.layout.LayoutParser;
import com.obrolio.services.SerialService;
import com.obrolio.services.ServiceHolder;
import com.obrolio.storage.AppStorage;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database.MigrationChecker;
import com.obrolio.storage.database.UserDatabase;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.utils.AppUtils;
import com.obrolio.utils.ConnectionUtils;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.DialogUtils;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.ResourceIds;
import com.obrolio.utils.ViewUtils;
import com.obrolio.utils.update.DownloadOtaManager;

import org.apache.commons.lang3.math.NumberUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class GnAppManagerAdapter extends BaseAdapter {
    public static final String TAG = GnAppManagerAdapter.class.getName();

    //Progress messages
    String installProgressMessage;
    /**
     * Label texts are resolved through Localizer once, in the constructor, so a later language
     * change does not reach an adapter that already exists.
     */
    String unInstallProgressMessage;
    String installMessage;
    String uninstallMessage;

    Context context;
    /**
     * One id table from parser.getIds() is appended for each row inflated in getView; getViewById
     * searches all of them in order, and the list only grows.
     */
    List<Hashtable<String, Integer>> allIds = new ArrayList<>();
    /**
     * Backing list in display order; getAllApps hands out this same list, so changes made through
     * it show on the next notifyDataSetChanged.
     */
    private ArrayList<AgAppAndroid> apps = new ArrayList<>();

    private LayoutParser parser;
    /**
     * Keyed by the app's internal name, not its display name, and shared by every adapter
     * instance; an absent key means the app is idle.
     */
    public static HashMap<String, AppState> hmAppState = new HashMap<>();

    private static String FILTER = "ALL_APPS";

    public static final String INSTALLED_APPS = "INSTALLED_APPS";
    public static final String ALL_APPS = "ALL_APPS";

    /**
     * Volatile because the install worker clears it outside the synchronized block, and the next
     * worker must see that write from inside it.
     */
    public volatile boolean isReplicating = false;

    public GnAppManagerAdapter(Context context, LayoutParser parser, View view, int count) {
        this.parser = parser;
        this.context = context;

        // Keys are passed in the "@string/$..." form that Localizer expects.
        this.installProgressMessage = Localizer.getInstance().getString("@string/$appManagerInstallProgress");
        this.unInstallProgressMessage = Localizer.getInstance().getString("@string/$appManagerUninstallProgress");
        this.installMessage = Localizer.getInstance().getString("@string/$appManagerInstall");
        this.uninstallMessage = Localizer.getInstance().getString("@string/$appManagerUninstall");
    }

    /**
     * Only busy states exist; idle is an app missing from hmAppState, and getView then picks the
     * label from getIsInstalled.
     */
    public enum AppState {
        INSTALL_PROGRESS,
        UNINSTALL_PROGRESS
    }

    /**
     * Does not call notifyDataSetChanged, so callers refresh the list, for example through
     * sortApps, after adding.
     */
    public void addApp(AgAppAndroid newApp) {
        apps.add(newApp);
    }

    public void clearApps() {
        apps.clear();
        notifyDataSetChanged();
    }

    /**
     * Linear search by internal name; returns the first match, or null when no app has that name.
     */
    public AgAppAndroid getApp(String appName) {
        for (AgAppAndroid app : apps) {
            if (app.getName().equals(appName)) {
                return app;
            }
        }
        return null;
    }

    public ArrayList<AgAppAndroid> getAllApps() {
        return this.apps;
    }

    /**
     * Membership is tested with List.contains, so it rests on AgAppAndroid's equals. Removal goes
     * through the iterator to avoid a ConcurrentModificationException, and no refresh is
     * triggered, so the caller must notify the list.
     */
    public void clearRemovedApps(List<AgAppAndroid> onlineApps) {
        Iterator<AgAppAndroid> iterator = apps.iterator();
        while (iterator.hasNext()) {
            AgAppAndroid localApp = iterator.next();
            if (!onlineApps.contains(localApp)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns false at once when the counts differ. After that, each pair of apps that share a
     * name must also share the display name in the current locale; one differing pair gives false.
     */
    public boolean checkIfListIsIdentical(List<AgAppAndroid> onlineApps) {
        if (apps.size() != onlineApps.size()) return false;

        for (AgAppAndroid localApp : apps) {
            for (AgAppAndroid onlineApp : onlineApps) {
                if (localApp.getName().equals(onlineApp.getName())) {
                    if (!localApp.getDisplayNameByLocale(ObrolioLauncherApplication.currentLocale()).equals(onlineApp.getDisplayNameByLocale(ObrolioLauncherApplication.currentLocale())))
                        return false;
                }
            }
        }
        return true;
    }

    public void sortApps() {

        // Names are always ordered with German collation rules, whatever the current locale, so
        // accented letters sort beside their base letters instead of after "z".
        final Collator coll = Collator.getInstance(Locale.GERMAN);

        Collections.sort(this.apps, new Comparator<AgAppAndroid>() {
            @Override
            public int compare(AgAppAndroid mod1, AgAppAndroid mod2) {

                // Worked case for the null branch below: null against "Mail" gives 1 - 0 = 1, so
                // the unnamed app goes after; two nulls give 0 and keep their relative order.
                String name1 = mod1.getDisplayNameByLocale(ObrolioLauncherApplication.currentLocale());
                String name2 = mod2.getDisplayNameByLocale(ObrolioLauncherApplication.currentLocale());

                // Apps without a display name sort after the others.
                if (name1 == null || name2 == null)
                    return (name1 == null ? 1 : 0) - (name2 == null ? 1 : 0);

                return coll.compare(name1, name2);
            }
        });

        // Sorting changes positions, so the list must be redrawn, or rows would show the old
        // order.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; positions, not ids, identify items here.
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {

        // A recycled row comes back in view and is only re-bound; a fresh row is inflated only
        // when the list has none to reuse.
        View listItem = view;
        if (listItem == null) {
            // Inflated from the runtime layout file through the parser; if that returns null,
            // listItem stays null and the lookups below cannot succeed.
            View row = ViewUtils.inflateView(parser, "", "widget_appmanager_row.xml", viewGroup);

            if (row != null) {
                // ListView children need AbsListView.LayoutParams, so the row's own width and
                // height are copied into that type before it is returned.
                row.setLayoutParams(new AbsListView.LayoutParams(row.getLayoutParams().width, row.getLayoutParams().height));

                listItem = row;
                // The parser's current id table is recorded right after inflating, so the views of
                // this row can later be found by name in getViewById.
                allIds.add(parser.getIds());
            }
        }

        // Each view is looked up first by the name given in the runtime layout, then by the
        // compiled resource id when the layout does not define it.
        TextView tvAppName = (TextView) findExternalViewById(parser, listItem, "tvappManagerAppName");
        if (tvAppName == null) {
            tvAppName = (TextView) listItem.findViewById(R.id.tvappManagerAppName);
        }

        TextView tvAppText = (TextView) findExternalViewById(parser, listItem, "tvAppManagerInstalledApplicationText");
        if (tvAppText == null) {
            tvAppText = (TextView) listItem.findViewById(R.id.tvAppManagerInstalledApplicationText);
        }

        ImageView ivAppbackground = (ImageView) findExternalViewById(parser, listItem, "ivAppManagerInstalledApplicationBackground");
        if (ivAppbackground == null) {
            ivAppbackground = (ImageView) listItem.findViewById(R.id.ivAppManagerInstalledApplicationBackground);
        }

        if (tvAppName != null) {
            tvAppName.setText(apps.get(pos).getDisplayNameByLocale(ObrolioLauncherApplication.currentLocale()));
        }

        if (tvAppText != null) {
            // Busy states take priority over the installed flag: an app that is installing shows
            // the install progress text even if it is already flagged as installed.
            AppState appState = hmAppState.get(apps.get(pos).getName());
            if (appState != null && appState == AppState.INSTALL_PROGRESS) {
                tvAppText.setText(installProgressMessage);
                ivAppbackground.setBackgroundColor(Color.parseColor("#808080"));
                ivAppbackground.setSoundEffectsEnabled(false);
            } else if (appState != null && appState == AppState.UNINSTALL_PROGRESS) {
                tvAppText.setText(unInstallProgressMessage);
                ivAppbackground.setBackgroundColor(Color.parseColor("#808080"));
                ivAppbackground.setSoundEffectsEnabled(false);
            }else if (!apps.get(pos).getIsInstalled()) {
                    tvAppText.setText(installMessage);
                    ivAppbackground.setBackgroundColor(Color.parseColor("#46B4E7"));
                    ivAppbackground.setSoundEffectsEnabled(true);
                } else {
                    tvAppText.setText(uninstallMessage);
                    ivAppbackground.setBackgroundColor(Color.parseColor("#46B4E7"));
                    ivAppbackground.setSoundEffectsEnabled(true);
                }
            // Listeners are set again on every bind because recycled rows are reused for other
            // positions; each one captures the position being bound now.
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // APK apps whose app folder still exists are sent to the migration screen; an
                    // APK app without the folder is launched by package name when installed.
                    if (apps.get(pos).isApk()) {
                        File filePath = AppFolders.instance.getAppFolder(new ObrolioApp(apps.get(pos).getName()));
                        if (filePath.exists()) {
                            new Thread(() -> {
                                // Runs off the UI thread, then starts MigrateToApkActivity from
                                // that worker through the context.
                                final Apk appConfiguration = DownloadOtaManager.INSTANCE.getConfigurationInfo(apps.get(pos).getName());
                                // When no per-app store is configured, or it is not "obrolio", the
                                // Play Store is assumed.
                                boolean isAppStoreGoogle = true;//Default value of app config to obrolio is google app
                                if (appConfiguration != null && appConfiguration.getAppStoreToUse() != null) {
                                    // A configured store of "obrolio" gives false; any other
                                    // value, such as "google", gives true.
                                    isAppStoreGoogle = !appConfiguration.getAppStoreToUse().equals("obrolio");
                                }
                                Intent intent = new Intent(context, MigrateToApkActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("appId", apps.get(pos).getName());
                                intent.putExtra("isAppStoreGoogle", isAppStoreGoogle);
                                context.startActivity(intent);
                            }).start();
                        } else if (apps.get(pos).getIsInstalled()) {
                            AppUtils.launchApp(context, AppUtils.getAppPackageName(apps.get(pos).getName()));
                        }
                    } else {
                        if (apps.get(pos).getIsInstalled()) {
                            ((LayoutActivity) context).finish();
                            // The launcher's own launch component is restarted as a fresh task
                            // after the current activity finishes, carrying the chosen app's
                            // folder as the new root.
                            ComponentName cn = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
                            Intent mainIntent = Intent.makeRestartActivityTask(cn);

                            // Strips ".zip" from the file name, for example "notes.zip" becomes
                            // "notes"; replace removes every occurrence, not only a trailing one.
                            mainIntent.putExtra("newRootPath", apps.get(pos).getFilename().replace(".zip", ""));

                            context.startActivity(mainIntent);
                        }
                    }
                }
            });

            // The background view carries the install or uninstall action, apart from the row tap,
            // which opens the app.
            ivAppbackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The captured position is checked against the current size because the list
                    // can shrink between binding and the tap.
                    if (apps != null && apps.size() - 1 >= pos) {
                        AgAppAndroid app = apps.get(pos);
                        clickInstallUninstall(app);
                    }
                }
            });
        }
        return listItem;
    }

    /**
     * Collects every view in the row, reads each one's "android:id" tag from the runtime layout
     * and returns the view whose name matches id; returns null when none matches, which makes
     * getView fall back to R ids.
     */
    private View findExternalViewById(LayoutParser layoutParser, View listItem, String id) {
        ArrayList<View> items = new ArrayList<>();
        // The cast assumes the row root is a ViewGroup.
        Object[] allViews = ViewUtils.collectViews((ViewGroup) listItem, items).toArray();

        for (Object item : allViews) {
            View child = (View) item;
            if (child.getTag() != null && ArrayUtils.hasKey("android:id", child.getTag())) {
                // A tag value such as "@+id/tvappManagerAppName" becomes "tvappManagerAppName".
                String name = ArrayUtils.getValue("android:id", child.getTag()).replace("@+id/", "");

                View childView = getViewById(name, listItem);

                if (childView != null) {
                    if (name.equals(id)) {
                        return childView;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries each recorded id table in turn and stops at the first whose id resolves to a view
     * inside this row; returns null when no table yields one.
     */
    private View getViewById(String name, View listItem) {
        View childView = null;
        for (Hashtable<String, Integer> ht : allIds) {
            if (ht.containsKey(name)) {
                childView = listItem.findViewById(ht.get(name));

                if (childView != null) {
                    break;
                }
            }
        }

        return childView;
    }


    /**
     * Uninstall worker started from clickInstallUninstall; the app is passed as the single
     * parameter and returned unchanged for onPostExecute.
     */
    class UninstallAsyncTask extends AsyncTask<AgAppAndroid, Void, AgAppAndroid> {

        @Override
        protected AgAppAndroid doInBackground(AgAppAndroid... params) {
            // Local removal only happens when the app folder exists: a module shortcut file means
            // the module entry is removed, otherwise the plain shortcut, and then the app's
            // storage is cleared.
            File file = AppFolders.instance.getAppFolder(new ObrolioApp(params[0].getName()));
            if (file.exists()) {

                if (!AppUtils.hasModuleShortcut(params[0].getFilename())) {
                    AppUtils.removeShortcut(params[0].getName());
                } else {
                    AppUtils.removeModuleEntry(params[0].getName());
                }

                AppStorage.clear(params[0].getName());
            }

            // For APK apps the package is also uninstalled, but only when it is installed now.
            if (params[0].isApk()) {
                if (AppUtils.isPackageInstalled(context, AppUtils.getAppPackageName(params[0].getName()))) {
                    AppUtils.uninstallPackage(context, AppUtils.getAppPackageName(params[0].getName()));
                }
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(AgAppAndroid app) {
            if (app != null) {
                // The flag is recomputed from the device instead of being set to false, so an app
                // still present as APK or folder stays marked installed.
                app.setIsInstalled(checkIfAppInstalled(context, app));
            }

            // Clearing the busy state here is what makes the row clickable again after an
            // uninstall.
            hmAppState.remove(app.getName());
            notifyDataSetChanged();

            // Other components learn about the removal through this broadcast with the action
            // "com.obrolio.APPLICATION_UNINSTALLED".
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.obrolio.APPLICATION_UNINSTALLED");
            context.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Runs the same removal steps as UninstallAsyncTask, then in onPostExecute may start a new
     * action for the same app.
     */
    class UninstallObrolioAppZip extends AsyncTask<AgAppAndroid, Void, AgAppAndroid> {

        @Override
        protected AgAppAndroid doInBackground(AgAppAndroid... params) {

            File file = AppFolders.instance.getAppFolder(new ObrolioApp(params[0].getName()));
            if (file.exists()) {

                if (!AppUtils.hasModuleShortcut(params[0].getFilename())) {
                    AppUtils.removeShortcut(params[0].getName());
                } else {
                    AppUtils.removeModuleEntry(params[0].getName());
                }

                AppStorage.clear(params[0].getName());
            }

            if (params[0].isApk()) {
                if (AppUtils.isPackageInstalled(context, AppUtils.getAppPackageName(params[0].getName()))) {
                    AppUtils.uninstallPackage(context, AppUtils.getAppPackageName(params[0].getName()));
                }
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(AgAppAndroid app) {
            app.setIsInstalled(checkIfAppInstalled(context, app));

            hmAppState.remove(app.getName());
            notifyDataSetChanged();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.obrolio.APPLICATION_UNINSTALLED");
            context.sendBroadcast(broadcastIntent);

            // When no APK package remains, clickInstallUninstall runs again and chooses install or
            // uninstall from the installed flag just recomputed above.
            if (!checkIfAppApkInstalled(context, app))
                clickInstallUninstall(app);
        }
    }


    /**
     * An app counts as installed when either its APK package is present or its app folder holds at
     * least one entry.
     */
    public static boolean checkIfAppInstalled(Context context, AgAppAndroid app) {
        return checkIfAppApkInstalled(context, app) || checkIfAppZipInstalled(app);
    }

    public static boolean checkIfAppZipInstalled(AgAppAndroid app) {
        boolean modInstalled = false;
        File file = AppFolders.instance.getAppFolder(new ObrolioApp(app.getName()));

        if (file.exists()) {

            try {
                // File.list returns null when the path is not a directory or cannot be read, so
                // only a readable directory with at least one entry counts.
                if (file.list() != null && file.list().length > 0) {
                    modInstalled = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return modInstalled;
    }

    /**
     * Non-APK apps always give false; otherwise the answer depends on whether the package name
     * derived from the app name is installed.
     */
    public static boolean checkIfAppApkInstalled(Context context, AgAppAndroid app) {
        boolean appInstalled = false;
        if (!app.isApk())
            return false;
        if (app.isApk() && (AppUtils.isPackageInstalled(context, AppUtils.getAppPackageName(app.getName())))) {
            appInstalled = true;
        }
        return appInstalled;
    }

    /**
     * Registers an app install for the signed-in user with the server and stores the user record
     * returned. Returns true only for an HTTP 200 answer (or the default app); any other status or
     * exception gives false. It blocks on the network, so callers run it on a worker thread.
     */
    public static boolean generateServerTables(final Activity context, String ticket, AgAppAndroid app) {
        boolean result = false;

        HttpsURLConnection conn = null;

        try {

            // The default app is never registered with the server and counts as success.
            if (app.getName().equals("$defaultApp")) {
                return true;
            }

            // The query carries the launcher version code, device serial and Android API level
            // along with the app name.
            String spec = ApiRequest.create("api/ag/user/install/" + app.getName() +
                    "?launcherVersion=" +
                    DeviceInfo.getAppVersionCode() +
                    "&deviceSerialNumber=" +
                    SerialService.getSerial() +
                    "&androidApiVersion=" +
                    Build.VERSION.SDK_INT).getUrl();

            URL url = new URL(spec);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            // The SSO ticket is sent as-is as the Authorization header value.
            conn.setRequestProperty("Authorization", ticket);
            // Connect and read each time out after 20 s; a timeout raises an exception handled by
            // the outer catch, giving false.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);

            // Timings below are logged in seconds: 1530 ms since this point is logged as 1.53.
            long start = System.currentTimeMillis();

            //Make the API call

            conn.connect();

            // Only 200 is a success; every other status, including other 2xx codes, takes the
            // error branch.
            if(conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                Logger.log(Logger.LogLevel.SPEED, TAG, "signup_generateServerTablesApiCall: " + url + " END: " + ((System.currentTimeMillis() - start) / 1000.0));


                StringBuilder str = new StringBuilder();
                String inputLine = "";
                BufferedReader in = null;

                //Read output
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                while ((inputLine = in.readLine()) != null) {
                    str.append(inputLine);
                }

                Logger.log(Logger.LogLevel.SPEED, TAG, "signup_generateServerTablesReadOutput END: " + ((System.currentTimeMillis() - start) / 1000.0));

                AgUserAndroid user = null;
                // Unknown JSON fields are ignored; this setting changes the shared application
                // ObjectMapper, not a local copy.
                ObrolioLauncherApplication.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                String jsonOutput = str.toString();

                try {
                    if(!jsonOutput.equals("")) {
                        user = ObrolioLauncherApplication.objectMapper.readValue(jsonOutput, AgUserAndroid.class);

                        Logger.log(Logger.LogLevel.SPEED, TAG, "signup_generateServerTablesMappingUserToAgUserAndroid END: " + ((System.currentTimeMillis() - start) / 1000.0));

                        Logger.log(Logger.LogLevel.OTHER, TAG, "AGUSER : " + user.toString());

                        // The user is handed to the activity only when it has a non-empty id and
                        // the caller is a LayoutActivity.
                        if (user.getUserId() != null && !user.getUserId().equals("")) {

                            if (context instanceof LayoutActivity) {
                                ((LayoutActivity) context).setAgUser(user);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Logger.log(Logger.LogLevel.OTHER, TAG, "Got: " + str.toString());

                // An id that is null or the literal text "null" skips the database step but still
                // ends in true.
                if (user.getUserId() != null && !user.getUserId().equals("null")) {
                    String userId = user.getUserId().toString();
                    // Insert-or-update: a new user is inserted, a known one is overwritten, and in
                    // both cases the raw JSON answer is stored with it.
                    if (UserDatabase.findUser(userId) == null) {
                        UserDatabase.insertUser(user.getUserId().toString(), user.getUserName(), null, null, null, jsonOutput);
                        Logger.log(Logger.LogLevel.SPEED, TAG, "signup_generateServerTablesInsertingUserToSqlLiteDatabase END: " + ((System.currentTimeMillis() - start) / 1000.0));
                    } else {
                        UserDatabase.updateUser(user.getUserId().toString(), user.getUserName(), null, null, null, jsonOutput);
                    }

                    // The last argument is 1 for APK apps and 0 for zip apps.
                    MigrationChecker.instance.record(user.getUserId(), app.getName(), app.isApk() ? 1 : 0);
                    Logger.log(Logger.LogLevel.SPEED, TAG, "signup_generateServerTablesInsertingUserAppSqlLiteDatabase END: " + ((System.currentTimeMillis() - start) / 1000.0));
                }
                result = true;
            } else {
                if (conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    Logger.log(Logger.LogLevel.CONNECTION, TAG, "1. generatingServerTables ERROR: " + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
                    final HttpsURLConnection forbiddenConn = conn;
                    // The forbidden-user message is a dialog, so it is posted to the activity's
                    // main looper instead of being shown from this worker thread.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DialogUtils.showMessage(ResourceIds.ids.get("@string/$msgBoxDisabledUserException"), Localizer.getInstance().getString("@string/$msgBoxDisabledUserException") + " Err # " + forbiddenConn.getResponseCode(), Localizer.getInstance().getString("@string/$msgBoxCodeTitle"));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
                if (conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    Logger.log(Logger.LogLevel.CONNECTION, TAG, "2. generatingServerTables ERROR: " + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
                }
                if (conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    Logger.log(Logger.LogLevel.CONNECTION, TAG, "3. generatingServerTables ERROR: " + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
                }
                if (conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    Logger.log(Logger.LogLevel.CONNECTION, TAG, "4. generatingServerTables ERROR: " + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
                }
                // Statuses other than 403, 404, 500 and 504 get only the generic log line below.
                result = false;
                Logger.log(Logger.LogLevel.CONNECTION, TAG, "Unexpected HTTP response code: " + conn.getResponseCode());
            }

            Logger.log(Logger.LogLevel.SPEED, TAG, "signup_generateServerTables END: " + ((System.currentTimeMillis() - start) / 1000.0));


        } catch (Exception ex) {
            // Any failure, including a malformed URL, a failed cast to HttpsURLConnection or an
            // I/O error, ends here with false.
            Logger.log(Logger.LogLevel.CONNECTION, TAG, "5. generatingServerTables ERROR: " + ex.getMessage() + "\n" + ((ex.getCause() != null) ? ex.getCause().toString() : ""));
            result = false;
        } finally {
            // Runs on every exit after the connection opened, including the return inside the try
            // block.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Ends this adapter's part of an install: the app's progress state is cleared on the UI thread,
     * so its row can be tapped again.
     */
    private void clearInstallState(AgAppAndroid app) {
        ((Activity) context).runOnUiThread(() -> {
            hmAppState.remove(app.getName());
            notifyDataSetChanged();
        });
    }

    /**
     * Entry point for the background tap. Nothing happens without network or while the app already
     * has a busy state; otherwise an uninstalled app is installed and an installed one is
     * uninstalled.
     */
    public void clickInstallUninstall(AgAppAndroid app) {
        if (!ConnectionUtils.isNetworkAvailable()){
            DialogUtils.showMessage(Localizer.getInstance().getString("@string/$msgBoxInstallApplicationInternetConnection"));
            return;
        }
        else if (hmAppState.get(app.getName()) != null) {
            // avoid duplicate click
            return;
        }
        else {
            // The installed flag decides the direction; it is set by UninstallAsyncTask and by
            // whatever code loads the app list.
            if (!app.getIsInstalled()) {
                // Server registration runs alongside the install and is not awaited; its result
                // does not stop the install.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        generateServerTables((LayoutActivity) context, ((LayoutActivity) context).getSsoUser().getTicket(), app);
                    }
                }).start();
                if (app.isApk()) {
                    // When permissions are missing, no busy state is set and nothing more happens
                    // for this click.
                    if (DownloadOtaManager.INSTANCE.checkPermissions(LayoutActivity.instance)) {

                        // The entry in hmAppState blocks repeated clicks for this app and makes
                        // getView show the grey progress state. The Play Store and failure branches
                        // below remove it again; the obrolio download path leaves that to other code.
                        hmAppState.put(app.getName(), AppState.INSTALL_PROGRESS);
                        notifyDataSetChanged();

                        new Thread(() -> {

                            //Check if the apk exists on obrolio
                            final Apk appConfiguration = DownloadOtaManager.INSTANCE.getConfigurationInfo(app.getName());
                            // A per-app configuration decides the store; without one the
                            // "isGoogleRepo" preference decides.
                            if (appConfiguration != null) {

                                final Configuration configurationAll = DownloadOtaManager.INSTANCE.getConfigurationAll();

                                //Try first Obrolio store
                                if (configurationAll != null && "obrolio".equals(appConfiguration.getAppStoreToUse())) {

                                    // The URL is the repository base, "apks/", the APK name and
                                    // ".apk"; for example a base ending in "/" and name "notes"
                                    // give ".../apks/notes.apk".
                                    Uri apkUri = Uri.parse(configurationAll.getApkRepoUrl() + "apks/" + appConfiguration.getApkName() + ".apk");
                                    DownloadOtaManager.INSTANCE.downloadApkFromObrolio((Activity) context, apkUri, app.getName());
                                } else if (configurationAll != null) {

                                    // When the app names no obrolio store, the repository-wide
                                    // store setting is checked before falling back to the Play
                                    // Store.
                                    String appStoreToCheck = configurationAll.getApkRepoAppStoreToUse();
                                    if ("obrolio".equals(appStoreToCheck)) {
                                        //Download the apk from the obrolio apk repository
                                        Uri apkUri = Uri.parse(configurationAll.getApkRepoUrl() + "apks/" + appConfiguration.getApkName() + ".apk");
                                        DownloadOtaManager.INSTANCE.downloadApkFromObrolio((Activity) context, apkUri, app.getName());

                                    } else {
                                        DownloadOtaManager.INSTANCE.startGooglePlayStoreInstaller(context, app.getName());
                                        clearInstallState(app);
                                    }
                                } else {

                                    Logger.log(Logger.LogLevel.CONNECTION, TAG, "Cannot reach configurationAll info!");
                                    clearInstallState(app);

                                }

                            } else {

                                // The preference defaults to true, so without any configuration
                                // the Play Store installer is used.
                                if (Preferences.getBoolean("isGoogleRepo", true)) {
                                    DownloadOtaManager.INSTANCE.startGooglePlayStoreInstaller(context, app.getName());
                                    clearInstallState(app);
                                } else {
                                    Logger.log(Logger.LogLevel.CONNECTION, TAG, "Cannot download apk for " + app.getName() + "!");
                                    clearInstallState(app);
                                }

                            }

                        }).start();
                    }
                } else {

                    // Zip apps may require a minimum launcher version. A version that is no
                    // integer is shown as invalid, and the app is not installed.
                    if (app.getMinLauncherVersion() != null) {
                        // With the Wi-Fi-only preference on, an install over mobile data is
                        // refused; this check only runs for apps that set a minimum launcher
                        // version.
                        if (Preferences.getBoolean("PREF_KEY_WIFI_ONLY", false)) {
                            if (!DeviceInfo.isWifiConnected() && ConnectionUtils.isNetworkAvailable()) {
                                DialogUtils.showMessage(Localizer.getInstance().getString("@string/$msgBoxWifiRequired"));
                                return;
                            }
                        }

                        // NumberUtils.toInt returns the given default instead of throwing, so
                        // "250" gives 250 and "25a" gives Integer.MIN_VALUE, the invalid-version
                        // marker.
                        int minLauncherVersion = NumberUtils.toInt(app.getMinLauncherVersion(), Integer.MIN_VALUE);
                        if (minLauncherVersion == Integer.MIN_VALUE) {
                            DialogUtils.showMessage(Localizer.getInstance().getString("@string/$msgBoxInvalidLauncherVersionNumber") + app.getMinLauncherVersion());
                            return;
                        }

                        // Example: a minimum of 250 with a launcher version code of 240 shows the
                        // update dialog and does not install.
                        if (minLauncherVersion > AppUtils.getVersionCode()) {
                            if (Preferences.getBoolean("isGoogleRepo", true)) {
                                DialogUtils.showDialog(Localizer.getInstance().getString("@string/$msgBoxMinimumLauncherVersion"),
                                        R.drawable.indicator_input_error,
                                        "",
                                        Localizer.getInstance().getString("@string/$msgBoxMinimumLauncherVersionOk"),
                                        (dialog, which) -> {
                                            dialog.cancel();

                                            // Opens the launcher's own store listing, then
                                            // finishes the activity and ends the process so the
                                            // update can replace it.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obrolio"));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            StorageManager.getInstance().getContext().startActivity(intent);
                                            ((Activity) StorageManager.getInstance().getContext()).finish();
                                            System.exit(0);

                                        });
                            }

                            else {
                                DialogUtils.showDialog(Localizer.getInstance().getString("@string/$msgBoxMinimumLauncherVersionNotGoogle"),
                                        R.drawable.indicator_input_error,
                                        "",
                                        Localizer.getInstance().getString("@string/$msgBoxMinimumLauncherVersionOkNotGoogle"),
                                        (dialog, which) -> {

                                      dialog.cancel();

                                      // The APK URL is fetched on a worker thread, then the
                                      // download is started on the main thread through a
                                      // main-looper handler.
                                      new Thread(() -> {
                                          Uri url = Uri.parse(DownloadOtaManager.INSTANCE.getApkUrl());

                                          new Handler(Looper.getMainLooper()).post(new Runnable() {
                                              @Override
                                              public void run() {
                                          DownloadOtaManager.INSTANCE.downloadAndUpdateApk(LayoutActivity.instance, false, url);
                                              }

                                          });
                                        }
                                      ).start();
                                    });
                            }

                            // After the update dialog is shown, the install is abandoned for this
                            // click.
                            return;
                        }
                    }

                    // Marks the app busy before the worker starts so a second tap in the meantime
                    // is ignored.
                    hmAppState.put(app.getName(), AppState.INSTALL_PROGRESS);
                    notifyDataSetChanged();

                    new Thread(() -> {
                        // Installs are serialized through this flag: each worker sleeps in 1 s
                        // steps until no other install is running, then claims the flag for
                        // itself. The check and the set happen under the adapter's lock, so only
                        // one waiting worker can pass at a time.
                        synchronized (GnAppManagerAdapter.this) {
                            while (isReplicating) {
                                Logger.log(Logger.LogLevel.REPLICATION, TAG, "Replicating obrolio app in progress");
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            isReplicating = true;
                        }

                        // The storage install needs the background service, so this waits in 300
                        // ms steps until ServiceHolder.instance is set. There is no upper bound on
                        // the wait.
                        while (ServiceHolder.instance == null) { // wait for the service to be initialized
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Installs the app into storage by name, then adds its shortcut; both run
                        // on this worker thread.
                        StorageManager.getInstance().getAppStorage().install(app.getName());
                        AppUtils.addShortcutsForApps(Collections.singletonList(app.getName()));
                        // Releasing the flag lets the next waiting install worker leave its sleep
                        // loop and claim it.
                        isReplicating = false;
                    }).start();

                }
            } else {
                // Uninstall runs on the shared thread pool so it is not queued behind other
                // AsyncTasks on the default serial executor.
                hmAppState.put(app.getName(), AppState.UNINSTALL_PROGRESS);
                // The row switches to the uninstall progress text before the task starts;
                // UninstallAsyncTask clears it when it finishes.
                notifyDataSetChanged();

                new UninstallAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app);
            }
        }
    }
}
