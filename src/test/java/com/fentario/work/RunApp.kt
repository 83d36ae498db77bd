package com.fentario.work

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/**
 * The app's start for a person to try, left out of `mvn test` by its name: Android (Robolectric) launches
 * MainActivity, and this plays the Dart side. Each call in -Dcalls, separated by ';', is
 * `[channel] method [JSON arguments]`, on the android_setup channel unless a channel is named.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
  @Test
  fun run() {
    val activity = launch().get()
    var asked: ShadowActivity.PermissionsRequest? = null
    for (line in System.getProperty("calls", "").split(';').map(String::trim).filter(String::isNotEmpty)) {
      val channel = line.substringBefore(' ').takeIf { '/' in it }
      val rest = if (channel == null) line else line.substringAfter(' ').trim()
      val json = rest.substringAfter(' ', "").trim()
      val arguments = if (json.isEmpty()) null else JSONObject(json).let { o -> o.keys().asSequence().associateWith(o::get) }
      val reply = activity.call(rest.substringBefore(' '), arguments, channel ?: SETUP)
      println("$line -> " + if (settle { reply.done }) reply else "no reply came")
      generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("  opened $it") }
      shadowOf(activity).lastRequestedPermission?.takeIf { it !== asked }?.let {
        asked = it
        println("  asked for ${it.requestedPermissions.toList()}")
      }
    }
  }
}
