package com.obrolio.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.logging.Logger;
import com.obrolio.web.ApiRequest;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Backend login. Blocking, so it runs off the UI thread.
 *
 * POST api/sso/login      body {"user":"...","password":"..."}
 * POST api/sso/login/nfc  body {"nfc":"..."}
 * Answer 200 {"ticket":"...","userId":"..."}; any other answer is a failed login.
 *
 * On success the ticket and user id are set on the given SsoUser; on failure it is returned
 * unchanged (ticket null).
 */
public class SsoLogin {
    private static final String TAG = SsoLogin.class.getName();
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static SsoUser loginWithPassword(SsoUser ssoUser, LoginData loginData) {
        Map<String, String> body = new HashMap<>();
        // A null user or password stays in the map and is written as JSON null.
        body.put("user", loginData.getUser());
        body.put("password", loginData.getPassword());
        return login(ssoUser, "api/sso/login", body);
    }

    public static SsoUser loginWithNfc(SsoUser ssoUser, LoginData loginData) {
        Map<String, String> body = new HashMap<>();
        body.put("nfc", loginData.getNfc());
        return login(ssoUser, "api/sso/login/nfc", body);
    }

    private static SsoUser login(SsoUser ssoUser, String path, Map<String, String> body) {
        try {
            String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(body);
            Request request = new Request.Builder()
                    .url(ApiRequest.create(path).getUrl())
                    .addHeader("Accept", "application/json")
                    .post(RequestBody.create(JSON_MEDIA_TYPE, json))
                    .build();
            // Blocking call; try-with-resources closes the response on every path, the early
            // return included.
            try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()) {
                // Only exactly 200 counts; 201 or 204, for example, is a failed login.
                if (response.code() != 200) {
                    Logger.log(Logger.LogLevel.CONNECTION, TAG, "SSO login failed: " + response.code());
                    // The SsoUser comes back unchanged, so callers test getTicket() for null.
                    return ssoUser;
                }
                JsonNode answer = ObrolioLauncherApplication.objectMapper.readTree(response.body().string());
                // asText(null) yields null for a missing or JSON-null field, so a 200 without
                // "ticket" still leaves the ticket null.
                ssoUser.setTicket(answer.path("ticket").asText(null));
                ssoUser.setUserId(answer.path("userId").asText(null));
                Logger.log(Logger.LogLevel.CONNECTION, TAG, "SSO login success, user " + ssoUser.getUserId());
            }
        } catch (Exception e) {
            // Serialization, network and parse errors are logged and never thrown; the caller gets
            // its SsoUser back.
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "SSO login failed: " + e.getMessage());
        }
        return ssoUser;
    }
}
