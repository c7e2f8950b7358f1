package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The backend's APK repository: its base URL (APKs at &lt;url&gt;apks/&lt;name&gt;.apk) and the
 * store it stands for ("obrolio" or the Play Store).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {

    /**
     * "apks/<name>.apk" is appended directly, so the URL needs its trailing separator.
     */
    private String apkRepoUrl;
    private String apkRepoAppStoreToUse;

    public String getApkRepoUrl() {
        return apkRepoUrl;
    }

    public void setApkRepoUrl(String apkRepoUrl) {
        this.apkRepoUrl = apkRepoUrl;
    }

    public String getApkRepoAppStoreToUse() {
        return apkRepoAppStoreToUse;
    }

    public void setApkRepoAppStoreToUse(String apkRepoAppStoreToUse) {
        this.apkRepoAppStoreToUse = apkRepoAppStoreToUse;
    }
}
