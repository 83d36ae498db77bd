/*
 * Downloads an APK update for this app or for TvkBridge.PACKAGE, checks it, and hands it to the
 * system installer, all driven by Flutter method-channel calls. install parses and checks the
 * request as a Release, keeps the pending reply, and runs download then validate on one worker
 * thread. Results come back to the main thread through posted blocks. continueInstall then either
 * asks for the unknown-sources permission or calls openInstaller. Each attempt ends with the held
 * reply answered exactly once, either by openInstaller with success or by cancel with an error
 * code. The host activity must forward onResume, onPause and onActivityResult for the permission
 * round trip and the background cancel to work.
 */
package com.fentario.work

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings

import androidx.core.content.FileProvider

import com.android.apksig.ApkVerifier

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors

import javax.net.ssl.HttpsURLConnection

/**
 * foreground is checked before an install starts, between download reads and before continuing. A
 * false value turns into a failure or a pause.
 */
internal class AndroidWorkUpdateBridge(
    private val activity: Activity,
    private val foreground: () -> Boolean
) {
  /**
   * Each install and each cancel increments this counter, so a worker or posted block holding an
   * older id knows its attempt is gone. It is volatile because the worker thread reads it.
   */
  @Volatile private var generation = 0

  /**
   * The connection is kept so that cancel, running on another thread, can disconnect a download
   * blocked in read.
   */
  @Volatile private var connection: HttpsURLConnection? = null
  private var result: MethodChannel.Result? = null
  private var pending: File? = null
  private var release: Release? = null
  /**
   * ready is true while a checked file waits for continueInstall. It is cleared before launching
   * so that a later onResume does not start the installer twice.
   */
  private var ready = false
  /**
   * waitingSources is true while the unknown-sources settings screen is open. onPause then skips
   * cancelling, and onActivityResult accepts only the expected return.
   */
  private var waitingSources = false
  private val worker = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  private val deadline = Runnable { cancel("update_timeout") }
  val busy: Boolean
    get() = result != null

  /**
   * Unknown methods return false so the caller can route them elsewhere.
   */
  fun handle(call: MethodCall, reply: MethodChannel.Result): Boolean {
    when (call.method) {
      "installUpdate" -> install(call.arguments as? Map<*, *>, reply)

      "updateInstalled" ->
          try {
            reply.success(
                mapOf(
                    "work" to installed(WORK),
                    "tvk" to installed(TvkBridge.PACKAGE)))
          } catch (_: Exception) {
            reply.error("update_metadata_failed", MESSAGE, null)
          }
      "cancelUpdate" -> {
        cancel("update_cancelled")
        reply.success(null)
      }
      else -> return false
    }
    return true
  }

  private fun info(packageName: String): PackageInfo? =
      try {
        activity.packageManager.getPackageInfo(packageName, flags())
      } catch (_: PackageManager.NameNotFoundException) {
        null
      }

  /**
   * The work package counts as trusted whenever it has exactly one signer. Any other package must
   * match FENTARIO_SIGNER. A missing package gives present false, versionCode 0 and an empty
   * versionName.
   */
  private fun installed(packageName: String): Map<String, Any> {
    val target = info(packageName)
    val signer = target?.let(::singleSigner)
    return mapOf(
        "present" to (target != null),
        "trusted" to
            (signer != null && (packageName == WORK || signer == FENTARIO_SIGNER)),
        "versionCode" to (target?.let(::code) ?: 0L),
        "versionName" to (target?.versionName ?: ""))
  }

  private fun install(arguments: Map<*, *>?, reply: MethodChannel.Result) {
    if (busy || !foreground()) {
      reply.error("update_busy", MESSAGE, null)
      return
    }
    val update =
        try {
          Release.parse(arguments)
        } catch (_: Exception) {
          reply.error("update_metadata_invalid", MESSAGE, null)
          return
        }
    // The reply is held, not answered, until openInstaller or cancel completes it.
    result = reply
    release = update
    val id = ++generation
    // This single 180 s deadline covers the download, the checks and the permission wait. When it
    // expires it cancels with update_timeout.
    main.postDelayed(deadline, 180_000)
    worker.execute {
      var file: File? = null
      try {
        val directory = File(activity.cacheDir, "updater_install").apply(File::mkdirs)
        // The cleanup keeps at most the two newest earlier files and deletes any file older than
        // one day. For example, with four files of one hour each, the ones at index 2 and 3 are
        // deleted. A 25 h file is deleted even at index 0.
        directory
            .listFiles()
            ?.filter { it.name.startsWith("update-") }
            ?.sortedByDescending(File::lastModified)
            ?.forEachIndexed { index, old ->
              if (index >= 2 || System.currentTimeMillis() - old.lastModified() > 86_400_000)
                  old.delete()
            }
        file = File.createTempFile("update-", ".apk", directory)
        download(file, update, id)
        validate(file, update)
        checkActive(id)
        val downloaded = file
        // If the attempt was cancelled while the worker ran, the file is dropped instead of kept
        // as pending.
        main.post {
          if (id != generation || result == null) {
            downloaded.delete()
          } else {
            pending = downloaded
            ready = true
            continueInstall()
          }
        }
      } catch (_: Exception) {
        file?.delete()
        main.post {
          if (id == generation) cancel("update_validation_failed")
        }
      } catch (_: LinkageError) {
        file?.delete()
        main.post {
          if (id == generation) cancel("update_verifier_unavailable")
        }
      }
    }
  }

  private fun download(file: File, target: Release, id: Int) {
    val started = SystemClock.elapsedRealtime()
    val current = URL(target.url).openConnection() as HttpsURLConnection
    connection = current
    try {
      // Redirects are not followed, so a 3xx answer fails the 200 check below and only the exact
      // URL accepted by parse is used.
      current.instanceFollowRedirects = false
      current.connectTimeout = 5_000
      current.readTimeout = 10_000
      current.setRequestProperty("Accept", "application/vnd.android.package-archive")
      checkActive(id)
      // A Content-Length of -1 (unknown) is allowed. Any other length must equal the declared
      // size.
      if (current.responseCode != 200 ||
          (current.contentLengthLong >= 0 && current.contentLengthLong != target.size))
          throw Invalid()
      var total = 0L
      current.inputStream.use { input ->
        file.outputStream().use { output ->
          val buffer = ByteArray(65_536)
          while (true) {
            checkActive(id)
            // This 120 s limit spans the whole transfer, separate from the 10 s per-read timeout.
            // It is checked only between reads.
            if (SystemClock.elapsedRealtime() - started > 120_000) throw Invalid()
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // The loop stops as soon as the body passes the declared size or MAX_BYTES, before
            // writing any more to the cache.
            if (total > target.size || total > MAX_BYTES) throw Invalid()
            output.write(buffer, 0, read)
          }
        }
      }
      if (total != target.size) throw Invalid()
    } finally {
      current.disconnect()
      // The field is cleared only if it still holds this connection, because cancel may already
      // have cleared it.
      if (connection === current) connection = null
    }
  }

  /**
   * The checks run in order: size, SHA-256, APK signature, signer identity, archive metadata, then
   * the installed version. Any mismatch throws Invalid.
   */
  private fun validate(file: File, target: Release) {
    if (file.length() != target.size || file.length() > MAX_BYTES) throw Invalid()
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(65_536)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    if (hex(digest.digest()) != target.sha) throw Invalid()
    // Verification is limited to the running SDK level, so only the signature schemes this device
    // uses are checked.
    val verified =
        ApkVerifier.Builder(file)
            .setMinCheckedPlatformVersion(Build.VERSION.SDK_INT)
            .setMaxCheckedPlatformVersion(Build.VERSION.SDK_INT)
            .build()
            .verify()
    // The checks require one signer certificate, at most one signer per scheme, no ignored v1
    // signers and at most one lineage entry. This rejects multi-signer and rotated APKs.
    if (!(verified.isVerified &&
        verified.signerCertificates.size == 1 &&
        verified.v1SchemeSigners.size <= 1 &&
        verified.v1SchemeIgnoredSigners.isEmpty() &&
        verified.v2SchemeSigners.size <= 1 &&
        verified.v3SchemeSigners.size <= 1 &&
        verified.v31SchemeSigners.size <= 1 &&
        (verified.signingCertificateLineage?.size() ?: 0) <= 1))
        throw Invalid()
    val actualSigner = hex(MessageDigest.getInstance("SHA-256").digest(verified.signerCertificates.single().encoded))
    // For the work package, the expected signer is that of the copy already installed. If it is
    // missing or does not have exactly one signer, the result is null and validation fails.
    val expectedSigner = if (target.packageName == WORK) info(WORK)?.let(::singleSigner) else FENTARIO_SIGNER
    if (expectedSigner == null || actualSigner != expectedSigner) throw Invalid()
    val apk =
        activity.packageManager.getPackageArchiveInfo(file.absolutePath, flags())
            ?: throw Invalid()
    // A missing applicationInfo makes the minSdk value Int.MAX_VALUE, which rejects the archive.
    if (apk.packageName != target.packageName ||
        apk.versionName != target.versionName ||
        code(apk) != target.code ||
        singleSigner(apk) != actualSigner ||
        (apk.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) > Build.VERSION.SDK_INT)
        throw Invalid()
    val current = info(target.packageName)
    // A lower version code than the installed one is rejected, but an equal code passes. The
    // installed copy must also carry the expected signer.
    if (current != null && (code(current) > target.code || singleSigner(current) != expectedSigner))
        throw Invalid()
  }

  /**
   * The worker calls this between steps. A stale id, an interrupt or the app leaving the
   * foreground all throw Invalid into the worker's catch.
   */
  private fun checkActive(id: Int) {
    if (id != generation || Thread.currentThread().isInterrupted || !foreground()) throw Invalid()
  }

  /**
   * On API 26 and later, without install permission the settings screen opens and the flow resumes
   * in onActivityResult. Any launch failure cancels.
   */
  private fun continueInstall() {
    if (!ready || !foreground() || result == null) return
    ready = false
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
        waitingSources = true
        activity.startActivityForResult(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
            SOURCES_REQUEST)
      } else openInstaller()
    } catch (_: Exception) {
      cancel("update_installer_unavailable")
    }
  }

  /**
   * After the settings screen returns, a denied permission cancels. Otherwise the stored file is
   * checked again on the worker before ready is set.
   */
  fun onActivityResult(requestCode: Int) {
    if (requestCode != SOURCES_REQUEST || !waitingSources || result == null) return
    waitingSources = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
      cancel("update_unknown_sources_denied")
      return
    }
    val file = pending ?: run {
      cancel("update_validation_failed")
      return
    }
    val target = release ?: run {
      cancel("update_validation_failed")
      return
    }
    // The generation is captured here so that a cancel during the second check makes the posted
    // block ignore the outcome.
    val id = generation
    worker.execute {
      try {
        validate(file, target)
        main.post {
          if (id == generation && result != null) {
            ready = true
            continueInstall()
          }
        }
      } catch (_: Exception) {
        main.post {
          if (id == generation) cancel("update_validation_failed")
        }
      } catch (_: LinkageError) {
        main.post {
          if (id == generation) cancel("update_verifier_unavailable")
        }
      }
    }
  }

  /**
   * The APK is passed as a FileProvider content URI. The read-grant flag and clipData give the
   * installer access to it.
   */
  private fun openInstaller() {
    val file = pending ?: throw Invalid()
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.ntfy_installer", file)
    val intent =
        Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(uri, "application/vnd.android.package-archive")
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          clipData = ClipData.newRawUri("Update APK", uri)
        }
    activity.startActivity(intent)
    // pending is cleared without deleting the file, so the installer can still read it. A later
    // install's cleanup removes it.
    pending = null
    val reply = result
    result = null
    release = null
    main.removeCallbacks(deadline)
    // Success here means the installer was launched, not that the package was installed.
    reply?.success(null)
  }

  /**
   * This picks up a file that became ready while foreground() was false.
   */
  fun onResume() {
    continueInstall()
  }

  fun onPause() {
    // Leaving the app cancels the update, unless the pause came from the settings screen.
    if (!waitingSources) cancel("update_cancelled")
  }

  /**
   * Incrementing the generation first makes the worker's next checkActive fail, and the disconnect
   * unblocks a pending read. Repeated calls with no held reply only reset state.
   */
  fun cancel(code: String) {
    ++generation
    connection?.disconnect()
    connection = null
    main.removeCallbacks(deadline)
    pending?.delete()
    pending = null
    release = null
    waitingSources = false
    ready = false
    val reply = result
    result = null
    reply?.error(code, MESSAGE, null)
  }

  fun dispose() {
    cancel("update_cancelled")
    // shutdownNow interrupts the worker, which checkActive then sees through isInterrupted.
    worker.shutdownNow()
  }

  private data class Release(
      val packageName: String,
      val versionName: String,
      val code: Long,
      val url: String,
      val sha: String,
      val size: Long
  ) {
    companion object {
      fun parse(value: Map<*, *>?): Release {
        // The key set must match exactly: a missing or extra key rejects the request.
        if (value == null || value.keys != setOf("packageName", "versionName", "latestVersionCode", "requiredVersionCode", "apkUrl", "sha256", "sizeBytes")) throw Invalid()
        val packageName = value["packageName"] as? String ?: throw Invalid()
        // The package name selects the track used in the required URL, and any other package is
        // rejected.
        val track = when (packageName) {
          WORK -> "work"
          TvkBridge.PACKAGE -> "tvk-notifications"
          else -> throw Invalid()
        }
        val versionName = value["versionName"] as? String ?: throw Invalid()
        // versionName must start with a letter or digit and then use only letters, digits, '.',
        // '+', '_' or '-', at most 80 characters. For example, "2.4.1+7" passes and "../x" fails.
        if (versionName.length > 80 || !Regex("[A-Za-z0-9][A-Za-z0-9.+_-]*").matches(versionName)) throw Invalid()
        val code = value.number("latestVersionCode")
        val size = value.number("sizeBytes")
        val url = value["apkUrl"] as? String ?: throw Invalid()
        val sha = value["sha256"] as? String ?: throw Invalid()
        // requiredVersionCode must equal latestVersionCode. The URL must be exactly the fixed
        // release path built from the track and versionName.
        if (code !in 1L..Int.MAX_VALUE || value.number("requiredVersionCode") != code || size !in 1L..MAX_BYTES ||
            url != "https://updates.example/releases/$track/$versionName.apk") throw Invalid()
        if (!Regex("[a-fA-F0-9]{64}").matches(sha)) throw Invalid()
        // sha is lowercased to match the lowercase output of hex.
        return Release(packageName, versionName, code, url, sha.lowercase(Locale.ROOT), size)
      }

      private fun Map<*, *>.number(key: String): Long {
        val number = this[key]
        // Only Int or Long pass, so a Double or a String is rejected.
        return if (number is Int || number is Long) number.toLong() else throw Invalid()
      }
    }
  }

  private class Invalid : Exception()

  companion object {
    /**
     * One shared user-facing message goes with every error code.
     */
    private const val MESSAGE = "Не удалось завершить обновление. Повторите попытку."
    private const val WORK = "com.fentario.work"
    private const val FENTARIO_SIGNER =
        "1f2dd0fff75ef8559f0e35cac50bd42010dcbe99664191e1945b5f29f941347e"
    private const val SOURCES_REQUEST = 7410
    /**
     * MAX_BYTES is 268,435,456 bytes, which is 256 MiB.
     */
    private const val MAX_BYTES = 268_435_456L

    private fun flags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    private fun code(info: PackageInfo): Long =
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    /**
     * This returns the lowercase SHA-256 hex of the sole signing certificate. It returns null when
     * signing info is absent, when there are several signers, or when the rotation history has
     * more than one entry.
     */
    private fun singleSigner(info: PackageInfo): String? {
      val signers =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo ?: return null
            if (signing.hasMultipleSigners() || (signing.signingCertificateHistory?.size ?: 0) > 1) return null
            signing.apkContentsSigners
          } else {
            @Suppress("DEPRECATION") info.signatures
          }
      if (signers == null || signers.size != 1) return null
      return hex(MessageDigest.getInstance("SHA-256").digest(signers.single().toByteArray()))
    }

    /**
     * Masking with 0xff keeps negative bytes from sign-extending, so byte -1 becomes 255 and
     * prints as "ff".
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
  }
}
