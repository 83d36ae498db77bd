package com.fentario.work

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side, for the tests and for RunApp: one call on a channel and its reply. */
class Reply : MethodChannel.Result {
  @Volatile var done = false
  var value: Any? = null
  var code: String? = null

  override fun success(result: Any?) {
    value = result
    done = true
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    code = errorCode
    done = true
  }

  override fun notImplemented() = error("notImplemented", null, null)

  override fun toString() = if (code != null) "error $code" else "success $value"
}

const val SETUP = "com.fentario.work/android_setup"
const val COMPANION = "com.fentario.notifications"
const val COMPANION_UID = 10_123

val app get() = RuntimeEnvironment.getApplication()

fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

fun MainActivity.call(method: String, arguments: Any? = null, channel: String = SETUP) =
    Reply().also { flutterEngine.dartExecutor.binaryMessenger.deliver(channel, method, arguments, it) }

/** Runs the main looper in 50 ms steps, worker threads going on, until [until] holds; false after 20 s of looper time (10 s or more in real time). */
fun settle(until: () -> Boolean): Boolean {
  repeat(400) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    if (until()) return true
    Thread.sleep(25)
  }
  return false
}

fun signing(certificate: ByteArray) =
    SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }

/** Installs the companion app on its own uid, signed by [certificate]. */
fun installCompanion(certificate: ByteArray, versionCode: Long = 3, installedAt: Long = 1) =
    shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
          packageName = COMPANION
          longVersionCode = versionCode
          firstInstallTime = installedAt
          applicationInfo = ApplicationInfo().apply {
            packageName = COMPANION
            uid = COMPANION_UID
          }
          signingInfo = signing(certificate)
        })
