/*
 * Binds to a configuration service in a separate companion package, sends it one Messenger request
 * and reports the outcome to a Flutter MethodChannel result. installed() is checked before
 * binding, when the service connects and again for each reply. request() builds the request
 * Bundle, posts a timeout, binds, and on connection sends the message with a reply Messenger.
 * Replies, timeout, disconnects, bind failures and exceptions all go through the local finish
 * function, which the completed flag keeps to a single effective run per request.
 */
package com.fentario.work

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import java.util.UUID

class TvkBridge(private val context: Context) {
  companion object {
    const val PACKAGE = "com.fentario.notifications"
    /**
     * installed() rejects versions below 2; the reply handler also requires a matching requestId
     * from version 3 upward.
     */
    const val MIN_VERSION_CODE = 2L
    const val CERT_SHA256 =
      "1f2dd0fff75ef8559f0e35cac50bd42010dcbe99664191e1945b5f29f941347e"
  }

  // The companion app counts as installed only if it owns its uid alone, is recent enough
  // and is signed by exactly one certificate with the expected SHA-256 digest.
  fun installed(): Boolean = try {
    // From Android P the signing-certificate flag is used; older releases fall back to the
    // signatures flag.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
    val info = context.packageManager.getPackageInfo(PACKAGE, flags)
    val uid = info.applicationInfo?.uid
    // Comparing with a one-element list rejects a uid shared with any other package.
    val ownsUidAlone = uid != null &&
      context.packageManager.getPackagesForUid(uid)?.toList() == listOf(PACKAGE)
    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      info.signingInfo?.apkContentsSigners else info.signatures
    // Each digest byte is masked to 0..255 and written as two lowercase hex digits, giving 64
    // characters to compare; more than one signer fails the check.
    ownsUidAlone && versionCode >= MIN_VERSION_CODE && signatures != null && signatures.size == 1 &&
      MessageDigest.getInstance("SHA-256")
        .digest(signatures[0].toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) } == CERT_SHA256
  } catch (_: Exception) {
    // Any lookup failure, including a package that is not present, counts as not installed.
    false
  }

  /**
   * what = 1 sends the full configuration and succeeds with null only if the reply says
   * configured; any other value sends just the endpoint and returns a status map.
   */
  fun request(what: Int, arguments: Map<*, *>?, result: MethodChannel.Result) {
    if (!installed()) {
      result.error("tvk_unavailable", "Установите ТВК: Уведомления.", null)
      return
    }
    val data = Bundle()
    // The random id lets the reply handler tell this request's answer from any other.
    val requestId = UUID.randomUUID().toString()
    data.putString("requestId", requestId)
    // A missing, non-string or empty value stops before binding; for example what = 1 without a
    // password errors immediately.
    for (key in if (what == 1) listOf("endpoint", "baseUrl", "username", "password") else listOf("endpoint")) {
      val value = arguments?.get(key) as? String
      if (value.isNullOrEmpty()) {
        result.error("tvk_configuration_invalid", "Не удалось настроить доставку.", null)
        return
      }
      data.putString(key, value)
    }

    val handler = Handler(Looper.getMainLooper())
    var completed = false
    var connected = false
    // lateinit because finish refers to both before they are assigned; both are set before the
    // bind can trigger any callback.
    lateinit var timeout: Runnable
    lateinit var connection: ServiceConnection

    fun finish(payload: Bundle?) {
      if (completed) return
      // Only debuggable builds log; an error outside the listed codes, or no reply at all, is
      // logged as no_reply.
      if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        val error = payload?.getString("error")?.takeIf {
          it in setOf("invalidsender", "invalidrequest", "confignotmatch", "storageerror", "")
        }
        Log.i(
          "TvkSetup",
          "request=$what configured=${payload?.getBoolean("configured", false)} " +
            "connected=${payload?.getBoolean("connected", false)} " +
            "notificationsAllowed=${payload?.getBoolean("notificationsAllowed", false)} " +
            "workNotificationsAllowed=${NotificationManagerCompat.from(context).areNotificationsEnabled()} " +
            "error=${error ?: "no_reply"}",
        )
      }
      // Set before unbinding so callbacks arriving afterwards return early.
      completed = true
      handler.removeCallbacks(timeout)
      if (connected) {
        try {
          context.unbindService(connection)
        } catch (_: Exception) {
        }
      }
      // Clears the sent values, including any password, once the request ends.
      data.clear()
      if (payload != null && (what != 1 || payload.getBoolean("configured", false))) {
        if (what == 1) {
          result.success(null)
        } else {
          result.success(mapOf(
            "configured" to payload.getBoolean("configured", false),
            "connected" to payload.getBoolean("connected", false),
            "notificationsAllowed" to payload.getBoolean("notificationsAllowed", false),
            "workNotificationsAllowed" to NotificationManagerCompat.from(context).areNotificationsEnabled(),
          ))
        }
      } else {
        result.error("tvk_configuration_failed", "Не удалось подтвердить доставку.", null)
      }
    }

    timeout = Runnable { finish(null) }
    connection = object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName, service: IBinder) {
        // A connection arriving after timeout or failure is ignored.
        if (completed) return
        try {
          if (!installed()) return finish(null)
          val replyHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(message: Message) = try {
              // sendingUid identifies the replying process; only message code 2 from a uid owned
              // solely by the companion package is accepted.
              val sender = context.packageManager.getPackagesForUid(message.sendingUid)
              if (message.what == 2 && sender?.toList() == listOf(PACKAGE) && installed()) {
                val reply = message.data
                // Service versions below 3 may reply without echoing the request id.
                val requiresCorrelation = try {
                  val info = context.packageManager.getPackageInfo(PACKAGE, 0)
                  val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
                  version >= 3L
                } catch (_: Exception) {
                  true
                }
                if ((!requiresCorrelation && !reply.containsKey("requestId")) ||
                  reply.getString("requestId") == requestId
                ) finish(reply) else finish(null)
              } else finish(null)
            } catch (_: Exception) {
              finish(null)
            }
          }
          Messenger(service).send(Message.obtain(null, what).apply {
            this.data = data
            replyTo = Messenger(replyHandler)
          })
        } catch (_: Exception) {
          finish(null)
        }
      }
      // Disconnect, null binding and binding death all end the request as a failure.
      override fun onServiceDisconnected(name: ComponentName) = finish(null)
      override fun onNullBinding(name: ComponentName) = finish(null)
      override fun onBindingDied(name: ComponentName) = finish(null)
    }

    // Posted before binding, so a bind that never connects still ends after 12 seconds.
    handler.postDelayed(timeout, 12_000)
    try {
      val intent = Intent("com.fentario.notifications.CONFIGURE").apply {
        component = ComponentName(PACKAGE, "com.fentario.notifications.tvk.WorkConfigurationService")
      }
      val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
      // The connection stays registered even when the bind fails, so finish unbinds it either way.
      connected = true
      if (!bound) finish(null)
    } catch (_: Exception) {
      finish(null)
    }
  }
}
