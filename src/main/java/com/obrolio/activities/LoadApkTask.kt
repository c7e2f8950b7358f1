package com.obrolio.activities

import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.Apk
import com.obrolio.utils.update.DownloadOtaManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the running app's APK configuration from the backend, on the IO dispatcher.
 */
class LoadApkTask {
    suspend operator fun invoke(): Apk? = withContext(Dispatchers.IO) {
        // Precondition: a current app is set. A null getCurrentApp() throws here.
        DownloadOtaManager.getConfigurationInfo(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())
    }
}
