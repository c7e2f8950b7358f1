package com.obrolio.utils

import android.app.ActivityManager
import android.content.Context
import com.obrolio.ObrolioLauncherApplication

/**
 * RAM of the device, for the hardware-info command.
 */
class RamInfo {
    companion object {
        /**
         * Available and total RAM, e.g. "1024 MB / 3872 MB (low: false)".
         */
        fun describe(): String {
            val activityManager = ObrolioLauncherApplication.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // Integer division rounds down: 1610612735 bytes available shows as 1535 MB. lowMemory
            // is the system's own threshold flag.
            return "${memoryInfo.availMem / MB} MB / ${memoryInfo.totalMem / MB} MB (low: ${memoryInfo.lowMemory})"
        }

        /**
         * 1048576 bytes.
         */
        private const val MB = 1024L * 1024L
    }
}
