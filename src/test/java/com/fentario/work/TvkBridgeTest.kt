/*
 * Tests the companion bridge under Robolectric. ShadowTvkBridge makes the companion count as
 * installed, and binding its configuration service yields a Messenger whose handler records each
 * message and replies as the companion would. The reply bundle comes from answer and is sent under
 * replyUid, so each test can vary the requestId, the content or the sender, or send no reply at
 * all.
 */
package com.fentario.work

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBinder

/** Test-only: accepts the companion, whose pinned certificate no key made here can pass. */
@Implements(TvkBridge::class)
class ShadowTvkBridge {
  /**
   * Only installed() is replaced; the rest of TvkBridge runs as written, which the
   * instrumentedPackages setting allows for this package.
   */
  @Implementation fun installed() = true
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTvkBridge::class], instrumentedPackages = ["com.fentario.work"])
class TvkBridgeTest {
  private val activity = launch().get()
  private val service = ComponentName(COMPANION, "com.fentario.notifications.tvk.WorkConfigurationService")
  private val settings = mapOf("endpoint" to "https://push.example", "baseUrl" to "https://work.example", "username" to "u", "password" to "p")
  private var received: Message? = null
  private var replyUid = COMPANION_UID
  /**
   * By default the answer is a configured state that echoes the request's requestId.
   */
  private var answer: (Bundle) -> Bundle? = { state(it, configured = true) }

  init {
    installCompanion(byteArrayOf(1))
    val handler = object : Handler(Looper.getMainLooper()) {
      override fun handleMessage(message: Message) {
        // A copy is kept because the looper recycles the delivered Message after handleMessage
        // returns.
        received = Message.obtain(message)
        // A null answer sends nothing, which leaves the call to time out.
        val data = answer(message.data) ?: return
        // The reply looks as if it were sent from replyUid; the reset in finally restores the
        // calling uid for whatever runs next.
        ShadowBinder.setCallingUid(replyUid)
        try {
          message.replyTo.send(Message.obtain(null, 2).apply { this.data = data })
        } finally {
          ShadowBinder.reset()
        }
      }
    }
    // Every bindService to the companion's service component receives this Messenger's binder.
    shadowOf(app).setComponentNameAndServiceForBindService(service, Messenger(handler).binder)
  }

  private fun state(request: Bundle, configured: Boolean) =
      Bundle().apply {
        putString("requestId", request.getString("requestId"))
        putBoolean("configured", configured)
        putBoolean("connected", true)
        putBoolean("notificationsAllowed", false)
      }

  private fun ask(method: String, arguments: Map<String, String>) =
      activity.call(method, arguments).also { reply -> settle { reply.done } }

  private fun status() = ask("getTvkDeliveryStatus", mapOf("endpoint" to "https://push.example"))

  @Test
  fun `hands the settings to the companion's service`() {
    // An empty password or a missing baseUrl is refused before any service is bound.
    for (invalid in listOf(settings + ("password" to ""), settings - "baseUrl")) {
      assertEquals("tvk_configuration_invalid", activity.call("configureTvk", invalid).code)
      assertEquals(emptyList<Any>(), shadowOf(app).boundServiceConnections)
    }
    val configured = ask("configureTvk", settings)
    assertEquals(true, configured.done)
    assertEquals(null, configured.code)
    // Configuration goes out with what 1, carrying the four settings as strings in its data.
    assertEquals(1, received!!.what)
    assertEquals(settings, settings.mapValues { received!!.data.getString(it.key) })
    answer = { state(it, configured = false) }
    assertEquals("tvk_configuration_failed", ask("configureTvk", settings).code)
  }

  @Test
  fun `returns the delivery status`() {
    // The status adds workNotificationsAllowed, which the companion's reply does not carry, to the
    // companion's three flags.
    assertEquals(
        mapOf("configured" to true, "connected" to true, "notificationsAllowed" to false, "workNotificationsAllowed" to true),
        status().value)
    assertEquals(2, received!!.what)
  }

  @Test
  fun `a reply counts only for this request, from the companion, in time, over a bound service`() {
    // A reply with another requestId, or with none, is not accepted.
    answer = { state(it, configured = true).apply { putString("requestId", "another") } }
    assertEquals("tvk_configuration_failed", status().code)
    answer = { state(it, configured = true).apply { remove("requestId") } }
    assertEquals("tvk_configuration_failed", status().code)
    // Reinstalling the companion as version 2 on the same uid still lets its replies count.
    installCompanion(byteArrayOf(1), versionCode = 2)
    assertEquals(true, (status().value as Map<*, *>)["configured"])
    answer = { state(it, configured = true) }
    // A reply from a different uid is rejected.
    replyUid = COMPANION_UID + 1
    assertEquals("tvk_configuration_failed", status().code)
    answer = { null }
    val silent = activity.call("getTvkDeliveryStatus", mapOf("endpoint" to "https://push.example"))
    // With no reply, the call is still open after 11.9 s of looper time and has failed by 12 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11_900))
    assertFalse(silent.done)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertEquals("tvk_configuration_failed", silent.code)
    // When the service cannot be bound the call fails, and one more unbound connection is
    // recorded.
    shadowOf(app).declareComponentUnbindable(service)
    val unbound = shadowOf(app).unboundServiceConnections.size
    assertEquals("tvk_configuration_failed", status().code)
    assertEquals(unbound + 1, shadowOf(app).unboundServiceConnections.size)
  }

  @Test
  fun `opens the companion once per install`() {
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(COMPANION)
    shadowOf(app.packageManager).addResolveInfoForIntent(
        launcher,
        ResolveInfo().apply {
          activityInfo = ActivityInfo().apply {
            packageName = COMPANION
            name = "$COMPANION.MainActivity"
          }
        })
    // The launcher intent resolves to the companion, so the first call opens it and answers true;
    // a second call answers false.
    assertEquals(true, activity.call("ensureTvkOnboarding").value)
    assertEquals(COMPANION, shadowOf(activity).nextStartedActivity.component?.packageName)
    assertEquals(false, activity.call("ensureTvkOnboarding").value)
    // A new first-install time counts as a new install, so onboarding opens the companion again.
    installCompanion(byteArrayOf(1), installedAt = 2)
    assertEquals(true, activity.call("ensureTvkOnboarding").value)
  }
}
