package com.obrolio.utils.update;

/**
 * Progress of an OTA APK update: the download started, then the installer.
 */
public interface UpdateStatesListener {

    void onDownloadStart();

    void onInstallStart();
}
