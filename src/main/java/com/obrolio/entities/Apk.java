package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * APK configuration of an app (the launcher's own in the asset com.obrolio.json, a sub-app's from
 * the backend): its app id, the store that serves it ("obrolio" or the Play Store), the APK file
 * name in the repository and its build properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Apk {

    private String obrolioApplicationId;
    private String appStoreToUse;
    private String apkName;
    /**
     * This is null when the JSON has no properties object. Unknown fields are dropped here and in
     * Properties.
     */
    private Properties properties;

    public String getObrolioApplicationId() {
        return obrolioApplicationId;
    }

    public void setObrolioApplicationId(String obrolioApplicationId) {
        this.obrolioApplicationId = obrolioApplicationId;
    }

    public String getAppStoreToUse() {
        return appStoreToUse;
    }

    public void setAppStoreToUse(String appStoreToUse) {
        this.appStoreToUse = appStoreToUse;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Build properties, all as text.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Properties {

        private String version;
        /**
         * versionCode is text, e.g. "10" and "9". Parse it before comparing, because as text "10"
         * sorts before "9".
         */
        private String versionCode;
        private String environment;
        private String targetSdk;
        private String buildDateTime;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        public String getEnvironment() {
            return environment;
        }

        public void setEnvironment(String environment) {
            this.environment = environment;
        }

        public String getTargetSdk() {
            return targetSdk;
        }

        public void setTargetSdk(String targetSdk) {
            this.targetSdk = targetSdk;
        }

        public String getBuildDateTime() {
            return buildDateTime;
        }

        public void setBuildDateTime(String buildDateTime) {
            this.buildDateTime = buildDateTime;
        }
    }
}
