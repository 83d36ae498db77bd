/*
 * Drives MainActivity's update and companion downloads through its android_setup channel, with
 * Servers acting as the HTTPS download host. One test follows a served update from the digest
 * check through the install-access screen to the installer intent. The others show which metadata,
 * second calls, cancel, pause and download answers end a call, and with which error code.
 */
package com.fentario.work

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
  private val controller = launch()
  private val activity = controller.get()
  private val packages = shadowOf(app.packageManager)

  private fun update(sha256: String, size: Int) =
      mapOf(
          "packageName" to "com.fentario.work",
          "versionName" to "2.0",
          "latestVersionCode" to 2,
          "requiredVersionCode" to 2,
          "apkUrl" to "https://updates.example/releases/work/2.0.apk",
          "sha256" to sha256,
          "sizeBytes" to size)

  @Test
  fun `installs the served update once its digest matches and install access is allowed`() {
    val apk = Servers.signedApk().readBytes()
    val signer = signing(Servers.certificate.encoded)
    // Installed version 1 and the archive's version 2 share the signer of the served APK.
    packages.getInternalMutablePackageInfo(app.packageName).apply {
      longVersionCode = 1
      signingInfo = signer
    }
    val archive = PackageInfo().apply {
      packageName = app.packageName
      versionName = "2.0"
      longVersionCode = 2
      signingInfo = signer
      applicationInfo = ApplicationInfo().apply { minSdkVersion = 24 }
    }
    val reply = Servers.serving({ exchange ->
      File(app.cacheDir, "updater_install").listFiles()!!.forEach { packages.setPackageArchiveInfo(it.path, archive) }
      exchange.reply(200, apk)
    }) {
      // A digest that differs from the served bytes' SHA-256 ends in update_validation_failed.
      val other = activity.call("installUpdate", update("0".repeat(64), apk.size))
      settle { other.done }
      assertEquals("update_validation_failed", other.code)
      val reply = activity.call("installUpdate", update(sha256(apk), apk.size))
      // With the matching digest, the call first opens the unknown-sources settings screen under
      // request code 7410, and it stays unanswered until that screen's result arrives.
      assertTrue(settle { shadowOf(activity).peekNextStartedActivityForResult() != null })
      val access = shadowOf(activity).nextStartedActivityForResult
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, access.intent.action)
      assertEquals(7410, access.requestCode)
      assertFalse(reply.done)
      // Install access is granted before RESULT_OK comes back, so the call goes on to the
      // installer.
      packages.setCanRequestPackageInstalls(true)
      shadowOf(activity).receiveResult(access.intent, Activity.RESULT_OK, null)
      settle { reply.done }
      reply
    }
    assertEquals(null, reply.code)
    val installer = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    // Only the part before the last slash is compared, so the file name under updater_install is
    // left open.
    assertEquals("content://com.fentario.work.ntfy_installer/updater_install", installer.data.toString().substringBeforeLast('/'))
  }

  @Test
  fun `refuses bad metadata, a second call, cancel and pause`() {
    val good = update("ab".repeat(32), 4)
    // An extra key, an apkUrl for another release and a 62-character digest are each refused at
    // once, with no server running.
    for (bad in listOf(
        good + ("extra" to 1),
        good + ("apkUrl" to "https://updates.example/releases/work/2.1.apk"),
        good + ("sha256" to "ab".repeat(31)))) {
      assertEquals("update_metadata_invalid", activity.call("installUpdate", bad).code)
    }
    val cancelled = activity.call("installUpdate", good)
    // A second call while one is pending is refused; cancelUpdate, or pausing the activity,
    // answers the pending call with update_cancelled.
    assertEquals("update_busy", activity.call("installUpdate", good).code)
    assertTrue(activity.call("cancelUpdate").done)
    assertEquals("update_cancelled", cancelled.code)
    val paused = activity.call("installUpdate", good)
    controller.pause()
    assertEquals("update_cancelled", paused.code)
  }

  @Test
  fun `ends a companion download at its size, host and digest checks`() {
    val pinnedSize = ByteArray(9_274_918)
    var respond: (HttpExchange) -> Unit = { it.reply(200, ByteArray(10)) }
    Servers.serving({ respond(it) }) {
      fun install() = activity.call("installTvkNotifications").also { reply -> settle { reply.done } }.code
      // A 10-byte body ends the companion download as download_failed.
      assertEquals("download_failed", install())
      // updates.example is served here too, but is not a companion download host.
      respond = {
        if (it.requestURI.path == "/elsewhere.apk") it.reply(200, pinnedSize)
        else {
          it.responseHeaders.add("Location", "https://updates.example/elsewhere.apk")
          it.reply(302)
        }
      }
      // The 302 to /elsewhere.apk ends as download_failed, even though that path would serve the
      // full-size body.
      assertEquals("download_failed", install())
      respond = { it.reply(200, pinnedSize) }
      val first = activity.call("installNtfy")
      // While installNtfy runs, installTvkNotifications answers busy; the first call then ends at
      // apk_validation_failed.
      assertEquals("busy", activity.call("installTvkNotifications").code)
      settle { first.done }
      assertEquals("apk_validation_failed", first.code)
    }
  }
}
