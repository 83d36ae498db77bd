/*
 * Checks MainActivity's location calls: the permission state, the precise-location request and its
 * answer, and getting or cancelling one GPS position through the shadow LocationManager.
 */
package com.fentario.work

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkLocationTest {
  private val activity = launch().get()
  private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

  @Test
  fun `asks for precise location and reports the answer`() {
    assertEquals("denied", activity.call("locationPermission").value)
    val reply = activity.call("requestPreciseLocation")
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
    assertEquals("location_busy", activity.call("requestPreciseLocation").code)
    // While the location permission request is open, installUpdate answers update_busy even with
    // empty metadata, so the busy check comes first.
    assertEquals("update_busy", activity.call("installUpdate", emptyMap<String, Any>()).code)
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    // An answer under another request code leaves the reply open; only the bridge's own code
    // answers it.
    activity.onRequestPermissionsResult(7401, request.requestedPermissions, intArrayOf(0, 0))
    assertFalse(reply.done)
    activity.onRequestPermissionsResult(
        request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
    // The answer is read from the grants, here both, which gives "precise".
    assertEquals("precise", reply.value)
  }

  @Test
  fun `only coarse is approximate`() {
    shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
    assertEquals("approximate", activity.call("locationPermission").value)
  }

  @Test
  fun `gives one fix, and cancel answers the pending call`() {
    assertEquals("location_permission_denied", activity.call("currentWorkLocation").code)
    // A call refused for lack of permission starts no GPS request.
    assertEquals(emptyList<Any>(), locations.getLocationRequests(LocationManager.GPS_PROVIDER))
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
    val cancelled = activity.call("currentWorkLocation")
    // A second call while one is open is busy, and cancelWorkLocation answers the open call with
    // location_cancelled.
    assertEquals("location_busy", activity.call("currentWorkLocation").code)
    assertTrue(activity.call("cancelWorkLocation").done)
    assertEquals("location_cancelled", cancelled.code)

    val reply = activity.call("currentWorkLocation")
    // The simulated GPS location answers the new call; accuracy 8f comes back as 8.0 and time as
    // the same milliseconds.
    locations.simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
          latitude = 55.75
          longitude = 37.62
          accuracy = 8f
          time = 1_700_000_000_000
        })
    settle { reply.done }
    assertEquals(
        mapOf("latitude" to 55.75, "longitude" to 37.62, "accuracy" to 8.0, "time" to 1_700_000_000_000),
        reply.value)
  }
}
