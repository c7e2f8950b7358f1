package com.obrolio.storage.database;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;

/**
 * A row of the users table: id, name, password, NFC code, company and the user's JSON as the
 * backend sent it.
 */
public class UserRecord {
    private static final String TAG = UserRecord.class.getName();

    private final String userId;
    private final String userName;
    private final String password;
    private final String nfc;
    private final String company;
    private final String json;

    UserRecord(String userId, String userName, String password, String nfc, String company, String json) {
        this.userId = userId;
        this.userName = userName;
        this.password = password;
        this.nfc = nfc;
        this.company = company;
        this.json = json;
    }

    /**
     * @return the user parsed from the stored JSON, or null when it does not parse
     */
    public AgUserAndroid toAgUser() {
        try {
            return ObrolioLauncherApplication.objectMapper.readValue(json, AgUserAndroid.class);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.DATABASE, TAG, "Stored user " + userId + " does not parse: " + e.getMessage());
            return null;
        }
    }
}
