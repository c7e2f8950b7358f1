/*
 * Static helpers for the launcher shortcuts of Obrolio sub-apps kept in app folders, plus package
 * lookups and app launching. addShortcutsForApps is the main path. It walks the app ids, skips
 * those without a folder, special ids and module-backed apps, and builds each shortcut. On API 26
 * and above it uses buildShortcutInfo, asks the launcher to pin new shortcuts, re-enables disabled
 * pinned ones and registers the whole batch as dynamic shortcuts. Below API 26 it broadcasts a
 * legacy install intent per app. isAppValid gates every build, and resolvePackageName maps app ids
 * to package names for the installed-app checks. Most methods read the context held by the
 * StorageManager singleton, and module state lives in Preferences keys prefixed "$module:".
 */
package com.obrolio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.obrolio.activities.StartActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppFileManager;
import com.obrolio.io.AppFolders;
import com.obrolio.localization.Localizer;
import com.obrolio.logging.ErrorReporter;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageManager;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class AppUtils {

  /**
   * Log tag passed to Logger; it is the fully qualified class name.
   */
  public static final String TAG = AppUtils.class.getName();

  /**
   * Queries the package manager of the StorageManager context, so that context must already be
   * set.
   */
  public static boolean hasCameraFeature() {
    if (StorageManager.getInstance().getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      return true;
    }
    return false;
  }

  /**
   * Compares against the running device's API level; for example,
   * isSdkAtLeast(Build.VERSION_CODES.O) is true on API 26 and above.
   */
  public static boolean isSdkAtLeast(int sdk) {
    return Build.VERSION.SDK_INT >= sdk;
  }

  public static boolean isSdkBelow(int sdk) {
    return Build.VERSION.SDK_INT < sdk;
  }

  /**
   * Checks only the permissions this package declares in its manifest, not whether they were
   * granted; the match is an exact string comparison.
   */
  public static boolean hasRequestedPermission(Context context, String permissionName) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      // requestedPermissions is null when the manifest declares no permissions.
      if (info.requestedPermissions == null) {
        return false;
      }
      for (String p : info.requestedPermissions) {
        if (permissionName.equals(p)) {
          return true;
        }
      }
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return false;
    }


  /**
   * Returns null rather than an empty set when the ShortcutManager service is unavailable.
   */
  private static HashSet<String> getPinnedShortcutIds() {
    ShortcutManager shortcutManager = StorageManager.getInstance().getContext().getSystemService
      (ShortcutManager.class);

    if (shortcutManager != null) {
      HashSet<String> shortcutIds = new HashSet<>();

      for (ShortcutInfo shortcutInfo : shortcutManager.getPinnedShortcuts())
      {
        shortcutIds.add(shortcutInfo.getId());
      }
      return shortcutIds;
    }
    return null;
  }

  /**
   * Linear scan of the pinned shortcuts by exact id; returns null when nothing matches or there is
   * no service.
   */
  private static ShortcutInfo findPinnedShortcut(String shortcutId) {
    ShortcutManager shortcutManager = StorageManager.getInstance().getContext().getSystemService
      (ShortcutManager.class);

    if (shortcutManager != null) {
      for (ShortcutInfo shortcutInfo : shortcutManager.getPinnedShortcuts())
      {
        if (shortcutInfo.getId().equals(shortcutId)) {
          return shortcutInfo;
        }
      }
    }
    return null;
  }

  public static void addAllAppShortcuts()
  {
    // Rebuilds shortcuts for every app id that AppFolders lists.
    addShortcutsForApps(AppFolders.listAppIds());
  }

  public static void addShortcutsForApps(List<String> apps) {

    if (isSdkAtLeast(Build.VERSION_CODES.O)) {
      ShortcutManager shortcutManager = StorageManager.getInstance().getContext().getSystemService
        (ShortcutManager.class);

      // Holds every shortcut built in the loop, pinned or not, for the single addDynamicShortcuts
      // call after it.
      ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();

      // Taken once before the loop, so pin requests made inside the loop are not reflected in this
      // set.
      HashSet<String> pinnedIds = getPinnedShortcutIds();

      for (String app : apps) {
        if (!AppFolders.getAppFolder(new ObrolioApp(app)).isDirectory()) {
          continue;
        }

        // Has an effect only when the id is "files".
        deleteAppFiles(app);

        // The replace drops the trailing slash, so the excluded ids are "$configSets",
        // "$defaultApp" and "$debug"; hasModuleShortcut may also delete a stale module preference
        // as a side effect.
        if (!"$configSets/".replace("/", "").equals(app)
          && !"$defaultApp/".replace("/", "").equals(app)
          && !"$debug/".replace("/", "").equals(app)
          && !hasModuleShortcut(app)) {
          // The ".zip" suffix is stripped, so a folder "demo.zip" gets shortcut id "demo", the
          // same id removeShortcut expects.
          ShortcutInfo si = buildShortcutInfo(StartActivity.class.getName(), app.replace(".zip", ""));
          if (si != null) {
            shortcuts.add(si);
            // Only shortcuts not yet pinned get a pin request; with a null callback, nothing
            // reports back whether the launcher pinned it.
            if (!pinnedIds.contains(si.getId())) {
              if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                try {
                  shortcutManager.requestPinShortcut(si, null);
                }
                catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }
            else {
              // An already pinned shortcut may have been disabled by removeShortcut; enabling it
              // lets it launch again.
              ShortcutInfo shortcutInfo = findPinnedShortcut(si.getId());
              if (shortcutManager != null && shortcutInfo != null && !shortcutInfo.isEnabled()) {
                shortcutManager.enableShortcuts(Arrays.asList(shortcutInfo.getId()));
              }
            }
          }
        }
      }

      // Registration happens once for the whole batch; any exception is logged under the dynamic
      // shortcut limit message and not rethrown.
      if (shortcuts.size() > 0 && shortcutManager != null) {
        try {
          shortcutManager.addDynamicShortcuts(shortcuts);
        }
        catch (Exception e) {
          Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Max number of dynamic shortcuts exceeded");
        }
      }
    }
    else {
      // Before API 26 the same filters apply, but each app gets a launcher install broadcast
      // instead of pinning or dynamic registration.
      for (String app : apps) {

        if (!AppFolders.getAppFolder(new ObrolioApp(app)).isDirectory()) {
          continue;
        }

        deleteAppFiles(app);

        if (!"$configSets/".replace("/", "").equals(app)
          && !"$defaultApp/".replace("/", "").equals(app)
          && !"$debug/".replace("/", "").equals(app)
          && !hasModuleShortcut(app)) {
          installLegacyShortcut(StartActivity.class.getName(), app.replace(".zip", ""));
        }
      }
    }
  }



  /**
   * Single-app version that skips the folder, special-id and module checks and does not strip
   * ".zip"; it only asks to pin shortcuts that are not already pinned, and swallows all
   * exceptions.
   */
  public static void pinShortcut(String app) {
    try {
      if (isSdkAtLeast(Build.VERSION_CODES.O)) {

        ShortcutManager shortcutManager = StorageManager.getInstance().getContext().getSystemService
          (ShortcutManager.class);

        ShortcutInfo si = buildShortcutInfo(StartActivity.class.getName(), app);
        HashSet<String> pinnedIds = getPinnedShortcutIds();
        if (shortcutManager != null && si != null && !pinnedIds.contains(si.getId())) {
          if (shortcutManager.isRequestPinShortcutSupported()) {
            shortcutManager.requestPinShortcut(si, null);
          }
        }
      }
      else {
        installLegacyShortcut(StartActivity.class.getName(), app);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }


  }

  /**
   * java.io.File.delete removes only a file or an empty directory, and its result is ignored here.
   */
  private static void deleteAppFiles(String app) {
    //deletes the app folder entry named "files" if it exists
    if (app.equals("files")) {
      File folder = AppFolders.getAppFolder(new ObrolioApp(app));
      if (!folder.exists()) {
        return;
      }
      folder.delete();
    }
  }

  /**
   * Strips ".zip" before resolving the package; returns true only when the package is installed
   * and the "$module:<id>" preference has a value.
   */
  public static boolean hasModuleShortcut(String appId) {

    appId = appId.replace(".zip", "");
    //如果app已经被卸载了(用户手机没安装)将module条目删除;  相当于自清洗
    if (!isAppInstalled(null, appId)) {
      removeModuleEntry(appId);
      return false;
    }

    return Preferences.getString("$module:" + appId, null) != null;
  }

  //used for module scanning - when it is detected that module is uninstalled remove it from preferences
  public static void removeModuleEntry(String appId) {
    // The prefix check guards the call, but remove always targets the exact key "$module:<id>".
    if(Preferences.hasKeyWithPrefix("$module:" + appId)) {
      Preferences.remove("$module:" + appId);
    }
  }

  public static ShortcutInfo buildShortcutInfo(String activityName, String app) {
    if (!isAppValid(app)) {
      if (app.equals("files")) {
        return null;
      }

      try {
        DialogUtils.showMessage(Localizer.getInstance().getString("@string/$msgBoxErrorBadObrolioAppShortcutError")
          + app);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }

    Logger.log(Logger.LogLevel.OTHER, TAG, "GENERATING SHORTCUT FOR : " + app);

    // The ACTION_SEND given to the constructor is replaced by the custom launch action; the app id
    // travels in EXTRA_TEXT, and SINGLE_TOP reuses StartActivity when it is already on top.
    Intent intent = new Intent(Intent.ACTION_SEND).
      setAction("com.obrolio.OBROLIO_LAUNCH_ACTION").
      setClassName(StorageManager.getInstance().getContext(), activityName).
      putExtra(Intent.EXTRA_TEXT, app).
      addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // A BitmapDrawable with no bitmap yields null, which moves on to the next fallback.
    BitmapDrawable drawable = (BitmapDrawable) Localizer.getInstance().getDrawable(new ObrolioApp(app), "@drawable/appIcon").getDrawable();
    Bitmap bitmap = drawable.getBitmap();
    if (bitmap == null) {
      drawable = (BitmapDrawable) Localizer.getInstance().getDrawable(new ObrolioApp(app), "@drawable/app_icon").getDrawable();
      bitmap = drawable.getBitmap();
    }


    File assetsFolder = AppFolders.getAssetsFolder(new ObrolioApp(app));
    if(bitmap == null) { //try to get fallback image
      // decodeFile returns null when the path cannot be decoded, and bitmap then stays null.
      Bitmap imgBitmap = BitmapFactory.decodeFile(AppFileManager.getFileExtension(assetsFolder.getAbsolutePath(), "image"));
      if(imgBitmap != null) {
        // Scales to a fixed 128x128 with filtering, without keeping the aspect ratio; a 256x128
        // image ends up squashed.
        bitmap = Bitmap.createScaledBitmap(imgBitmap, 128, 128, true);
      }
    }

    try {
      // Reports only when the context is a live Activity, and a failed report is swallowed so the
      // shortcut is still built.
      if (bitmap == null
        && StorageManager.getInstance().getContext() != null && StorageManager.getInstance().getContext() instanceof Activity && !((Activity) StorageManager.getInstance().getContext()).isDestroyed()) {
        ErrorReporter.report(StorageManager.getInstance().getContext(),
          "()", "Missing resource application icon that has same name as appId", Toast.LENGTH_LONG);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // May be null; the builder below then uses the app id as the label.
    String appName = Localizer.getInstance().getString(new ObrolioApp(app), "@string/appNameShortcut");

    try {
      if (appName == null
        && StorageManager.getInstance().getContext() != null && StorageManager.getInstance().getContext() instanceof Activity && !((Activity) StorageManager.getInstance().getContext()).isDestroyed()) {
        ErrorReporter.report(StorageManager.getInstance().getContext(),"()", "Missing resource application name that has same name as app appId in strings.xml", Toast.LENGTH_LONG);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }



    // The shortcut id is the app id. removeShortcut, enableShortcuts and the pinned-id lookups all
    // depend on this match.
    // Without appNameShortcut the app id is the label, and without a bitmap the shortcut has no
    // icon of its own.
    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(StorageManager.getInstance().getContext(), app)
      .setShortLabel(appName != null ? appName : app)
      .setLongLabel(appName != null ? appName : app);
    if (bitmap != null) {
      builder.setIcon(Icon.createWithBitmap(bitmap));
    }
    return builder
      .setIntent(intent)
      .build();
  }


  /**
   * Uses the same validation, launch intent and icon fallbacks as buildShortcutInfo, but sends
   * them as a legacy install broadcast. It returns true once the broadcast is sent, not when the
   * launcher accepts it.
   */
  private static boolean installLegacyShortcut(String activityName, String app) {
    if (!isAppValid(app)) {
      if (app.equals("files")) {
        return false;
      }

      try {
        DialogUtils.showMessage(Localizer.getInstance().getString("@string/$msgBoxErrorBadObrolioAppShortcutError")
          + app);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      return false;
    }

    Logger.log(Logger.LogLevel.OTHER, TAG, "GENERATING SHORTCUT FOR : " + app);


    Intent selectedIntent = new Intent(Intent.ACTION_SEND).setAction("com.obrolio.OBROLIO_LAUNCH_ACTION")
      .setClassName(StorageManager.getInstance().getContext(), activityName)
      .putExtra(Intent.EXTRA_TEXT, app)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    BitmapDrawable drawable = (BitmapDrawable) Localizer.getInstance().getDrawable(new ObrolioApp(app), "@drawable/appIcon").getDrawable();
    Bitmap bitmap = drawable.getBitmap();
    if (bitmap == null) {
      drawable = (BitmapDrawable) Localizer.getInstance().getDrawable(new ObrolioApp(app), "@drawable/app_icon").getDrawable();
      bitmap = drawable.getBitmap();
    }

    if (bitmap == null) {
      File assetsFolder = AppFolders.getAssetsFolder(new ObrolioApp(app));
      Bitmap imgBitmap = BitmapFactory.decodeFile(AppFileManager.getFileExtension(assetsFolder.getAbsolutePath(), "image"));
      if (imgBitmap != null) {
        bitmap = Bitmap.createScaledBitmap(imgBitmap, 128, 128, true);
      }
    }
    try {
      if (bitmap == null
        && StorageManager.getInstance().getContext() != null && StorageManager.getInstance().getContext() instanceof Activity && !((Activity) StorageManager.getInstance().getContext()).isDestroyed()) {
        ErrorReporter.report(StorageManager.getInstance().getContext(),
          "()", "Missing resource application icon that has same name as folder", Toast.LENGTH_LONG);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }



    String appName = Localizer.getInstance().getString(new ObrolioApp(app), "@string/appNameShortcut");

    try {
      if (appName == null
        && StorageManager.getInstance().getContext() != null && StorageManager.getInstance().getContext() instanceof Activity && !((Activity) StorageManager.getInstance().getContext()).isDestroyed()) {
        ErrorReporter.report(StorageManager.getInstance().getContext(),
          "()", "Missing resource application name that has same name as app folder in strings.xml", Toast.LENGTH_LONG);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    Intent intent = new Intent();
    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, selectedIntent);
    // Unlike buildShortcutInfo, the name does not fall back to the app id and may be null.
    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
    if (bitmap != null) {
      intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
    }
    // Asks the launcher not to add a second copy when one already exists.
    intent.putExtra("duplicate", false);
    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
    StorageManager.getInstance().getContext().sendBroadcast(intent);
    return true;
  }

  /**
   * On API 26 and above the id passed must equal the shortcut id, which is the app id without
   * ".zip". Older versions use a legacy uninstall broadcast.
   */
  public static void removeShortcut(String app) {
    if (isSdkAtLeast(Build.VERSION_CODES.O)) {
      ShortcutManager shortcutManager = StorageManager.getInstance().getContext().getSystemService(ShortcutManager.class);

      if (shortcutManager != null) {
        shortcutManager.removeDynamicShortcuts(Arrays.asList(app));
        //if shortcut has been pinned it will not be removed but disabled so it can still be activated from android shortcut interface
        shortcutManager.disableShortcuts(Arrays.asList(app));
      }
    }
    else {
      uninstallLegacyShortcut(app);
    }
  }

  /**
   * Removes a sub-app that is now installed as its own APK: its shortcut and its app folder.
   */
  public static void removeInstalledApp(String appId) {
    // A null id does nothing. Otherwise the shortcut is removed before the folder is deleted, and
    // deleteQuietly ignores a missing folder or a failed delete.
    if (appId == null) {
      return;
    }
    removeShortcut(appId);
    FileUtils.deleteQuietly(AppFolders.getAppFolder(new ObrolioApp(appId)));
  }

  private static void uninstallLegacyShortcut(String app) {
    Intent selectedIntent = new Intent(Intent.ACTION_SEND).setAction("com.obrolio.OBROLIO_LAUNCH_ACTION")
      .setClassName(StorageManager.getInstance().getContext(), StartActivity.class.getName())
      .putExtra(Intent.EXTRA_TEXT, app)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    File assetsFolder = AppFolders.getAssetsFolder(new ObrolioApp(app));
    Bitmap imgBitmap = BitmapFactory.decodeFile(AppFileManager.getFileExtension(assetsFolder.getAbsolutePath(), "image"));
    Bitmap bitmap = null;
    if (imgBitmap != null) {
      bitmap = Bitmap.createScaledBitmap(imgBitmap, 128, 128, true);
    }

    if (bitmap == null) {//try bitmap resource
      BitmapDrawable drawable = (BitmapDrawable) Localizer.getInstance().getDrawable("@drawable/" + app).getDrawable();
      bitmap = drawable.getBitmap();
    }

    String appName = Localizer.getInstance().getString(new ObrolioApp(app), "@string/appNameShortcut");

    Intent intent = new Intent();
    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, selectedIntent);
    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
    if (bitmap != null) {
      intent.putExtra("duplicate", false);
    }
    intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
    StorageManager.getInstance().getContext().sendBroadcast(intent);
  }

  /**
   * versionName of this package, or null if the package lookup fails.
   */
  public static String getVersionName() {
    try {
      return StorageManager.getInstance().getContext().getPackageManager().getPackageInfo(StorageManager.getInstance().getContext().getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * An app is valid when its layout folder has both start.xml and activity.xml, and the shared
   * strings.xml has an entry keyed by the app id; for example, app "demo" needs a "demo" string
   * there.
   */
  private static boolean isAppValid(String app) {


    File startScreenLayout = AppFolders.getLayoutFolder(new ObrolioApp(app)).getFile("start.xml");
    File mainScreenLayout = AppFolders.getLayoutFolder(new ObrolioApp(app)).getFile("activity.xml");


    if (!startScreenLayout.exists() || !mainScreenLayout.exists()) {
      return false;
    }

    File stringValues = AppFolders.getValuesFolder(null).getFile("strings.xml");
    boolean hasAppName = StringsXmlReader.readValue(stringValues, app) != null;
    if (!hasAppName) {
      return false;
    }

    return true;
  }

  /**
   * versionCode of this package, or -1 if the lookup fails.
   */
  public static int getVersionCode() {
    try {
      return StorageManager.getInstance().getContext().getPackageManager().getPackageInfo(StorageManager.getInstance().getContext().getPackageName(), 0).versionCode;
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return -1;
  }


  /**
   * Any exception, not only NameNotFoundException, counts as not installed.
   */
  public static boolean isPackageInstalled(final Context context, String pkgName) {
    final PackageManager pm = context.getPackageManager();
    try {
      pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
      return true;
    }
    catch (final Exception e) {
      return false;
    }

  }

  /**
   * Does nothing when the package has no launch intent; errors from startActivity are printed and
   * swallowed.
   */
  public static void launchApp(final Context context, String pkgName) {
    final PackageManager pm = context.getPackageManager();
    try {
      Intent launchIntent = pm.getLaunchIntentForPackage(pkgName);
      if (launchIntent != null) {
        context.startActivity(launchIntent);//null pointer check in case package name was not found
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static boolean isAlwaysEnabled() {
    // No state is consulted; the result is always true.
    return true;
  }

  /**
   * Unlike resolvePackageName, this does not map "$defaultApp" or "obrolioLauncher" to the launcher
   * package.
   */
  public static String getAppPackageName(String appName) {
    // For example, "chat" becomes "com.obrolio.chat" and "qaPaidTest" becomes
    // "com.obrolio.test.qaPaidTest".
    if (appName.equals("qaPaidTest")) {
      return "com.obrolio.test." + appName;
    }
    return "com.obrolio." + appName;
  }


  /**
   * @param context On calling app, can be {@code null}.
   * @param app     Obrolio app to be checked
   * @return {@code true} if the package of the app is installed
   */
  public static boolean isAppInstalled(Context context, String app) {
    // A null context falls back to the StorageManager context; getPackageInfo throws
    // NameNotFoundException for a missing package, which maps to false.
    Context ctx = (context == null) ? StorageManager.getInstance().getContext() : context;
    final PackageManager packageManager = ctx.getPackageManager();
    try {
      packageManager.getPackageInfo(resolvePackageName(app), PackageManager.GET_ACTIVITIES);
      return true;
    }
    catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * @param context On calling app, can be {@code null}. In case of null, default
   *                context is used.
   * @param app     A obrolio packaged app whose version will be retrieved.
   * @return The {@code versionCode} of the installed app package. In case that
   * app is not installed or cannot be read, {@code -1} is returned.
   */
  public static long getAppVersionCode(Context context, String app) {
    // Checks installation first, then reads versionCode again; the int is widened to long.
    Context ctx = (context == null) ? StorageManager.getInstance().getContext() : context;
    if(isAppInstalled(ctx, app)) {
      final PackageManager pm = ctx.getPackageManager();
      try {
        int versionCode = pm.getPackageInfo(resolvePackageName(app), PackageManager.GET_ACTIVITIES).versionCode;
        return versionCode;
      }
      catch (Exception e) {
        return -1;
      }
    }
    return -1;
  }

  /**
   * "$defaultApp" and "obrolioLauncher" both resolve to the main launcher package. "qaPaidTest"
   * sits under a separate test namespace, and every other app becomes "com.obrolio.<app>".
   */
  public static String resolvePackageName(String app) {
    // The match is exact, so "demo.zip" would resolve to "com.obrolio.demo.zip"; hasModuleShortcut
    // strips the suffix before calling here.
    if (app.equals("$defaultApp") || app.equals("obrolioLauncher"))//if there is marker that defaultApp loading is used - than load main launcher
    {
      return "com.obrolio";
    }

    return app.equals("qaPaidTest") ? "com.obrolio.test." + app
      : "com.obrolio." + app;
  }

  public static void uninstallPackage(Context context, String packageName) {
    // The "package:" URI with ACTION_DELETE opens the system uninstall prompt for that package;
    // unlike openMarketPage, no FLAG_ACTIVITY_NEW_TASK is added.
    Uri packageUri = Uri.parse("package:"+packageName);
    Intent uninstallIntent =
      new Intent(Intent.ACTION_DELETE, packageUri);
    context.startActivity(uninstallIntent);

  }

  /**
   * Opens the market page of the given package.
   * @param context of a calling app.
   * @param packageName name of the package to be viewed on the market.
   */
  public static void openMarketPage(Context context, String packageName) {
    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an Activity.
    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(marketIntent);
  }

  /**
   * The package comes from resolvePackageName, so "$defaultApp" launches the main package. A
   * missing launch intent becomes NameNotFoundException, which is caught below, so the call does
   * nothing.
   */
  public static void launchAppWithExtras(Context context, String app, Bundle args) {
    final PackageManager pm = context.getPackageManager();
    String packageName = resolvePackageName(app);
    try {
      Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
      if (launchIntent == null) {
        throw new PackageManager.NameNotFoundException();
      }
      // Boolean values stay booleans; every other value is sent as its toString, so an Integer 5
      // arrives as the string "5".
      for(String key: args.keySet()) { //有可能存参数不都是text格式的, 有boolean/
        if(args.get(key) instanceof Boolean) {
          launchIntent.putExtra(key, ((Boolean) args.get(key)).booleanValue());
        }
        else {

          launchIntent.putExtra(key, args.get(key).toString());
        }

      }
      // Adds the launcher category to the launch intent before starting it.
      launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      context.startActivity(launchIntent);//null pointer check in case package name was not found
    }
    catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

  }
}
