/*
 * Answers location calls from a Flutter method channel: it reports or asks for the location
 * permission and gets one GPS position at a time. Each open call's reply sits in a field, so a
 * second call of the same kind gets location_busy until that reply is sent. The host must pass
 * permission answers to onPermissionsResult, and cancel or dispose answer whatever is still open.
 */
package com.fentario.work

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper

import androidx.core.location.LocationManagerCompat

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executor

internal class WorkLocationBridge(
    private val activity: Activity,
    private val foreground: () -> Boolean
) {
  private var permissionResult: MethodChannel.Result? = null
  private var locationResult: MethodChannel.Result? = null
  private var signal: CancellationSignal? = null
  private val main = Handler(Looper.getMainLooper())
  val permissionPending: Boolean
    get() = permissionResult != null

  /**
   * Fine access is tested first, so with both permissions granted the answer is "precise"; coarse
   * access alone gives "approximate".
   */
  fun permission(): String =
      when {
        granted(FINE) -> "precise"
        granted(COARSE) -> "approximate"
        else -> "denied"
      }

  fun requestPermission(reply: MethodChannel.Result) {
    // With fine access already granted no dialog opens; with only coarse access the dialog is
    // still shown, to ask for fine.
    if (granted(FINE)) {
      reply.success("precise")
      return
    }
    if (permissionPending || !foreground()) {
      reply.error("location_busy", BUSY, null)
      return
    }
    // Set before the request so onPermissionsResult finds it.
    permissionResult = reply
    try {
      activity.requestPermissions(arrayOf(FINE, COARSE), PERMISSION_REQUEST)
    } catch (_: Exception) {
      // Cleared again so that a failed launch does not leave every later call refused as busy.
      permissionResult = null
      reply.error("location_permission_failed", "Не удалось открыть запрос разрешения.", null)
    }
  }

  fun onPermissionsResult(requestCode: Int) {
    if (requestCode != PERMISSION_REQUEST) return
    // Other request codes, and answers with no reply waiting, are ignored; the answer is read
    // again from the current grants through permission().
    val reply = permissionResult ?: return
    permissionResult = null
    reply.success(permission())
  }

  fun current(reply: MethodChannel.Result) {
    if (locationResult != null || !foreground()) {
      reply.error("location_busy", BUSY, null)
      return
    }
    if (!granted(FINE)) {
      reply.error("location_permission_denied", "Разрешите точное местоположение.", null)
      return
    }
    val manager = activity.getSystemService(LocationManager::class.java)
    // A missing LocationManager is answered the same way as location switched off.
    if (manager == null || !LocationManagerCompat.isLocationEnabled(manager)) {
      reply.error("location_disabled", "Включите определение местоположения.", null)
      return
    }
    val cancellation = CancellationSignal()
    // Both fields are set before the request starts, so an exception thrown by the call itself
    // still finds and answers this reply through deliver.
    locationResult = reply
    signal = cancellation
    try {
      // The platform answers null when it gives up on a fix.
      LocationManagerCompat.getCurrentLocation(
          manager, LocationManager.GPS_PROVIDER, cancellation, Executor { main.post(it) }) {
            deliver(cancellation, it)
          }
    } catch (_: Exception) {
      deliver(cancellation, null)
    }
  }

  private fun deliver(cancellation: CancellationSignal, location: Location?) {
    // A fix that arrives after cancel belongs to a call that is already answered.
    if (signal !== cancellation) return
    val reply = locationResult
    signal = null
    // Both fields are cleared before the reply is sent, so the next current() call is not refused
    // as busy.
    locationResult = null
    if (location == null) {
      reply?.error("location_unavailable", "Не удалось определить местоположение.", null)
    } else {
      // Accuracy is widened from Float to Double, and time is passed on as the Location's
      // milliseconds; for example, accuracy 8f is sent as 8.0.
      reply?.success(
          mapOf(
              "latitude" to location.latitude,
              "longitude" to location.longitude,
              "accuracy" to location.accuracy.toDouble(),
              "time" to location.time))
    }
  }

  fun cancel() {
    // An open permission request stays: its dialog pauses the activity.
    val cancellation = signal ?: return
    // Clearing signal first makes deliver drop any callback the cancelled request still produces.
    signal = null
    cancellation.cancel()
    val reply = locationResult
    locationResult = null
    reply?.error("location_cancelled", CANCELLED, null)
  }

  fun dispose() {
    cancel()
    // Unlike cancel, dispose also answers an open permission request.
    val reply = permissionResult ?: return
    permissionResult = null
    reply.error("location_cancelled", CANCELLED, null)
  }

  private fun granted(permission: String): Boolean =
      activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  companion object {
    private const val FINE = Manifest.permission.ACCESS_FINE_LOCATION
    private const val COARSE = Manifest.permission.ACCESS_COARSE_LOCATION
    /**
     * The only request code onPermissionsResult accepts.
     */
    private const val PERMISSION_REQUEST = 7420
    private const val BUSY = "Запрос местоположения сейчас недоступен."
    private const val CANCELLED = "Запрос местоположения прерван."
  }
}
