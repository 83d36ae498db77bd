/*
 * Answers setup calls from the Flutter side over one method channel and runs a multi-step install
 * of a companion APK. Each call is first offered to workUpdates, then dispatched by method name.
 * Install, initial-permission and location-permission requests exclude one another, and each holds
 * its pending MethodChannel.Result until a system callback answers it. The install downloads and
 * validates on the single-thread worker, then on the UI thread waits until the activity is
 * resumed, may open the unknown-sources settings and revalidate, and finally hands the file to the
 * system installer. The lifecycle callbacks set resumed and destroyed, which gate every
 * continuation, and onDestroy fails whatever results are still pending.
 */
package com.fentario.work

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

class MainActivity : FlutterActivity() {
    /**
     * Kept so onDestroy can detach the handler from the engine's messenger.
     */
    private var channel: MethodChannel? = null
    /**
     * Non-null while an install is in progress, and it doubles as the busy flag. openInstaller or
     * failInstall answers it and then nulls it, so Dart gets at most one reply.
     */
    private var installResult: MethodChannel.Result? = null
    /**
     * Held while the dialog opened by requestInitialPermissions is showing, and answered in
     * onRequestPermissionsResult or onDestroy.
     */
    private var permissionResult: MethodChannel.Result? = null
    /**
     * The validated download waiting for the installer. failInstall deletes it, while
     * openInstaller only drops the reference.
     */
    private var pendingApk: File? = null
    /**
     * A single thread runs the downloads and validations in order. shutdownNow in onDestroy
     * interrupts it, and checkActive sees the interrupt.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Looked up on every access rather than cached. It stores the handled-permissions flag and the
     * onboarding install time.
     */
    private val setupPreferences: SharedPreferences
        get() = getSharedPreferences("android_setup", MODE_PRIVATE)
    /**
     * The lambda is evaluated at callback time, so the bridge can tell whether the activity is
     * still in the foreground and alive.
     */
    private val workLocation by lazy { WorkLocationBridge(this) { resumed && !destroyed } }
    private val workUpdates by lazy { AndroidWorkUpdateBridge(this) { resumed && !destroyed } }
    /**
     * Written by the worker and read on the main thread in onDestroy, so that an in-flight read
     * can be cut off by disconnecting.
     */
    @Volatile private var connection: HttpsURLConnection? = null

    /**
     * Read by checkActive on the worker thread, hence volatile.
     */
    @Volatile private var destroyed = false
    /**
     * Set in onPostResume and cleared in onPause. continueInstall does nothing while it is false.
     */
    private var resumed = false
    /**
     * Marks a validated file waiting for continueInstall. It is cleared as soon as continueInstall
     * consumes it, so a later resume cannot start the flow twice.
     */
    private var readyForInstall = false
    /**
     * Limits the unknown-sources settings screen to one opening per install request. It is reset
     * in installTvkNotifications.
     */
    private var sourcesAttempted = false
    /**
     * Ties the next REQUEST_UNKNOWN_SOURCES result to the current install, so stray results are
     * ignored.
     */
    private var waitingForSources = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        // The busy check for installUpdate runs before workUpdates.handle, so that call is refused
        // while any of the three requests here is pending. Other calls that workUpdates handles
        // are not gated this way.
        channel.setMethodCallHandler { call, result ->
            if (call.method == "installUpdate" && (
                    installResult != null ||
                        permissionResult != null ||
                    workLocation.permissionPending
                )
            ) {
                result.error(
                    "update_busy",
                    "Другой системный запрос уже выполняется.",
                    null
                )
                return@setMethodCallHandler
            }
            // A true return means workUpdates consumed the call and answered result itself.
            // Otherwise the call falls through to the dispatch below.
            if (workUpdates.handle(call, result)) return@setMethodCallHandler
            // Each branch must answer result exactly once: with success, error or notImplemented.
            when (call.method) {
                "isTvkInstalled" -> result.success(
                    TvkBridge(this).installed(),
                )

                "workNotificationsAllowed" ->
                    result.success(
                        NotificationManagerCompat.from(this)
                            .areNotificationsEnabled(),
                    )

                "needsInitialPermissions" -> result.success(
                    !setupPreferences.getBoolean(
                        "initial_permissions_handled",
                        false,
                    ),
                )

                "skipInitialPermissions" -> {
                    // Refused while the dialog is open, so the handled flag is not set before that
                    // dialog's own answer arrives.
                    if (permissionResult != null) result.error(
                        "busy",
                        "Запрос разрешений уже открыт.",
                        null,
                    ) else {
                        markPermissionsHandled()
                        result.success(null)
                    }
                }

                "requestInitialPermissions" ->
                    requestInitialPermissions(result)

                "ensureTvkOnboarding" -> try {
                    // Throwing here routes to the catch, so a missing package reports
                    // tvk_unavailable just like a failed lookup or launch.
                    if (!TvkBridge(this).installed()) throw IllegalStateException()
                    // firstInstallTime identifies one installation, and a fresh install gives a
                    // new value, so onboarding runs again after a reinstall.
                    val installedAt = packageManager.getPackageInfo(
                        TvkBridge.PACKAGE,
                        0,
                    ).firstInstallTime
                    val last = setupPreferences
                        .getLong("tvk_onboarded_install", -1)
                    // The default of -1 never equals a real install time, so the first call
                    // launches. Once the stored value matches, later calls return false without
                    // launching.
                    if (last == installedAt) {
                        result.success(false)
                    } else {
                        val launchIntent = packageManager
                            .getLaunchIntentForPackage(
                                TvkBridge.PACKAGE,
                            ) ?: throw IllegalStateException()
                        // The time is stored only after startActivity returns without throwing, so
                        // a failed launch leaves onboarding pending for the next call.
                        startActivity(launchIntent)
                        setupPreferences.edit()
                            .putLong("tvk_onboarded_install", installedAt)
                            .apply()
                        result.success(true)
                    }
                } catch (_: Exception) {
                    result.error(
                        "tvk_unavailable",
                        "Откройте ТВК: Уведомления и разрешите уведомления.",
                        null,
                    )
                }

                "openTvkNotificationSettings" -> try {
                    // Only a boolean true selects this app's own settings. A missing or other
                    // value selects TvkBridge.PACKAGE.
                    val work = call.argument<Any>("work") == true
                    startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(
                                Settings.EXTRA_APP_PACKAGE,
                                if (work) packageName else
                                    TvkBridge.PACKAGE,
                            ),
                    )
                    result.success(null)
                } catch (_: Exception) {
                    result.error(
                        "settings_unavailable",
                        "Откройте настройки уведомлений Android.",
                        null,
                    )
                }

                "locationPermission" ->
                    result.success(workLocation.permission())
                "requestPreciseLocation" -> {
                    // Refused while the initial-permission dialog or the install flow holds a
                    // result.
                    if (permissionResult != null || installResult != null)
                        result.error(
                            "busy",
                            "Другой системный запрос уже выполняется.",
                            null,
                        )
                    else workLocation.requestPermission(result)
                }
                "currentWorkLocation" -> workLocation.current(result)
                "cancelWorkLocation" -> {
                    // Cancelling replies at once. Any request already running inside workLocation
                    // is its own to answer.
                    workLocation.cancel()
                    result.success(null)
                }
                "installTvkNotifications", "installNtfy" -> installTvkNotifications(result)
                "configureTvk" -> TvkBridge(this).request(1, call.arguments as? Map<*, *>, result)
                "getTvkDeliveryStatus" -> TvkBridge(this).request(2, call.arguments as? Map<*, *>, result)
                else -> result.notImplemented()
            }
        }
        // Stored after the handler is set, for onDestroy to clear.
        this.channel = channel
    }

    /**
     * apply writes to disk in the background, but the new value is visible to getBoolean right
     * away.
     */
    private fun markPermissionsHandled() {
        setupPreferences.edit().putBoolean(
            "initial_permissions_handled",
            true,
        ).apply()
    }

    /**
     * Order of checks: busy, then already handled, then missing permissions. Only when something
     * is missing does the method hold result and open the system dialog.
     */
    private fun requestInitialPermissions(
        result: MethodChannel.Result,
    ) {
        if (permissionResult != null ||
            installResult != null ||
            workLocation.permissionPending
        ) {
            result.error(
                "busy",
                "Другой системный запрос уже выполняется.",
                null,
            )
            return
        }
        // Once handled, the dialog never opens again from here, whatever the user chose.
        if (setupPreferences.getBoolean(
                "initial_permissions_handled",
                false,
            )
        ) {
            result.success(null)
            return
        }
        // On API 33 and later this holds only POST_NOTIFICATIONS. Below that the list is empty, so
        // missing is empty and the call marks the flag and succeeds at once.
        val required = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val missing = required.filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            markPermissionsHandled()
            result.success(null)
            return
        }
        // Stored before the dialog is requested so the callback can find it. It is cleared again
        // if the request throws.
        permissionResult = result
        try {
            requestPermissions(
                missing.toTypedArray(),
                REQUEST_PERMISSIONS,
            )
        } catch (_: Exception) {
            permissionResult = null
            result.error(
                "permission_request_failed",
                "Не удалось открыть запрос разрешений.",
                null,
            )
        }
    }

    /**
     * Every request code reaches workLocation first, so its own permission requests finish here
     * too.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
        )
        workLocation.onPermissionsResult(requestCode)
        if (requestCode != REQUEST_PERMISSIONS) return
        // The flag is set whether or not access was granted, and Dart only gets null. It must
        // check workNotificationsAllowed to learn the outcome.
        markPermissionsHandled()
        permissionResult?.success(null)
        permissionResult = null
    }

    private fun installTvkNotifications(result: MethodChannel.Result) {
        if (installResult != null || permissionResult != null || workLocation.permissionPending) {
            result.error(
                "busy",
                "Другой системный запрос уже выполняется.",
                null
            )
            return
        }
        // Set on the UI thread before the worker starts, so a second call hits the busy check.
        installResult = result
        // Reset so that each new install request may open the settings screen once.
        sourcesAttempted = false
        worker.execute {
            var downloaded: File? = null
            try {
                val directory = File(cacheDir, "ntfy_install").apply { mkdirs() }
                // Remove stale downloads left over from earlier attempts.
                directory.listFiles()
                    ?.filter {
                        it.name.startsWith("ntfy-") &&
                            System.currentTimeMillis() - it.lastModified() >
                            CACHE_AGE_MS
                    }
                    ?.forEach { it.delete() }
                // The ntfy- prefix matches the cleanup filter above, so this file is swept on a
                // later attempt once it is old enough.
                downloaded = File.createTempFile("ntfy-", ".apk", directory)
                downloadApk(downloaded)
                validateApk(downloaded)
                // Copied to a val because the lambda below cannot smart-cast the captured var to
                // non-null.
                val file = downloaded
                runOnUiThread {
                    // If the activity was destroyed or the install already failed during the
                    // download, the file is discarded rather than kept.
                    if (destroyed || installResult == null) file.delete()
                    else {
                        pendingApk = file
                        readyForInstall = true
                        continueInstall()
                    }
                }
            } catch (error: Exception) {
                // Removes a partial or rejected file. failInstall is posted to the UI thread
                // because it reads and clears the shared install state.
                downloaded?.delete()
                runOnUiThread { failInstall(error) }
            }
        }
    }

    private fun downloadApk(file: File) {
        // checkActive fails once more than DOWNLOAD_TIMEOUT_MS (120,000 ms) have passed since
        // started.
        val started = SystemClock.elapsedRealtime()
        var current = URL(APK_URL)
        // Redirects are followed manually so every hop is checked against the allowed hosts.
        repeat(6) {
            checkActive(started)
            if (current.protocol != "https" ||
                current.host !in DOWNLOAD_HOSTS ||
                current.userInfo != null
            ) throw SetupFailure(
                "download_failed",
                "Недопустимый адрес загрузки ТВК: Уведомления."
            )
            // Published so onDestroy can disconnect it and unblock a pending connect or read.
            val opened = (current.openConnection() as HttpsURLConnection).also {
                connection = it
            }
            try {
                // Automatic redirects are off, so each Location passes the host check at the top
                // of the loop.
                opened.instanceFollowRedirects = false
                opened.connectTimeout = 15_000
                opened.readTimeout = 15_000
                opened.setRequestProperty(
                    "Accept",
                    "application/vnd.android.package-archive"
                )
                // Reading responseCode sends the request and waits for the status line.
                when (opened.responseCode) {
                    HttpsURLConnection.HTTP_OK -> {
                        // contentLengthLong is -1 when the server omits the length. The check then
                        // passes, and the written counter enforces the cap instead.
                        val length = opened.contentLengthLong
                        if (length > MAX_APK_BYTES) throw SetupFailure(
                            "download_failed",
                            "APK слишком большой."
                        )
                        var written = 0L
                        opened.inputStream.use { input ->
                            file.outputStream().use { output ->
                                val buffer = ByteArray(32_768)
                                while (true) {
                                    // Checked before every 32 KiB chunk, so a destroyed activity
                                    // or the time limit stops the download within one read.
                                    checkActive(started)
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    written += read
                                    // The cap is tested before writing, so the file never grows
                                    // past MAX_APK_BYTES (33,554,432 bytes).
                                    if (written > MAX_APK_BYTES) throw SetupFailure(
                                        "download_failed",
                                        "APK слишком большой."
                                    )
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                        checkActive(started)
                        // Needs the exact expected size and also the declared length when there is
                        // one. For example, length -1 with 9,274,918 written passes, while a
                        // declared 9,300,000 fails.
                        if (written != APK_SIZE || (length >= 0 && written != length))
                            throw SetupFailure(
                                "download_failed",
                                "Загрузка APK не завершена."
                            )
                        // Returns from downloadApk itself, since repeat is inline. The finally
                        // block still disconnects.
                        return
                    }
                    HttpsURLConnection.HTTP_MOVED_PERM,
                    HttpsURLConnection.HTTP_MOVED_TEMP,
                    HttpsURLConnection.HTTP_SEE_OTHER,
                    307,
                    308 -> {
                        val location = opened.getHeaderField("Location")
                            ?: throw SetupFailure(
                                "download_failed",
                                "Нет адреса загрузки ТВК: Уведомления."
                            )
                        // A relative Location is resolved against the current URL, and the next
                        // pass checks the result.
                        current = URL(current, location)
                    }
                    else -> throw SetupFailure(
                        "download_failed",
                        "Сервер не предоставил APK ТВК: Уведомления."
                    )
                }
            } finally {
                // Runs for every hop, including when a throw leaves the loop.
                opened.disconnect()
                connection = null
            }
        }
        // Reached when all six passes got redirects, so at most five redirects can lead to a final
        // 200.
        throw SetupFailure(
            "download_failed",
            "Слишком много перенаправлений при загрузке ТВК: Уведомления."
        )
    }

    private fun checkActive(started: Long) {
        // destroyed is set by onDestroy, and the interrupt comes from worker.shutdownNow. Either
        // one aborts with activity_destroyed.
        if (destroyed || Thread.currentThread().isInterrupted) throw SetupFailure(
            "activity_destroyed",
            "Установка прервана. Повторите её кнопкой."
        )
        if (SystemClock.elapsedRealtime() - started > DOWNLOAD_TIMEOUT_MS)
            throw SetupFailure(
                "download_failed",
                "Время загрузки ТВК: Уведомления истекло."
            )
    }

    private fun validateApk(file: File) {
        // The cheap size check comes first, so a wrong file is rejected without hashing it.
        if (file.length() != APK_SIZE) throw SetupFailure(
            "apk_validation_failed",
            "Размер APK ТВК: Уведомления не совпадает."
        )
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(32_768)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // hex gives lowercase text to compare with the constant.
        val actual = hex(digest.digest())
        if (actual != APK_SHA256) throw SetupFailure(
            "apk_validation_failed",
            "Контрольная сумма APK ТВК: Уведомления не совпадает."
        )
        // API 28 and later read signing certificates. Older releases use the deprecated signatures
        // field.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val archive = packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw SetupFailure(
                "apk_validation_failed",
                "Не удалось проверить APK ТВК: Уведомления."
            )
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null signingInfo makes signers null, which the check below rejects.
            archive.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            archive.signatures
        }
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archive.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            archive.versionCode.toLong()
        }
        // Exactly one signer is required. An APK with several signers fails even if the first one
        // matches.
        if (
            archive.packageName != TvkBridge.PACKAGE ||
            archive.versionName != APK_VERSION_NAME ||
            versionCode != APK_VERSION_CODE ||
            signers == null ||
            signers.size != 1 ||
            hex(MessageDigest.getInstance("SHA-256")
                .digest(signers[0].toByteArray())) != CERT_SHA256
        ) throw SetupFailure(
            "apk_validation_failed",
            "Пакет или подпись APK ТВК: Уведомления не совпадает."
        )
        // When applicationInfo is null, API 26 is assumed. For example, a device on API 25 then
        // fails with unsupported_android, while API 30 passes.
        if (Build.VERSION.SDK_INT < (archive.applicationInfo?.minSdkVersion ?: Build.VERSION_CODES.O))
            throw SetupFailure(
                "unsupported_android",
                "Эта версия ТВК: Уведомления требует более новую версию Android."
            )
    }

    /**
     * Called after validation, after revalidation and on every resume. It returns quietly when not
     * resumed, so a later onPostResume picks the flow up again.
     */
    private fun continueInstall() {
        if (!resumed || !readyForInstall || destroyed || installResult == null) return
        // Cleared before any step, so repeated resumes cannot re-enter the flow.
        readyForInstall = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !packageManager.canRequestPackageInstalls()
            ) {
                // Permission is still missing after the settings screen was already offered once,
                // so the install fails instead of reopening it.
                if (sourcesAttempted) {
                    failInstall(
                        SetupFailure(
                            "unknown_sources_denied",
                            "Установка из этого источника не разрешена."
                        )
                    )
                    return
                }
                sourcesAttempted = true
                waitingForSources = true
                // The answer arrives in onActivityResult, which revalidates and sets
                // readyForInstall again.
                startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")
                    ),
                    REQUEST_UNKNOWN_SOURCES
                )
                return
            }
            // Below API 26 no install-source permission is checked, and the installer opens
            // directly.
            openInstaller()
        } catch (_: Exception) {
            failInstall(
                SetupFailure(
                    "settings_unavailable",
                    "Не удалось открыть системную установку ТВК: Уведомления."
                )
            )
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // workUpdates sees every request code before the install filter below.
        workUpdates.onActivityResult(requestCode)
        if (requestCode != REQUEST_UNKNOWN_SOURCES || !waitingForSources ||
            installResult == null
        ) return
        waitingForSources = false
        // If the permission check itself throws, the install fails with settings_unavailable.
        val allowed = try {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                packageManager.canRequestPackageInstalls()
        } catch (_: Exception) {
            failInstall(SetupFailure(
                "settings_unavailable",
                "Не удалось проверить разрешение на установку."
            ))
            return
        }
        if (!allowed) {
            failInstall(
                SetupFailure(
                    "unknown_sources_denied",
                    "Установка из этого источника не разрешена."
                )
            )
            return
        }
        // pendingApk is null if failInstall already ran while the settings screen was open.
        val file = pendingApk ?: run {
            failInstall(
                SetupFailure(
                    "apk_validation_failed",
                    "Загруженный APK недоступен."
                )
            )
            return
        }
        // The file is checked again, since it sat on disk while the settings screen was open.
        worker.execute {
            try {
                validateApk(file)
                runOnUiThread {
                    if (!destroyed && installResult != null) {
                        readyForInstall = true
                        continueInstall()
                    }
                }
            } catch (error: Exception) {
                runOnUiThread { failInstall(error) }
            }
        }
    }

    private fun openInstaller() {
        try {
            val file = pendingApk ?: throw SetupFailure(
                "apk_validation_failed",
                "Загруженный APK недоступен."
            )
            // The authority must match a FileProvider registered under this name, or getUriForFile
            // throws and installer_unavailable is reported.
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.ntfy_installer",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(
                    uri,
                    "application/vnd.android.package-archive"
                )
                // The read grant is also carried in ClipData, so the receiving installer can open
                // the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                clipData = ClipData.newRawUri("ТВК: Уведомления APK", uri)
            }
            startActivity(intent)
            // Only the reference is dropped, not the file, because the installer reads it after
            // startActivity returns. A later install request's cleanup removes it once it is older
            // than CACHE_AGE_MS.
            pendingApk = null
            // Success means the installer was opened, not that the package was installed.
            installResult?.success(null)
            installResult = null
        } catch (error: Exception) {
            failInstall(
                if (error is SetupFailure) error else SetupFailure(
                    "installer_unavailable",
                    "Не удалось открыть установщик APK."
                )
            )
        }
    }

    /**
     * Flags and the file are cleared before checking installResult, so cleanup happens even when
     * no result is pending. Calling it twice answers Dart only once.
     */
    private fun failInstall(error: Exception) {
        waitingForSources = false
        readyForInstall = false
        pendingApk?.delete()
        pendingApk = null
        val pending = installResult ?: return
        installResult = null
        val typed = error as? SetupFailure
        // Exceptions other than SetupFailure, such as I/O errors, are reported as download_failed
        // with a generic message.
        pending.error(
            typed?.code ?: "download_failed",
            typed?.message
                ?: "Не удалось загрузить ТВК: Уведомления. Повторите попытку.",
            null
        )
    }

    override fun onPostResume() {
        super.onPostResume()
        resumed = true
        workUpdates.onResume()
        // Retries a flow that became ready while paused, such as a download that finished in the
        // background.
        continueInstall()
    }

    override fun onPause() {
        resumed = false
        workUpdates.onPause()
        // A pending location request is cancelled on every pause.
        workLocation.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        // Set first so worker checks and queued UI callbacks see it before the teardown below.
        destroyed = true
        workUpdates.dispose()
        workLocation.dispose()
        // Disconnecting and shutdownNow stop a running download. failInstall then answers the
        // pending install with activity_destroyed.
        connection?.disconnect()
        worker.shutdownNow()
        channel?.setMethodCallHandler(null)
        failInstall(
            SetupFailure(
                "activity_destroyed",
                "Установка прервана. Повторите её кнопкой."
            )
        )
        // An open permission dialog's result gets an error, because its callback may never come.
        permissionResult?.error(
            "activity_destroyed",
            "Запрос разрешений прерван.",
            null,
        )
        permissionResult = null
        super.onDestroy()
    }

    /**
     * Carries a channel error code alongside the user-facing message, which failInstall sends to
     * Dart.
     */
    private class SetupFailure(val code: String, message: String) :
        Exception(message)

    private companion object {
        const val CHANNEL = "com.fentario.work/android_setup"
        /**
         * Distinct from REQUEST_PERMISSIONS so each callback can tell its own result apart.
         */
        const val REQUEST_UNKNOWN_SOURCES = 7402
        const val REQUEST_PERMISSIONS = 7401
        /**
         * 120,000 ms, which is two minutes for the whole download, redirects included.
         */
        const val DOWNLOAD_TIMEOUT_MS = 120_000L
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, or one day.
         */
        const val CACHE_AGE_MS = 24L * 60L * 60L * 1000L
        /**
         * 32 × 1024 × 1024 = 33,554,432 bytes.
         */
        const val MAX_APK_BYTES = 32L * 1024L * 1024L
        const val APK_URL =
            "https://updates.vendor.example/releases/tvk-notifications/1.0.2.apk"
        /**
         * Every hop, including redirects, must use a host in this set.
         */
        val DOWNLOAD_HOSTS = setOf("updates.vendor.example")
        /**
         * Must stay below MAX_APK_BYTES, or no download could ever pass both checks.
         */
        const val APK_SIZE = 9_274_918L
        const val APK_SHA256 =
            "980d4b5a6c477876b9c80f2fc9650a7dc670f130c7c80b9ecc718f5462e5ac0e"
        const val APK_VERSION_NAME = "1.0.2"
        const val APK_VERSION_CODE = 3L
        const val CERT_SHA256 =
            "1f2dd0fff75ef8559f0e35cac50bd42010dcbe99664191e1945b5f29f941347e"

        /**
         * The mask maps signed bytes into 0..255, so -1 prints as "ff" and each byte gives exactly
         * two lowercase digits.
         */
        fun hex(bytes: ByteArray): String =
            bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
