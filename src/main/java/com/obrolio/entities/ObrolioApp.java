package com.obrolio.entities;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;

/**
 * A sub-app by id; it lives under files/apps/&lt;id&gt; ("$defaultApp" is the launcher's own
 * screens). Its name is the id and it is never an APK.
 */
public class ObrolioApp extends AgAppAndroid {
    private final String appId;

    public ObrolioApp(String appId) {
        this.appId = appId;
        // The parent's name is kept in step too, though getName below always answers the id.
        setName(appId);
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public String getName() {
        // This stays the id even if setName is called later with another name.
        return appId;
    }

    @Override
    public boolean isApk() {
        return false;
    }
}
