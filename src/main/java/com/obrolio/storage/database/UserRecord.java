package com.obrolio.storage.database;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;

/**
 * A row of the users table, as far as it is read: the id and the user's JSON as the backend sent
 * it.
 */
public class UserRecord {
    private static final String TAG = UserRecord.class.getName();

    private final String userId;
    private final String json;

    UserRecord(String userId, String json) {
        this.userId = userId;
        this.json = json;
    }

    /**
     * @return the user parsed from the stored JSON, or null when it does not parse
     */
    public AgUserAndroid toAgUser() {
        try {
            // Any failure, including missing or malformed JSON, yields null and a log line, never
            // an exception.
            return ObrolioLauncherApplication.objectMapper.readValue(json, AgUserAndroid.class);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.DATABASE, TAG, "Stored user " + userId + " does not parse: " + e.getMessage());
            return null;
        }
    }
}
