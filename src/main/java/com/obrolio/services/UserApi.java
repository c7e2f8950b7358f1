package com.obrolio.services;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.inviu.ag.user.UserDeviceNetworkHistory;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Fetches the backend user (api/ag/user...): POST with the SSO ticket as Authorization and the
 * device's network history as JSON body; the answer is the AgUserAndroid JSON. Blocking, so it
 * runs off the UI thread.
 */
public class UserApi {
    private static final String TAG = UserApi.class.getName();
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * @return the user, or null when the request fails or is refused
     */
    public static AgUserAndroid fetchUser(String url, UserDeviceNetworkHistory history, String ticket) {
        try {
            // A serialization error of history ends in the catch below and returns null, like a
            // failed request.
            String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(history);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Accept", "application/json")
                    .addHeader("Authorization", ticket)
                    .post(RequestBody.create(JSON_MEDIA_TYPE, json))
                    .build();
            try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()) {
                // Only exactly 200 is accepted; every other status, other 2xx included, returns
                // null.
                if (response.code() != 200) {
                    Logger.log(Logger.LogLevel.CONNECTION, TAG, "User fetch failed: " + response.code());
                    return null;
                }
                // A body that is not valid JSON throws here and returns null through the catch.
                return ObrolioLauncherApplication.objectMapper.readValue(response.body().string(), AgUserAndroid.class);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "User fetch failed: " + e.getMessage());
            return null;
        }
    }
}
