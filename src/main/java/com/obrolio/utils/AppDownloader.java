package com.obrolio.utils;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageManager;
import com.obrolio.web.ApiRequest;

import org.apache.commons.io.FileUtils;

import java.io.File;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a sub-app's package (GET api/apps/&lt;name&gt;.zip, a zip of the app folder's content)
 * into the "system" store, as the entry &lt;system store&gt;/&lt;name&gt; that AppStorage.install and
 * AppImporter.importApp read. Blocking: the package is there when it returns.
 */
public class AppDownloader {
    private static final String TAG = AppDownloader.class.getName();

    public static void download(AgAppAndroid app) {
        Request request = new Request.Builder()
                .url(ApiRequest.create("api/apps/" + app.getName() + ".zip").getUrl())
                .build();
        // execute() blocks the calling thread; try-with-resources closes the response and its
        // body.
        try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()) {
            // Any code but 200, including other 2xx codes, is a failure and leaves an existing
            // entry untouched.
            if (response.code() != 200) {
                Logger.log(Logger.LogLevel.CONNECTION, TAG, "Download of " + app.getName() + " failed: " + response.code());
                return;
            }
            File entry = StorageManager.getInstance().getStorage("system").getApp(app.getName());
            // Overwrites the entry, creating parent folders as needed.
            FileUtils.copyInputStreamToFile(response.body().byteStream(), entry);
            Logger.log(Logger.LogLevel.CONNECTION, TAG, "Downloaded " + app.getName() + " (" + entry.length() + " bytes)");
        } catch (Exception e) {
            // Failures are only logged; the caller cannot tell them from success.
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Download of " + app.getName() + " failed: " + e.getMessage());
        }
    }
}
