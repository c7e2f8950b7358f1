/*
 * Shows a screen that asks the user to move to a separately installed app, either through its
 * store page or by downloading and installing a package inside this app. onCreate binds storage,
 * sets the background, reads the "isAppStoreGoogle" and "appId" extras, and then hands off to one
 * of two setup methods that fill the text and the button. On the download path, the click
 * registers a download-complete receiver once and keeps it in a field that onDestroy unregisters.
 * Download callbacks relabel the button on the UI thread. onResume closes the screen once the app
 * for that id is installed.
 */
package com.obrolio.activities

import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.obrolio.R
import com.obrolio.entities.ObrolioApp
import com.obrolio.logging.Logger
import com.obrolio.localization.Localizer
import com.obrolio.storage.StorageManager
import com.obrolio.utils.AppUtils
import com.obrolio.utils.update.DownloadOtaManager
import com.obrolio.utils.update.UpdateStatesListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import org.apache.commons.lang3.StringEscapeUtils

class MigrateToApkActivity : AppCompatActivity() {

    companion object {
        private val className = MigrateToApkActivity::class.java.name
    }

    private var textView: MaterialTextView? = null
    private var actionButton: MaterialButton? = null
    /**
     * Non-null means a receiver is already registered; it is set at most once, by the download
     * path's button, and released in onDestroy.
     */
    private var downloadReceiver: BroadcastReceiver? = null

    /**
     * Stays null when the "appId" extra is missing.
     */
    private var appId: String? = null
    /**
     * Defaults to true, so a launch without the "isAppStoreGoogle" extra takes the store path.
     */
    private var googleStore: Boolean = true

    fun setDownloadReceiver(receiver: BroadcastReceiver?) {
        downloadReceiver = receiver
    }

    fun getDownloadReceiver(): BroadcastReceiver? {
        return downloadReceiver
    }

    fun getAppId(): String? {
        return appId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.migrate_to_apk)
        // Storage must be bound to this activity before Localizer lookups below; an existing
        // instance is repointed to this context instead of being created again.
        if (StorageManager.INSTANCE == null) {
            StorageManager.init(this)
        } else {
            StorageManager.attach(this)
        }
        // The background comes from the "$defaultApp" app, not from appId; a null result leaves
        // the window's default background in place.
        val background = Localizer.getInstance().getDrawable(ObrolioApp("\$defaultApp"), "@drawable/background")
        if (background != null) {
            window.setBackgroundDrawable(background.drawable)
        }

        googleStore = intent.getBooleanExtra("isAppStoreGoogle", true)
        intent.getStringExtra("appId")?.let {
            appId = it
        }
        textView = findViewById(R.id.migrateToApkText)
        actionButton = findViewById(R.id.migrateToApkButton)

        if (googleStore) {
            setupGoogleMigrate()
        } else {
            setupOtaMigrate()
        }

    }

    private fun setupGoogleMigrate() {
        // The localized template receives the target app's name through String.format; any
        // exception from the lookup or the formatting gives an empty title instead of a crash.
        val title = try {
            var text: String = Localizer.getInstance().getString("@string/\$migrateToApkTitleGoogle")
            text = String.format(text, Localizer.getInstance().getString(ObrolioApp(appId), "@string/appName"))
            text
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        // Turns literal escape sequences in the localized text into real characters before it is
        // parsed as HTML; flag 0 is the legacy HTML mode.
        val fixedTitle = StringEscapeUtils.unescapeJava(title)

        textView?.text = HtmlCompat.fromHtml(fixedTitle, 0)
        actionButton?.text = Localizer.getInstance().getString("@string/\$migrateToApkButtonProceed")
        actionButton?.setOnClickListener {
            // Store package name is the fixed prefix plus the app id, e.g. appId "tasks" opens
            // "com.obrolio.tasks"; a null id yields "com.obrolio.null".
            AppUtils.openMarketPage(this, "com.obrolio.${getAppId()}")
        }
    }

    private fun setupOtaMigrate() {
        val title = try {
            var text: String = Localizer.getInstance().getString("@string/\$migrateToApkTitleOta")
            text = String.format(text, Localizer.getInstance().getString(ObrolioApp(appId), "@string/appName"))
            text
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        val fixedTitle = StringEscapeUtils.unescapeJava(title)

        textView?.text = HtmlCompat.fromHtml(fixedTitle, 0)
        actionButton?.text = Localizer.getInstance().getString("@string/\$migrateToApkButtonStart")
        // During a download the label moves through checking, downloading and installing, so the
        // same button shows progress.
        actionButton?.setOnClickListener { button: View ->
            val updateCallback = object: UpdateStatesListener {
                // These callbacks are wrapped in runOnUiThread because they may arrive off the
                // main thread, and views may only be touched on it.
                override fun onDownloadStart() {
                    runOnUiThread { (button as MaterialButton).text = Localizer.getInstance().getString("@string/\$migrateToApkButtonDownloading") }
                }

                override fun onInstallStart() {
                    runOnUiThread { (button as MaterialButton).text = Localizer.getInstance().getString("@string/\$migrateToApkButtonInstalling") }
                }
            }

            // When the permission check returns false, this click does nothing further.
            if (DownloadOtaManager.checkPermissions(this)) {
                // Repeated taps reuse the receiver that is already registered, so onDestroy has
                // exactly one receiver to unregister.
                if (getDownloadReceiver() == null) {
                    setDownloadReceiver(DownloadOtaManager.registerDownloadCompleteReceiver(this, updateCallback))
                }

                // Without an app id, the receiver is still registered but no download check
                // starts.
                getAppId()?.let {
                    Logger.log(Logger.LogLevel.EXCEPTION, className, "Starting app download check for $it")
                    (button as MaterialButton).text = Localizer.getInstance().getString("@string/\$migrateToApkButtonChecking")
                    DownloadOtaManager.check(this)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This also runs on the first show, so an app that is already installed closes the screen
        // at once; returning from the store or the installer ends the flow the same way.
        if (AppUtils.isAppInstalled(this, intent.getStringExtra("appId"))) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the download path registers a receiver; on the store path this field stays null.
        downloadReceiver?.let {
            unregisterReceiver(it)
        }
    }
}
