/*
 * Builds every on-device path the launcher uses, as AppDirectory values rooted in internal files,
 * the app's databases directory, or the external cache and files directories. The roots are read
 * from the application instance once, when this object is first touched, so that instance must
 * already exist at that point. Per-app folders sit under apps/<appId>, either for a given
 * ObrolioApp or for whichever app is current at call time; user data sits under the external
 * cache's apps/<appId>/userData. Most getters only compose paths; getPhotoFolder and
 * getHeapDumpsFolder also create their folder, and the external getters throw when the external
 * root is unavailable.
 */
package com.obrolio.io

import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.ObrolioApp
import com.obrolio.utils.DeviceInfo.Density

object AppFolders {
    /**
     * Exposes the object itself as a static field for Java callers.
     */
    @JvmField val instance = this

    /**
     * Built by string concatenation, giving <dataDir>/databases.
     */
    private val databaseFolder =
        ObrolioLauncherApplication.getInstance().applicationInfo.dataDir + "/databases"
    private val BASE_FOLDER = ObrolioLauncherApplication.getInstance().filesDir.absolutePath
    /**
     * Same path as BASE_FOLDER, so getCouchDbFolder and getBaseFolder point to one directory.
     */
    private val COUCH_DB_PATH_FOLDER = ObrolioLauncherApplication.getInstance().filesDir.absolutePath
    /**
     * Null when the platform reports no external cache or files directory; the private getters
     * below check this on each call.
     */
    private val externalCacheFolder = ObrolioLauncherApplication.getInstance().externalCacheDir?.absolutePath
    private val externalFilesFolder =
        ObrolioLauncherApplication.getInstance().getExternalFilesDir(null)?.absolutePath

    @JvmStatic
    fun getBaseFolder(): AppDirectory {
        return AppDirectory(BASE_FOLDER)
    }

    @JvmStatic
    fun getAppsFolder(): AppDirectory {
        return getBaseFolder().child("apps")
    }

    @JvmStatic
    fun getTmpFolder(): AppDirectory {
        // The "$" is escaped, so the folder is literally named "$tmp".
        return getBaseFolder().child("\$tmp")
    }

    fun getConfigurationSetFolder(): AppDirectory {
        // Lives inside the apps folder, so listAppIds also returns "$configSets" when this folder
        // exists.
        return getAppsFolder().child("\$configSets")
    }

    /**
     * Variants without a ObrolioApp resolve against whichever app is running at call time, so
     * results change when the running app changes.
     */
    fun getRunningAppFolder(): AppDirectory {
        return getAppsFolder().child(ObrolioLauncherApplication.getInstance().currentApp.getAppId())
    }

    @JvmStatic
    fun getAppFolder(obrolioApp: ObrolioApp): AppDirectory {
        return getAppsFolder().child(obrolioApp.getAppId())
    }

    fun getControlFolder(): AppDirectory {
        return getRunningAppFolder().child("control")
    }

    fun getControlFolder(obrolioApp: ObrolioApp): AppDirectory {
        return getAppFolder(obrolioApp).child("control")
    }

    fun getDatabaseFolder(): AppDirectory {
        return getRunningAppFolder().child("database")
    }

    fun getDatabaseFolder(obrolioApp: ObrolioApp): AppDirectory {
        return getAppFolder(obrolioApp).child("database")
    }

    fun getAssetsFolder(): AppDirectory {
        return getRunningAppFolder().child("assets")
    }

    @JvmStatic
    fun getAssetsFolder(obrolioApp: ObrolioApp): AppDirectory {
        return getAppFolder(obrolioApp).child("assets")
    }

    fun getDatabasesFolder(): AppDirectory {
        return AppDirectory(databaseFolder)
    }

    fun getCouchDbFolder(): AppDirectory {
        return AppDirectory(COUCH_DB_PATH_FOLDER)
    }

    @JvmStatic
    fun getSettingsFolder(): AppDirectory {
        return getRunningAppFolder().child("settings")
    }

    fun getSettingsFolder(obrolioApp: ObrolioApp): AppDirectory {
        return getAppFolder(obrolioApp).child("settings")
    }

    @JvmStatic
    fun getValuesFolder(qualifier: String?): AppDirectory {
        // A qualifier of "en" gives values-en; a null qualifier gives the plain values folder.
        val qualifierString = if (qualifier != null) "-$qualifier" else ""
        return getRunningAppFolder().child("values$qualifierString")
    }

    fun getValuesFolder(obrolioApp: ObrolioApp, qualifier: String?): AppDirectory {
        val qualifierString = if (qualifier != null) "-$qualifier" else ""
        return getAppFolder(obrolioApp).child("values$qualifierString")
    }

    fun getLayoutFolder(): AppDirectory {
        return getRunningAppFolder().child("layout")
    }

    @JvmStatic
    fun getLayoutFolder(obrolioApp: ObrolioApp): AppDirectory {
        return getAppFolder(obrolioApp).child("layout")
    }

    fun getDrawableFolder(obrolioApp: ObrolioApp, densityQualifier: Density): AppDirectory {
        // The folder name is "drawable-" plus the density's label.
        return getAppFolder(obrolioApp).child("drawable-${densityQualifier.label}")
    }

    private fun getExternalCacheFolder(): AppDirectory {
        // Throwing here means every external path, including user data, debug and command folders,
        // fails the same way when external storage is missing.
        if (externalCacheFolder == null) {
            throw RuntimeException("external cache folder does not exist")
        }

        return AppDirectory(externalCacheFolder)
    }

    private fun getExternalFilesFolder(): AppDirectory {
        if (externalFilesFolder == null) {
            throw RuntimeException("external files folder does not exist")
        }

        return AppDirectory(externalFilesFolder)
    }

    private fun getExternalAppsFolder(): AppDirectory {
        return getExternalCacheFolder().child("apps")
    }

    @JvmStatic
    fun getRunningAppExternalFolder(): AppDirectory {
        // Resolved against the current app on each call, like getRunningAppFolder.
        return getExternalAppsFolder().child(ObrolioLauncherApplication.getInstance().currentApp.getAppId())
    }

    fun getUserDataFolder(): AppDirectory {
        return getRunningAppExternalFolder().child("userData")
    }


    /**
     * @return folder for camera photos
     */
    fun getPhotoFolder(): AppDirectory {
        // Checks and then creates the folder, so callers get a folder that already exists; the
        // sibling user-data getters return paths only.
        if (!getUserDataFolder().child("photo").exists()) {
            getUserDataFolder().createChild("photo")
        }
        return getUserDataFolder().child("photo")
    }

    /**
     * @return folder for camera videos
     */
    fun getVideoFolder(): AppDirectory {
        return getUserDataFolder().child("video")
    }

    /**
     * @return folder for signatures
     */
    fun getSignatureFolder(): AppDirectory {
        return getUserDataFolder().child("signature")
    }

    /**
     * @return folder for audio recordings
     */
    fun getAudioFolder(): AppDirectory {
        return getUserDataFolder().child("audio")
    }

    /**
     * @return folder for file attachments
     */
    fun getAttachmentsFolder(): AppDirectory {
        return getUserDataFolder().child("attachments")
    }

    fun getDebugFolder(): AppDirectory {
        return getExternalFilesFolder().child("debug")
    }

    @JvmStatic
    fun getCrashReportsFolder(): AppDirectory {
        return getDebugFolder().child("crashReports")
    }

    @JvmStatic
    fun getCommandFolder(): AppDirectory {
        return getExternalCacheFolder().child("command")
    }

    fun getMiscFolder(): AppDirectory {
        return getExternalCacheFolder().child("misc")
    }

    @JvmStatic
    fun listAppIds(): List<String> {
        // Each child's name is taken as an app id; a null listing yields an empty list.
        val appFolders = getAppsFolder().listFiles()
        if (appFolders != null) {
            return appFolders.map {it.name}
        }

        return ArrayList()
    }

    @JvmStatic
    fun getHeapDumpsFolder(): AppDirectory {
        // Created on first request, in the same way as the photo folder.
        if (!getDebugFolder().child("heapdumps").exists()) {
            getDebugFolder().createChild("heapdumps")
        }
        return getDebugFolder().child("heapdumps")
    }

    fun getApkFolder(): AppDirectory {
        // Kept under the external files directory, so this call throws when that directory is
        // unavailable.
        return getExternalFilesFolder().child("apk")
    }
}
