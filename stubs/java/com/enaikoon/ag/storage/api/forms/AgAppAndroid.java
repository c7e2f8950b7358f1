/*
 * Stand-in for the maker's storage library form AgAppAndroid: one of a user's apps (name, version,
 * APK or zip, installed, file name, minimum launcher version, display names per language), a plain
 * data class that Jackson reads and writes. Two apps are equal when their names are.
 */
package com.enaikoon.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AgAppAndroid {
    private String name;
    private String version;
    private boolean apk;
    private boolean isInstalled;
    private String filename;
    private String minLauncherVersion;
    /** Language code (e.g. "en", "de") -> display name. */
    private Map<String, String> displayNames;

    public AgAppAndroid() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isApk() {
        return apk;
    }

    public void setApk(boolean apk) {
        this.apk = apk;
    }

    public boolean getIsInstalled() {
        return isInstalled;
    }

    public void setIsInstalled(boolean isInstalled) {
        this.isInstalled = isInstalled;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMinLauncherVersion() {
        return minLauncherVersion;
    }

    public void setMinLauncherVersion(String minLauncherVersion) {
        this.minLauncherVersion = minLauncherVersion;
    }

    public Map<String, String> getDisplayNames() {
        return displayNames;
    }

    public void setDisplayNames(Map<String, String> displayNames) {
        this.displayNames = displayNames;
    }

    /**
     * The display name for the locale's language; the app name when there is none.
     */
    public String getDisplayNameByLocale(Locale locale) {
        String displayName = displayNames == null ? null : displayNames.get(locale.getLanguage());
        return displayName != null ? displayName : name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AgAppAndroid)) {
            return false;
        }
        return Objects.equals(name, ((AgAppAndroid) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
