/*
 * Splash-screen entry activity that prepares the launcher and then sends the user to
 * LayoutActivity, SignUpActivity or MigrateToApkActivity. onCreate runs the synchronous setup: the
 * OTA dialog check, kiosk window flags, the initializers, picking the running app id from intent
 * extras, storage, configuration sets and legacy migration. onResume then gates startup behind
 * runtime permissions, the atLaunch preference and the unknown-sources setting, and permission or
 * picker callbacks re-enter through runStartupFlow. The fields appId, launchHandled and
 * sharedFolderPrompted carry state between these callbacks. Whether a key prefixed
 * PREF_KEY_VIRGIN_LAUNCHER exists decides the first-run paths: sign-up, legacy migration, the
 * progress dialog and the unknown-sources request.
 */
package com.obrolio.activities

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.R
import com.obrolio.entities.Apk
import com.obrolio.entities.ObrolioApp
import com.obrolio.io.AppFileManager
import com.obrolio.io.AppFolders
import com.obrolio.logging.ErrorReporter
import com.obrolio.logging.Logger
import com.obrolio.receivers.BroadcastedIntentEventListener
import com.obrolio.receivers.BroadcastsIntentHandler
import com.obrolio.receivers.IntentBroadcastReceiverGateway
import com.obrolio.localization.Localizer
import com.obrolio.resources.StartupTasks
import com.obrolio.services.KioskService
import com.obrolio.services.ServiceHolder
import com.obrolio.services.ServiceInitializer
import com.obrolio.startup.StartupChecker
import com.obrolio.storage.ConfigurationSetHandler
import com.obrolio.storage.DataSetup
import com.obrolio.storage.StorageManager
import com.obrolio.storage.apps.AppRemover
import com.obrolio.storage.database.DatabaseInitializer
import com.obrolio.storage.database.DatabaseState
import com.obrolio.storage.database.MigrationChecker
import com.obrolio.utils.AppUtils
import com.obrolio.utils.BugReportHandler
import com.obrolio.utils.DialogUtils
import com.obrolio.utils.PermissionUtils
import com.obrolio.utils.Preferences
import com.obrolio.utils.SystemInitializer
import com.obrolio.utils.crypto.CoreInitializer
import com.obrolio.utils.update.DownloadOtaManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * StartActivity handles the app startup, will decide where to navigate from here
 */
class StartActivity : AppCompatActivity(), BroadcastedIntentEventListener {
	/**
	 * Parent of both scopes, so the single cancel in onDestroy stops coroutines started on either
	 * the main or the IO dispatcher.
	 */
	private val job = Job()
	private val mainScope = CoroutineScope(Dispatchers.Main + job)
	private val ioScope = CoroutineScope(Dispatchers.IO + job)
	/**
	 * Created on first registration and reused afterwards, so repeated onCreate/onResume calls
	 * share one gateway.
	 */
	private var broadcastGateway: IntentBroadcastReceiverGateway? = null

	companion object {
		private val TAG = StartActivity::class.simpleName
	}

	/**
	 * Set at the start of the runStartupFlow coroutine so that later onResume, permission or
	 * activity-result callbacks do not run the flow a second time; it is reset to false only in
	 * the shared-folder branch.
	 */
	private var launchHandled = false
	/**
	 * Keeps the shared-folder dialog from being shown again when onResume re-enters runStartupFlow
	 * while the folder picker is still pending.
	 */
	private var sharedFolderPrompted = false
	/**
	 * Chosen in onCreate and read later by the configuration loading, APK migration, sign-up and
	 * launch steps; it is also written to the "aa" preference.
	 */
	private var appId: String? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		CoreInitializer.initialize()

		Logger.log(
			Logger.LogLevel.ACTIVITY,
			TAG,
			"onCreate()"
		)
		Logger.log(
			Logger.LogLevel.APPLICATION_LIFECYCLE,
			TAG,
			"start"
		)

		//without the phone state permission the OTA repository is checked and an update dialog may be shown
		if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
			// If the update dialog is started, the activity finishes before any content view or
			// initializer runs.
			DownloadOtaManager.checkAndStoreOTARepoUsed(this)
			if (DownloadOtaManager.startUpdateDialog(this)) {
				finish()
				return
			}
		}

		//reset the cached database state
		DatabaseState.cachedState = null
		// requestWindowFeature must come before setContentView, otherwise Android throws, so the
		// kiosk check has to stay above the layout inflation.
		if (KioskService.isKioskModeActive(this)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE)
			window.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
			)
		}

		setContentView(R.layout.act_main_splash)
		supportActionBar?.hide()
		SystemInitializer.initialize()

		ServiceInitializer.initialize()

		if (AppUtils.isAlwaysEnabled()) {
			//close all other instances
			BroadcastsIntentHandler.close()
			// This activity is the listener, so newBroadcastIntentArrived receives removal
			// broadcasts sent by other launcher instances.
			registerBroadcastReceiver()
			BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this)
		}
		// atLaunch is persisted in preferences rather than kept per intent; while it is true,
		// onResume and onRequestPermissionsResult return before runStartupFlow.
		if (intent.getStringExtra("automation") != null) {
			Preferences.putBoolean(
				"atLaunch",
				true
			)
		}
		// Checked only after atLaunch has been written and the receiver registered, so those side
		// effects still happen when the activity closes at once.
		if (shouldFinishEarly()) {
			finish()
			return
		}
		// The app id comes from EXTRA_TEXT first and then newRootPath; for example, EXTRA_TEXT "x"
		// with newRootPath "y" gives appId "x". With neither extra, it falls back to the literal
		// "$defaultApp".
		if (AppUtils.isAlwaysEnabled()) {
			//determine the app id from the intent
			var whichApp = intent.getStringExtra(Intent.EXTRA_TEXT)
			if (whichApp == null) {
				whichApp = intent.getStringExtra("newRootPath")
			}

			if (whichApp == null) {
				appId = "\$defaultApp"
				applyRunningApp(ObrolioApp(appId))
			} else {
				appId = whichApp
				applyRunningApp(ObrolioApp(whichApp))
			}
		} else {
			// Outside the always-enabled mode the id is fixed. A removal broadcast goes out when
			// that package is installed or when the removeAppFromLauncher extra is set, and
			// always-enabled instances react to it in newBroadcastIntentArrived.
			appId = "com.obrolio"
			applyRunningApp(ObrolioApp("com.obrolio"))
			if (AppUtils.isAppInstalled(this, "com.obrolio") || intent.getBooleanExtra(
					"removeAppFromLauncher",
					false
				)
			) {
				val broadcastIntent = Intent()
				broadcastIntent.action = "com.obrolio.REMOVE_OBROLIO_APP_LAUNCHER"
				broadcastIntent.putExtra("removeAppFromLauncherAppIdKey", "com.obrolio")
				sendBroadcast(broadcastIntent)
				Logger.log(
					Logger.LogLevel.OTHER,
					TAG,
					"sending broadcast to uninstall app: " + "com.obrolio" + " from obrolio launcher"
				)
			}
		}

		Logger.logSession(
			TAG,
			Logger.LogDirection.SESSION,
			Logger.LogLevel.SESSION_TREE
		)

		// Storage must exist before DataSetup and the configuration import below touch app
		// folders.
		initStorage();
		DataSetup.prepare()

		// The non-null assertion holds because every branch above assigns appId.
		loadAppConfiguration(appId!!)

		//migrate legacy storage if exists
		handleLegacyMigration()
	}

	/**
	 * Initializes the storage system.
	 */
	private fun initStorage() {
		// The first creation initializes the manager; later activity instances only attach
		// themselves to the existing one.
		if (StorageManager.INSTANCE == null) {
			StorageManager.init(this)
		} else {
			StorageManager.attach(this)
		}
	}

	/**
	 * Loads the configuration set of the given app and of the default app.
	 * @param appId The app id.
	 */
	private fun loadAppConfiguration(appId: String) {
		// A waiting zip for the id is imported; otherwise only ids starting with "com.obrolio" are
		// loaded. The default app's set is always loaded last, so "$defaultApp" with no waiting
		// zip is loaded only by the final call.
		if (ConfigurationSetHandler.configurationSetIsWaiting(appId)) {
			ConfigurationSetHandler.importConfigurationSet(
				AppFolders.getConfigurationSetFolder().getFile("$appId.zip"),
				appId,
				false,
				false
			)
		} else if (appId.startsWith("com.obrolio")) {
			ConfigurationSetHandler.loadConfigurationSet(appId, false)
		}

		ConfigurationSetHandler.loadConfigurationSet("\$defaultApp", false)
	}


	/**
	 * This handles the legacy storage migration to the scoped storage.
	 * This is only needed if the app is not just installed.
	 */
	private fun handleLegacyMigration() {
		// Migration runs only when the prefixed key exists and the migrated flag is not yet true.
		// A missing key is treated as a fresh install and just records the flag.
		if (Preferences.hasKeyWithPrefix("PREF_KEY_VIRGIN_LAUNCHER")) {
			if (!Preferences.getBoolean(
					"isScopedStorageLegacyMigrated",
					false
				)
			) {
				AppFileManager.migrateLegacyStorage()
			}
		} else {
			//if app is new installed we don't need to run the migration
			Preferences.putBoolean(
				"isScopedStorageLegacyMigrated",
				true
			)
		}
	}


	/**
	 * Determines whether the activity should finish early.
	 *
	 * @return true if the activity should finish early, false otherwise.
	 */
	private fun shouldFinishEarly(): Boolean {
		val obrolioApp: ObrolioApp? = ObrolioLauncherApplication.getInstance().currentApp

		// Because && binds tighter than ||, the inner group is "LayoutActivity has a non-empty
		// pager stack" OR "LayoutActivity has its layout open". The whole condition also requires
		// ACTION_MAIN, a current app, the mode not always enabled, and the current app id
		// "com.obrolio".
		if ((intent.action == Intent.ACTION_MAIN && obrolioApp != null
					&& !AppUtils.isAlwaysEnabled() &&
					(LayoutActivity.instance != null && LayoutActivity.instance.pagerStack != null
							&& LayoutActivity.instance.pagerStack.size >= 1
							|| LayoutActivity.instance != null
							&& LayoutActivity.instance.isLayoutOpen()))
			&& obrolioApp.getAppId() == "com.obrolio"
		) { // The Launcher-App is already opened
			return true
		}

		//the requested app is already running
		if (!isTaskRoot && intent.action != null && "com.obrolio.OBROLIO_LAUNCH_ACTION" == intent.action
			&& obrolioApp != null && obrolioApp.getAppId() == getIntent().getStringExtra(Intent.EXTRA_TEXT)
		) {
			return true
		}

		return false
	}

	/**
	 * Runs the startup flow of the application.
	 * Checks the migration to an APK, initializes services and storage
	 * and starts the appropriate activity based on the current state.
	 */
	private fun runStartupFlow() {
		// The body runs on the main dispatcher, so the launchHandled check and its assignment are
		// serialized with the other main-thread callbacks even when the call comes from onResume's
		// background thread.
		mainScope.launch {
			if (launchHandled) return@launch
			launchHandled = true

			val whichApp = intent.getStringExtra(Intent.EXTRA_TEXT)
			// Module ids only show the installer message, whose button finishes the activity;
			// launchHandled stays true, so no later callback restarts the flow.
			if (whichApp != null && whichApp.endsWith("\$module")) {
				DialogUtils.createMessageDialog(
					this@StartActivity,
					Localizer.getInstance().getString("@string/\$msgBoxUpdateInstallerTitle"),
					-1,
					"",
					Localizer.getInstance().getString("@string/\$msgBoxUpdateInstallerButton"),
					DialogInterface.OnClickListener { dialog, which -> finish() }).show()
				return@launch
			}
			if (AppUtils.isAlwaysEnabled()) {
				// A true result means another activity was started for the APK path, so this one
				// closes.
				val migrating = migrateToApk(appId)
				if (migrating) {
					finish()
					return@launch
				}
			}

			StartupTasks.getInstance().prepareResources()
			StartupTasks.getInstance().loadResources()

			//default for automatic crash reports
			if (!Preferences.hasKeyWithPrefix(
					"PREF_KEY_AUTOMATIC_CRASHES"
				)
			) {
				Preferences.putBoolean(
					"PREF_KEY_AUTOMATIC_CRASHES",
					false
				)
			}

			// Installed as the process-wide default handler, so uncaught exceptions on any thread
			// reach BugReportHandler from here on.
			Thread.setDefaultUncaughtExceptionHandler(BugReportHandler())

			//storage manager check other folders
			StorageManager.init(this@StartActivity)
			StorageManager.getInstance().getFolderChecker().checkFolders()

			//start services handling
			ServiceHolder.startServices()
			val developMode = Preferences.getBoolean(
				"PREF_KEY_DEVELOP_MODE",
				false
			)
			// In develop mode without a stored tree URI, the flow stops here. launchHandled is
			// cleared so the picker result (request 56789) can run the flow again.
			if (developMode && Preferences.getString(
					"sharedFolderAccess",
					null
				) == null
			) {
				launchHandled = false
				if (sharedFolderPrompted) return@launch
				try {
					DialogUtils.createMessageDialog(
						this@StartActivity,
						Localizer.getInstance().getString("@string/\$msgBoxSelectPublicFolderSummary"),
						-1,
						Localizer.getInstance().getString("@string/\$msgBoxSelectPublicFolderTitle"),
						Localizer.getInstance().getString("@string/\$msgBoxSelectPublicFolderButton"),
						DialogInterface.OnClickListener { dialog, which ->
							val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
							intent.setFlags(
								Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
										or
										Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
										or
										Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
							)
							startActivityForResult(intent, 56789)
						}).show()
				} catch (e: Exception) {
					e.printStackTrace()
				}
				sharedFolderPrompted = true
				if (!launchHandled) return@launch
			}

			StartupChecker(this@StartActivity).check()

			var progressDialog: ProgressDialog? = null
			// The progress dialog is shown only when the prefixed key exists. Creation or show
			// failures are swallowed, leaving progressDialog null or hidden, and the later dismiss
			// calls tolerate that.
			if (Preferences.hasKeyWithPrefix("PREF_KEY_VIRGIN_LAUNCHER")) {
				val dlg = try {
					DialogUtils.showProgressDialog(
						this@StartActivity,
						Localizer.getInstance().getString("@string/\$msgBoxDatabaseInitialization"), 0,
						false, 0, 0
					)
				} catch (e: Exception) {
					e.printStackTrace()
					null
				}
				if (dlg != null) {
					progressDialog = dlg
					try {
						progressDialog.show()
					} catch (e: Exception) {
						e.printStackTrace()
					}
				}
			}
			// The worker thread only posts to the main looper, so DatabaseInitializer.initialize
			// runs on the main thread after the current message, and the dialog is dismissed once
			// it returns.
			Thread {
				val handler = Handler(Looper.getMainLooper())
				handler.post {
					DatabaseInitializer.initialize()
					progressDialog?.dismiss()
					Thread {
						val handler2 = Handler(mainLooper)
						// A second thread schedules the launch decision on the main looper 500 ms
						// after database initialization.
						handler2.postDelayed({
							// The success marker is written only when shouldMarkVirginSuccess
							// finds a key with the checked prefix.
							if(shouldMarkVirginSuccess()) {
								Preferences.putString(
									"PREF_KEY_VIRGIN_LAUNCHER",
									"virginSuccess"
								)
							}
							Preferences.putLong(
								"repTimeStamp",
								System.currentTimeMillis()
							)
							// "aa" records the started app id, with the literal "$default" when
							// appId is null.
							if (appId == null) {
								Preferences.putString(
									"aa",
									"\$default"
								)
								Logger.logMessage(TAG, "Started app: \$default")
							} else {
								Preferences.putString("aa", appId)
								Logger.logMessage(TAG, "Started app: $appId")
							}
							setupLocale()
							val layoutIntent =
								Intent(this@StartActivity, LayoutActivity::class.java).setFlags(
									Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
								)
							// Specific app ids (neither module nor default) need an installed app
							// directory. If the directory is missing, goToSignUp is tried first,
							// so a user without the prefixed key reaches sign-up instead of the
							// "not installed" error.
							if (appId != null && !appId!!.contains("\$module:") && !appId!!.contains(
									"\$defaultApp"
								)
							) {
								//check for app installed or installing
								applyRunningApp(ObrolioApp(appId))
								if (!AppFolders.getAppsFolder()
										.getAppDirectory(appId!!).exists()
								) {

									applyRunningApp(ObrolioApp(appId))
									if (goToSignUp()) return@postDelayed
									try {
										if (!this@StartActivity.isDestroyed) {
											ErrorReporter.report(
												this@StartActivity,
												"@string/\$gnObrolioLauncherAppIsNotInstalled",
												Localizer.getInstance()
													.getString("@string/\$gnObrolioLauncherAppIsNotInstalled"),
												1
											)
										}
									} catch (e: Exception) {
										e.printStackTrace()
									}
									if (progressDialog?.isShowing == true) {
										try {
											if (!this@StartActivity.isDestroyed) {
												progressDialog?.dismiss()
											}
										} catch (e: Exception) {
											e.printStackTrace()
										}
									}
									finish()
									return@postDelayed
								}
								// A newRootPath extra overrides the running app that was set just
								// above before LayoutActivity starts.
								if (getIntent().getStringExtra("newRootPath") != null) {
									applyRunningApp(
										ObrolioApp(
											getIntent().getStringExtra(
												"newRootPath"
											)
										)
									)
								}
								if (goToSignUp()) return@postDelayed
								startActivity(layoutIntent)
								if (progressDialog?.isShowing == true) {
									try {
										if (!this@StartActivity.isDestroyed) {
											progressDialog?.dismiss()
										}
									} catch (e: Exception) {
										e.printStackTrace()
									}
								}
								finish()
								return@postDelayed
							}
							// Default and module ids take the shared finishing path, which also
							// reloads the configuration set for appId.
							if (goToSignUp()) return@postDelayed
							finishLaunch(
								progressDialog,
								layoutIntent
							)

						}, 500)
					}.start()
				}
			}.start()
		}
	}

	/**
	 * No success marker is written when no preference key carries this prefix.
	 */
	private fun shouldMarkVirginSuccess() : Boolean =
		Preferences.hasKeyWithPrefix("agUfR")

	/**
	 * Loads the app's configuration, applies a newRootPath override, starts the layout, dismisses
	 * a still-showing dialog unless the activity is destroyed, and then closes this activity.
	 */
	private fun finishLaunch(
		progressDialog: ProgressDialog?,
		layoutIntent: Intent
	) {
		ConfigurationSetHandler.loadConfigurationSet(appId, false)
		if (intent.getStringExtra("newRootPath") != null) {
			applyRunningApp(ObrolioApp(intent.getStringExtra("newRootPath")))
		}
		startActivity(layoutIntent)
		if (progressDialog?.isShowing == true) {
			try {
				if (!this@StartActivity.isDestroyed) {
					progressDialog?.dismiss()
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		finish()
	}

	private fun setupLocale() {
		// An empty stored locale takes the system language. An "ar" system language stores "eg" on
		// the first pass, but only if the array has at least one entry. Otherwise the first array
		// entry equal to the system language is stored; for example, system "fr" with "fr" in the
		// array stores "fr".
		if (Preferences.getString(
				"PREF_KEY_LOCALE",
				""
			) == ""
		) {
			//no language chosen yet, take it from the system locale
			val configuration = getResources().configuration
			val available = Localizer.getInstance().getStringArray("@array/locale_values")
			var systemLocaleSet = false
			val length = available.size
			for (i in 0 until length) {
				val language = available[i]
				if (configuration.locale.language == "ar") {
					Preferences.putString(
						"PREF_KEY_LOCALE",
						"eg"
					)
					systemLocaleSet = true
					break
				} else if (configuration.locale.language == language) {
					Preferences.putString(
						"PREF_KEY_LOCALE",
						configuration.locale.language
					)
					systemLocaleSet = true
					break
				}
			}
			//if locale could not be found use default language
			if (!systemLocaleSet) {
				Preferences.putString(
					"PREF_KEY_LOCALE",
					Localizer.DEFAULT_LOCALE.code
				)
			}
			ObrolioLauncherApplication.applyLocale(
				Preferences.getString(
					"PREF_KEY_LOCALE",
					Localizer.DEFAULT_LOCALE.code
				)
			)
		} else if (Preferences.getString(
				"PREF_KEY_LOCALE",
				""
			) == "default"
		) {
			// A stored value of "default" is replaced by "de" and applied at once.
			Preferences.putString(
				"PREF_KEY_LOCALE",
				"de"
			)
			ObrolioLauncherApplication.applyLocale(
				Preferences.getString(
					"PREF_KEY_LOCALE",
					Localizer.DEFAULT_LOCALE.code
				)
			)
		}
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String?>,
		grantResults: IntArray
	) {
		// Request code 100 matches the one onResume passes to requestMissingPermissions. If any
		// permission is denied, nothing runs and the activity waits for the next onResume.
		if (requestCode == 100) {
			if (PermissionUtils.allPermissionsGranted(requestCode, permissions, grantResults)) {
				val atLaunch = Preferences.getBoolean(
					"atLaunch",
					false
				)
				if (atLaunch) return

				runStartupFlow()
				if (Preferences.hasKeyWithPrefix(
						"PREF_KEY_VIRGIN_LAUNCHER"
					)
				) {
					// Called after runStartupFlow has been scheduled, and only when the prefixed
					// key exists.
					PermissionUtils.onFirstPermissionsGranted()
				}
			}
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// 56789 is the folder-picker request issued from runStartupFlow; a cancelled picker closes
		// the activity.
		if (requestCode == 56789) {
			if (resultCode == Activity.RESULT_OK) {
				val developMode = Preferences.getBoolean(
					"PREF_KEY_DEVELOP_MODE",
					false
				)
				if (developMode) {
					Preferences.putString(
						"sharedFolderAccess",
						data?.data.toString()
					)
					// Only the read and write grant bits of the returned flags are kept, because
					// takePersistableUriPermission accepts only those modes.
					val takeFlags: Int = (data!!.flags and
							(Intent.FLAG_GRANT_READ_URI_PERMISSION or
									Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
					contentResolver.takePersistableUriPermission(data?.data!!, takeFlags)
				}
				// Request 1234 (unknown sources) is not handled here; returning from that settings
				// screen triggers onResume, which checks again.
				runStartupFlow()
			} else {
				finish()
			}
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Cancelling the shared job stops pending work in both scopes, including a loadApkAsync
		// call that is still running.
		job.cancel()

		if (AppUtils.isAlwaysEnabled()) unregisterBroadcastReceiver()
		Logger.log(
			Logger.LogLevel.ACTIVITY,
			TAG,
			"onDestroy()"
		)
	}

	override fun onResume() {
		super.onResume()

		if (AppUtils.isAlwaysEnabled()) {
			registerBroadcastReceiver()
		}
		Logger.log(
			Logger.LogLevel.ACTIVITY,
			TAG,
			"onResume()"
		)

		// The list is rebuilt on every resume. WRITE_EXTERNAL_STORAGE is added below API 30, the
		// Bluetooth permissions from API 31, and POST_NOTIFICATIONS from API 33.
		val permissions: MutableList<String?> = ArrayList()
		permissions.add(Manifest.permission.READ_PHONE_STATE)
		permissions.add(Manifest.permission.GET_ACCOUNTS)
		permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
		//android 10 need an extra permission for the legacy-storage -> scoped-storage
		if (Build.VERSION.SDK_INT < 30) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
		}
		//android 12 need an extra permission for bluetooth
		if (Build.VERSION.SDK_INT > 30) {
			permissions.add("android.permission.BLUETOOTH_SCAN")
			permissions.add("android.permission.BLUETOOTH_CONNECT")
		}

		//Android 13 need an extra permission for push messages
		if (Build.VERSION.SDK_INT > 32) {
			permissions.add("android.permission.POST_NOTIFICATIONS")
		}

		// Runtime permissions exist only above API 22; below that the request step is skipped
		// entirely.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			// Do not wait for permissions requests if not needed
			if (PermissionUtils.getMissingPermissions(permissions.toTypedArray<String?>()).isNotEmpty()) {
				// The thread waits 1.5 s, then requests the missing permissions. If
				// requestMissingPermissions returns true, it starts the flow, which runStartupFlow
				// moves onto the main dispatcher.
				val thread: Thread = object : Thread() {
					override fun run() {
						try {
							sleep(1500)
						} catch (e: InterruptedException) {
							e.printStackTrace()
						}
						if (PermissionUtils.requestMissingPermissions(
								100,
								permissions.toTypedArray<String?>()
							)
						) {
							val atLaunch = Preferences.getBoolean(
								"atLaunch",
								false
							)
							if (atLaunch) return

							runStartupFlow()
						}
					}
				}
				thread.start()
				// Returning here skips the atLaunch and unknown-sources checks for this resume;
				// they run on a later resume once the permissions are in place.
				return
			}
		}

		val atLaunch = Preferences.getBoolean(
			"atLaunch",
			false
		)
		if (atLaunch) return
		// When the prefixed key exists and package installs are not allowed, the settings screen
		// opens and startup waits for the next onResume.
		if (Preferences.hasKeyWithPrefix(
				"PREF_KEY_VIRGIN_LAUNCHER"
			)
			&& !DownloadOtaManager.canInstallPackagesLauncherOrNotAvailable(
				this
			)
		) {
			val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
			intent.setData(Uri.parse(String.format("package:%s", packageName)))
			startActivityForResult(intent, 1234)
			return
		}

		runStartupFlow()
	}

	override fun onPause() {
		super.onPause()

		unregisterBroadcastReceiver()
		Logger.log(
			Logger.LogLevel.ACTIVITY,
			TAG,
			"onPause()"
		)
	}

	/**
	 * Returns false when the prefixed key exists. Otherwise it finishes the activity, opens
	 * sign-up with appId or "$defaultApp", and returns true so callers stop their launch path.
	 */
	private fun goToSignUp(): Boolean {
		if (Preferences.hasKeyWithPrefix(
				"PREF_KEY_VIRGIN_LAUNCHER"
			)
		) {
			return false
		}

		//go to sign-up activity
		finish()
		val intent = Intent(
			this,
			SignUpActivity::class.java
		).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

		if (appId != null) {
			intent.putExtra("appId", appId)
		} else {
			intent.putExtra(
				"appId",
				"\$defaultApp"
			)
		}
		startActivity(intent)

		return true
	}

	/**
	 * Outside the always-enabled mode the argument is ignored and the current app is always
	 * "com.obrolio".
	 */
	private fun applyRunningApp(obrolioApp: ObrolioApp) {
		if (AppUtils.isAlwaysEnabled()) {
			//set the package name which is used as start app
			ObrolioLauncherApplication.getInstance().setCurrentApp(obrolioApp)
		} else {
			ObrolioLauncherApplication.getInstance().setCurrentApp(ObrolioApp("com.obrolio"))
		}
	}

	private suspend fun migrateToApk(appId: String?): Boolean {

		// Get the current running app
		val obrolioApp = ObrolioLauncherApplication.getInstance().currentApp

		// The default app and non-migratable ids return false, so the normal launch continues.
		if (obrolioApp.getAppId() == "\$defaultApp") {
			return false
		}

		// Check if the subapp is migratable
		if (!MigrationChecker.isMigratable(
				ObrolioLauncherApplication.getInstance().currentApp.getAppId()
			)
		) {
			return false
		}

		// Check if the app (the apk) is installed
		if (AppUtils.isAppInstalled(this, appId)) {
			val bundle = Bundle()
			bundle.putBoolean("removeAppFromLauncher", true)
			AppUtils.launchAppWithExtras(this, appId, bundle)
		} else {
			val apk: Apk? = loadApkAsync()
			// isGoogleRepo defaults to true. isAppStoreGoogle ends up true only when that
			// preference is true and the APK info is missing or names a store other than
			// "obrolio"; for example, with isGoogleRepo false it is false whatever the APK says.
			val isGoogle = Preferences.getBoolean(
				"isGoogleRepo",
				true
			)

			if (isGoogle && (apk == null || apk.getAppStoreToUse() != "obrolio")) {
				val migrateIntent = Intent(
					this,
					MigrateToApkActivity::class.java
				).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				migrateIntent.putExtra("isAppStoreGoogle", true)

				if (this.appId != null) {
					migrateIntent.putExtra("appId", this.appId)
				} else {
					migrateIntent.putExtra(
						"appId",
						"\$defaultApp"
					)
				}
				startActivity(migrateIntent)
			} else {
				val migrateIntent = Intent(
					this,
					MigrateToApkActivity::class.java
				).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				migrateIntent.putExtra("isAppStoreGoogle", false)

				if (this.appId != null) {
					migrateIntent.putExtra("appId", this.appId)
				} else {
					migrateIntent.putExtra(
						"appId",
						"\$defaultApp"
					)
				}
				startActivity(migrateIntent)
			}
		}
		// Every path past the two early checks starts another activity, so the result is true.
		return true
	}

	suspend fun loadApkAsync(): Apk? {
		// LoadApkTask runs on the IO dispatcher while the calling main coroutine suspends. Because
		// the context carries the activity's job, onDestroy cancels it.
		return withContext(ioScope.coroutineContext) {
			LoadApkTask().invoke()
		}
	}

	override fun newBroadcastIntentArrived(intent: Intent?) {
		// Only the removal action is handled. The configuration set, the installed-app entry and
		// the app data are deleted for the id in the extra, and only in the always-enabled mode.
		when (intent?.action) {
			"com.obrolio.REMOVE_OBROLIO_APP_LAUNCHER" -> {
				if (AppUtils.isAlwaysEnabled()) {
					Logger.log(
						Logger.LogLevel.OTHER,
						TAG,
						"Received broadcast, deleting app: " + intent?.getStringExtra(
							"removeAppFromLauncherAppIdKey"
						)
					)
					ConfigurationSetHandler.deleteConfigurationSet(intent?.getStringExtra("removeAppFromLauncherAppIdKey"))
					AppUtils.removeInstalledApp(intent?.getStringExtra("removeAppFromLauncherAppIdKey"))
					AppRemover.removeAppData(intent?.getStringExtra("removeAppFromLauncherAppIdKey"))
				}
			}
		}
	}

	private fun registerBroadcastReceiver() {
		if (broadcastGateway == null) broadcastGateway = IntentBroadcastReceiverGateway()
		// The registration check lets onCreate and onResume both call this without registering the
		// same receiver twice.
		if (!broadcastGateway!!.isReceiverRegistered) {
			broadcastGateway!!.registerReciever(this)
		}
	}

	private fun unregisterBroadcastReceiver() {
		// the receiver stays registered
	}
}
