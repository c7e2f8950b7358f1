package com.obrolio;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.localization.Localizer;
import com.obrolio.logging.Logger;
import com.obrolio.services.EmailService;
import com.obrolio.services.android.ObrolioService;
import com.obrolio.utils.DateUtils;
import com.obrolio.utils.Preferences;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * The launcher's Application. Holds the process-wide pieces: the running ObrolioApp, one executor
 * for background tasks, one HTTP client, the JSON mapper and the chosen language. Starts and stops
 * the e-mail and background services.
 */
public class ObrolioLauncherApplication extends Application {
    private static final String TAG = "ObrolioLauncherApplication";

    /**
     * Set in onCreate. The static helpers that use it (startObrolioService, releaseServices,
     * applyLocale) must run after that.
     */
    public static ObrolioLauncherApplication instance;
    public static ObjectMapper objectMapper;

    /**
     * This is a cached pool. Idle threads are reused, and new ones are made as needed, so a task
     * never waits for a free thread.
     */
    private static final Executor executor = Executors.newCachedThreadPool();
    private static OkHttpClient httpClient;

    private ObrolioApp currentApp;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        objectMapper = new ObjectMapper();
        // Unknown JSON fields are skipped instead of failing the read, so data with extra fields
        // still maps.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static ObrolioLauncherApplication getInstance() {
        return instance;
    }

    /**
     * The app whose screens are shown; null when none is set.
     */
    public ObrolioApp getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(ObrolioApp obrolioApp) {
        currentApp = obrolioApp;
        Logger.log(Logger.LogLevel.INFO, TAG, "current app: " + (obrolioApp == null ? null : obrolioApp.getAppId()));
    }

    /**
     * True while a sub-app (not the launcher's own screens) is running.
     */
    public static void setCustomAppMode(boolean enabled) {
        Logger.log(Logger.LogLevel.INFO, TAG, "custom app mode: " + enabled);
    }

    public static void onLauncherPaused() {
        setLauncherState("paused");
    }

    public static void onLauncherResumed() {
        setLauncherState("resumed");
    }

    public static void onLauncherDestroyed() {
        setLauncherState("destroyed");
    }

    /**
     * "paused", "resumed" or "destroyed"; only logged.
     */
    private static void setLauncherState(String state) {
        Logger.log(Logger.LogLevel.APPLICATION_LIFECYCLE, TAG, "launcher " + state);
    }

    public static void startEmailService(Context context) {
        context.startService(new Intent(context, EmailService.class));
    }

    public static void startObrolioService() {
        instance.startService(new Intent(instance, ObrolioService.class));
    }

    public static void releaseServices() {
        instance.stopService(new Intent(instance, EmailService.class));
        instance.stopService(new Intent(instance, ObrolioService.class));
    }

    public static Executor getExecutor() {
        return executor;
    }

    /**
     * The client is built once, on first use. The method is synchronized so two first callers
     * cannot each build one.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder().build();
        }
        return httpClient;
    }

    /**
     * The chosen language code (PREF_KEY_LOCALE), the default locale's code while none is chosen.
     */
    public static String getLanguage() {
        String code = Preferences.getString("PREF_KEY_LOCALE", "");
        // An empty stored code means no language was chosen.
        return code.equals("") ? Localizer.DEFAULT_LOCALE.getCode() : code;
    }

    public static Locale currentLocale() {
        return toLocale(getLanguage());
    }

    /**
     * Makes the given language code the default Locale and the resources' locale.
     */
    public static void applyLocale(String code) {
        Locale locale = toLocale(code);
        // The default is set too, so code that formats with Locale.getDefault matches the
        // resources.
        Locale.setDefault(locale);
        Resources resources = instance.getResources();
        // A copy is changed, so the resources' own configuration object is not edited in place.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        Logger.log(Logger.LogLevel.INFO, TAG, "locale applied: " + locale);
    }

    /**
     * The Locale of a language code: DateUtils.LOCALES' entry, else a plain Locale of that code.
     */
    public static Locale toLocale(String code) {
        Locale locale = DateUtils.LOCALES.get(code);
        // A code with no entry in DateUtils.LOCALES, for example "xx", gives new Locale("xx").
        return locale != null ? locale : new Locale(code);
    }
}
