package com.renlevel.health.sleep

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What a promise settled with: the resolved value, or "code: message" when rejected. */
class Settled : Promise {
  val results = ArrayList<Any?>()

  override fun resolve(value: Any?) {
    results.add(value)
  }

  override fun reject(code: String, message: String) {
    results.add("$code: $message")
  }
}

/** Calls a bridge method as JavaScript would and returns what its promise settled with. */
fun settle(call: (Promise) -> Unit): Any? = Settled().also(call).results.single()

@RunWith(RobolectricTestRunner::class)
class SleepDetectionModuleTest {
  private lateinit var app: Application
  private lateinit var module: SleepDetectionModule
  private val night = 1_700_000_000_000L
  private val minute = 60_000L

  @Before
  fun setUp() {
    app = RuntimeEnvironment.getApplication()
    SleepDetection.unregisterScreenIdleFallback(app)
    module = SleepDetectionPackage().createNativeModules(ReactApplicationContext(app))
      .single() as SleepDetectionModule
  }

  private fun enabled() = (settle(module::getStatus) as WritableMap).getBoolean("enabled")

  private fun record(off: Long, on: Long, charging: Boolean = false) =
    settle { module.recordScreenIdleSpan(off.toDouble(), on.toDouble(), charging, it) }

  private fun starts(): List<Long> {
    val array = JSONArray(settle(module::readSegments) as String)
    return (0 until array.length()).map { array.getJSONObject(it).getLong("start") }
  }

  @Test
  fun getStatusReportsPlayServicesPermissionAndEnabled() {
    val status = settle(module::getStatus) as WritableMap
    assertFalse(status.getBoolean("playServices"))
    assertFalse(status.getBoolean("permission"))
    assertFalse(status.getBoolean("enabled"))
  }

  @Test
  fun startNeedsThePermissionThenTurnsOnTheFallbackWithoutPlayServices() {
    assertEquals("SLEEP_DETECTION_FAILED: permission_denied", settle(module::start))
    assertFalse(enabled())
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    assertEquals(true, settle(module::start))
    assertTrue(enabled())
    assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) })
  }

  @Test
  fun stopDisablesDetectionAndTheScreenReceiver() {
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    settle(module::start)
    assertEquals(true, settle(module::stop))
    assertFalse(enabled())
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    shadowOf(app.mainLooper).idle()
    val prefs = app.getSharedPreferences("samplefit_sleep_detection", Context.MODE_PRIVATE)
    assertFalse(prefs.contains("screen_off_at"))
  }

  @Test
  fun recordsOnlySpansOfThreeToFourteenHoursInWholeMinutes() {
    record(night, night + 180 * minute)
    record(night + 1, night + 1 + 840 * minute + minute - 1)
    record(night + 2, night + 2 + 180 * minute - 1)
    record(night + 3, night + 3 + 841 * minute)
    record(night + 4, night + 4)
    record(night + 5, night + 5 - 300 * minute)
    assertEquals(listOf(night, night + 1), starts())
  }

  @Test
  fun spansAreKeyedBySortedByStartAndCappedAtTheNewestSixty() {
    for (i in 60 downTo 0) record(night + i * 1_000, night + i * 1_000 + 480 * minute)
    assertEquals((1..60).map { night + it * 1_000 }, starts())
    record(night + 60_000, night + 60_000 + 500 * minute, charging = true)
    val newest = JSONArray(settle(module::readSegments) as String).getJSONObject(59)
    assertEquals(night + 60_000 + 500 * minute, newest.getLong("end"))
    assertTrue(newest.getBoolean("charging"))
  }

  @Test
  fun dismissSegmentRemovesTheSpanAtAFractionalStart() {
    record(night, night + 480 * minute)
    record(night + 1_000, night + 1_000 + 480 * minute)
    assertEquals(true, settle { module.dismissSegment(night + 0.9, it) })
    assertEquals(listOf(night + 1_000), starts())
  }

  @Test
  fun anUnreadableStoreReadsEmpty() {
    app.getSharedPreferences("samplefit_sleep_detection", Context.MODE_PRIVATE).edit()
      .putString("segments", "not json").commit()
    assertEquals("[]", settle(module::readSegments))
  }

  @Test
  fun clearDropsSpansAndDisablesDetection() {
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    settle(module::start)
    record(night, night + 480 * minute)
    assertEquals(true, settle(module::clear))
    assertEquals("[]", settle(module::readSegments))
    assertFalse(enabled())
  }
}
