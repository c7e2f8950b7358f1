package com.obrolio.services.tasks;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.services.SerialService;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a serial number from the serial server: GETs the url on the application's executor
 * and hands the trimmed response body to SerialService.onSerialReceived.
 */
public class ImeiRequest {
    private static final String TAG = ImeiRequest.class.getName();

    private final String url;
    private final SerialService serialService;

    public ImeiRequest(String url, SerialService serialService) {
        this.url = url;
        this.serialService = serialService;
    }

    public void execute() {
        // Runs on the application's executor, so onSerialReceived is called off the UI thread.
        ObrolioLauncherApplication.getExecutor().execute(() -> {
            Request request = new Request.Builder().url(url).get().build();
            try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()) {
                // Any 2xx counts here; on failure it only logs, and nothing is delivered.
                if (!response.isSuccessful()) {
                    Logger.log(Logger.LogLevel.SERVICE, TAG, "serial request failed: HTTP " + response.code());
                    return;
                }
                // Trimmed so that surrounding whitespace such as a trailing newline is not part of
                // the serial; an empty body is passed on as "".
                serialService.onSerialReceived(response.body().string().trim());
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.SERVICE, TAG, "serial request failed: " + e.getMessage());
            }
        });
    }
}
