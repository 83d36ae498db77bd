/*
 * Checks MainActivity's android_setup channel under Robolectric: companion trust, notification
 * state and its permission prompt, settings intents, onboarding and configuration without the
 * companion, installed versions, and the push lease shared between engines. Each test calls
 * methods as the Dart side would and reads the Reply.
 */
package com.fentario.work

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val activity = launch().get()

  @Test
  fun `the companion counts only when installed and signed by the pinned certificate`() {
    assertEquals(false, activity.call("isTvkInstalled").value)
    // Bytes 1, 2, 3 are not the pinned certificate, so the installed companion still reports
    // false.
    installCompanion(byteArrayOf(1, 2, 3))
    assertEquals(false, activity.call("isTvkInstalled").value)
  }

  @Test
  fun `reports whether notifications are allowed`() {
    assertEquals(true, activity.call("workNotificationsAllowed").value)
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    assertEquals(false, activity.call("workNotificationsAllowed").value)
  }

  @Test
  fun `the notification prompt is asked once and answered`() {
    assertEquals(true, activity.call("needsInitialPermissions").value)
    val reply = activity.call("requestInitialPermissions")
    // Only POST_NOTIFICATIONS is asked for; while that request is open, skipInitialPermissions
    // answers busy and the first reply stays open.
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    assertEquals("busy", activity.call("skipInitialPermissions").code)
    assertFalse(reply.done)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // The reply comes only once the permission result reaches the activity, and after the grant
    // the prompt is no longer needed.
    activity.onRequestPermissionsResult(
        request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals(true, reply.done)
    assertEquals(false, activity.call("needsInitialPermissions").value)
  }

  @Test
  fun `skipping ends the prompt without a dialog`() {
    // Skipping marks the prompt as done, so a later requestInitialPermissions opens no dialog.
    assertEquals(true, activity.call("skipInitialPermissions").done)
    assertEquals(false, activity.call("needsInitialPermissions").value)
    activity.call("requestInitialPermissions")
    assertEquals(null, shadowOf(activity).lastRequestedPermission)
  }

  @Test
  fun `opens the notification settings of this app or the companion`() {
    // The Boolean true targets this app; the string "yes" does not count as true and targets the
    // companion.
    for ((work, target) in listOf(true to app.packageName, "yes" to COMPANION)) {
      assertEquals(true, activity.call("openTvkNotificationSettings", mapOf("work" to work)).done)
      val intent = shadowOf(activity).nextStartedActivity
      assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
      assertEquals(target, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
  }

  @Test
  fun `onboarding and configuration answer tvk_unavailable without the companion`() {
    assertEquals("tvk_unavailable", activity.call("ensureTvkOnboarding").code)
    // Even complete settings are refused as tvk_unavailable while no companion is installed.
    val settings = mapOf("endpoint" to "e", "baseUrl" to "b", "username" to "u", "password" to "p")
    assertEquals("tvk_unavailable", activity.call("configureTvk", settings).code)
  }

  @Test
  fun `reports the installed versions and their trust`() {
    installCompanion(byteArrayOf(1, 2, 3), versionCode = 7)
    val installed = activity.call("updateInstalled").value as Map<*, *>
    assertEquals(true, (installed["work"] as Map<*, *>)["present"])
    // The companion signed by an unpinned certificate is present but untrusted; versionName is
    // empty because its PackageInfo sets none.
    assertEquals(
        mapOf("present" to true, "trusted" to false, "versionCode" to 7L, "versionName" to ""),
        installed["tvk"])
  }

  @Test
  fun `one engine at a time holds the push lease`() {
    val other = launch()
    val lease = "com.fentario.work/push_lease"
    // The holder may acquire again; another engine is refused, and its release does not free a
    // lease it does not hold.
    assertEquals(true, activity.call("acquire", channel = lease).value)
    assertEquals(true, activity.call("acquire", channel = lease).value)
    assertEquals(false, other.get().call("acquire", channel = lease).value)
    assertEquals(true, other.get().call("release", channel = lease).done)
    assertEquals(false, other.get().call("acquire", channel = lease).value)
    activity.call("release", channel = lease)
    assertEquals(true, other.get().call("acquire", channel = lease).value)
    // Destroying the other engine after it took the lease frees the lease for this activity.
    other.pause().stop().destroy()
    assertEquals(true, activity.call("acquire", channel = lease).value)
    activity.call("release", channel = lease)
  }

  @Test
  fun `an unknown method is not implemented`() {
    assertEquals("notImplemented", activity.call("launchRockets").code)
    // An unknown method, or a known method on an unknown channel, answers notImplemented.
    assertEquals("notImplemented", activity.call("acquire", channel = "com.fentario.work/other").code)
  }
}
