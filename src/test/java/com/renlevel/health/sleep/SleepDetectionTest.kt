/*
 * Drives SleepDetectionModule under Robolectric the way JavaScript calls, system broadcasts and
 * Play Services reach it, and checks the outcome through promise results and the module's shared
 * preferences. Every bridge call goes through settle, which idles the main looper before reading
 * the promise outcome, so asynchronous task listeners have run. Broadcasts likewise go through
 * broadcast, which idles the looper after sending. Tests that need Play Services run inside
 * withPlayServices, whose static mocks last only for its block.
 */
package com.renlevel.health.sleep

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtilLight
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.SleepSegmentEvent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoInteractions
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

/** Each job as the React Native app, Android and Play Services start it. */
@RunWith(RobolectricTestRunner::class)
class SleepDetectionTest {
  private lateinit var app: Application
  private lateinit var module: SleepDetectionModule
  /**
   * A fixed instant in epoch milliseconds; spans sit at offsets from it, so every start and end is
   * an exact whole number.
   */
  private val night = 1_700_000_000_000L
  private val minute = 60_000L
  private val hour = 60 * minute

  @Before
  fun setUp() {
    app = RuntimeEnvironment.getApplication()
    // SleepDetection keeps the screen-idle receiver in memory, so this drops any receiver still
    // held from an earlier test before each run.
    SleepDetection.unregisterScreenIdleFallback(app)
    module = SleepDetectionPackage().createNativeModules(ReactApplicationContext(app))
      .single() as SleepDetectionModule
  }

  /** Calls a bridge method as JavaScript would; what its promise settled with, "code: message" if rejected. */
  private fun settle(call: (Promise) -> Unit): Any? {
    val results = ArrayList<Any?>()
    call(object : Promise {
      override fun resolve(value: Any?) {
        results.add(value)
      }

      override fun reject(code: String, message: String) {
        results.add("$code: $message")
      }
    })
    // Play Services' task listeners run on the main looper.
    shadowOf(Looper.getMainLooper()).idle()
    // single() fails the test if the promise settled never or more than once.
    return results.single()
  }

  private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)

  /**
   * Tests read and write this store's keys directly to arrange state or to check what the module
   * left.
   */
  private fun prefs() = app.getSharedPreferences("samplefit_sleep_detection", Context.MODE_PRIVATE)

  private fun enabled() = (settle(module::getStatus) as WritableMap).getBoolean("enabled")

  /**
   * Times cross the bridge as doubles, like JavaScript numbers; offsets from night stay well
   * inside a double's exact integer range.
   */
  private fun record(off: Long, on: Long, charging: Boolean = false) =
    settle { module.recordScreenIdleSpan(off.toDouble(), on.toDouble(), charging, it) }

  private fun segments() = JSONArray(settle(module::readSegments) as String)

  private fun starts() = segments().let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("start") } }

  private fun broadcast(intent: Intent) {
    app.sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Screen off, then on [hours] later, with the battery in [status]. */
  private fun sleep(hours: Long, status: Int) {
    // Posted sticky so the latest battery status can still be read when the screen comes back on;
    // the tests expect FULL to count as charging and DISCHARGING not to.
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status))
    broadcast(Intent(Intent.ACTION_SCREEN_OFF))
    // Moves the stored screen-off time back instead of waiting: for hours = 9 it drops by
    // 32,400,000 ms, so the span closed at screen-on lasts 540 minutes. commit writes
    // synchronously, before the screen-on broadcast is sent.
    prefs().edit().putLong("screen_off_at", prefs().getLong("screen_off_at", 0L) - hours * hour).commit()
    broadcast(Intent(Intent.ACTION_SCREEN_ON))
  }

  /** Play Services present, its sleep segment request answered by [request]. */
  private fun withPlayServices(request: Task<Void>, block: (ActivityRecognitionClient) -> Unit) {
    val client = mock(ActivityRecognitionClient::class.java)
    // Every sleep segment request returns the given task, so each test picks success or failure;
    // removal always succeeds.
    `when`(client.requestSleepSegmentUpdates(any(), any())).thenReturn(request)
    `when`(client.removeSleepSegmentUpdates(any())).thenReturn(Tasks.forResult(null))
    // Both static mocks are closed by use when the block ends, so availability reports SUCCESS and
    // getClient returns the mock only inside it.
    mockStatic(GooglePlayServicesUtilLight::class.java).use { google ->
      google.`when`<Int> { GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(any(), anyInt()) }
        .thenReturn(ConnectionResult.SUCCESS)
      mockStatic(ActivityRecognition::class.java).use { recognition ->
        recognition.`when`<ActivityRecognitionClient> { ActivityRecognition.getClient(any(Context::class.java)) }
          .thenReturn(client)
        block(client)
      }
    }
  }

  @Test
  fun getStatusReportsPlayServicesPermissionAndEnabled() {
    // Nothing granted and no Play Services: all three flags read false.
    assertEquals("{playServices=false, permission=false, enabled=false}", settle(module::getStatus).toString())
  }

  @Test
  fun startNeedsThePermissionThenTurnsOnTheFallbackWithoutPlayServices() {
    assertEquals("SLEEP_DETECTION_FAILED: permission_denied", settle(module::start))
    assertFalse(enabled())
    grant()
    assertEquals(true, settle(module::start))
    assertTrue(enabled())
    assertTrue(prefs().getBoolean("screen_idle_fallback", false))
  }

  @Test
  fun stopDisablesDetectionAndTheScreenReceiver() {
    grant()
    settle(module::start)
    assertEquals(true, settle(module::stop))
    assertFalse(enabled())
    broadcast(Intent(Intent.ACTION_SCREEN_OFF))
    assertFalse(prefs().contains("screen_off_at"))
  }

  @Test
  fun recordsOnlySpansOfThreeToFourteenHoursInWholeMinutes() {
    // Lengths are cut to whole minutes and kept from 180 through 840: 180 min is kept, 841 min
    // less 1 ms is 840 and kept, 180 min less 1 ms is 179 and dropped, 841 min is dropped, as are
    // zero and negative spans.
    record(night, night + 180 * minute)
    record(night + 1, night + 1 + 841 * minute - 1)
    record(night + 2, night + 2 + 180 * minute - 1)
    record(night + 3, night + 3 + 841 * minute)
    record(night + 4, night + 4)
    record(night + 5, night + 5 - 300 * minute)
    assertEquals(listOf(night, night + 1), starts())
  }

  @Test
  fun spansAreKeyedBySortedByStartAndCappedAtTheNewestSixty() {
    // Sixty-one spans recorded newest first; only the sixty latest starts remain, so the span at
    // night itself is dropped and the rest come back sorted ascending.
    for (i in 60 downTo 0) record(night + i * 1_000, night + i * 1_000 + 480 * minute)
    assertEquals((1..60).map { night + it * 1_000 }, starts())
    // Same start as the newest span: it replaces that entry rather than adding a sixty-first,
    // taking the new end and charging flag.
    record(night + 60_000, night + 60_000 + 500 * minute, charging = true)
    val newest = segments().getJSONObject(59)
    assertEquals(night + 60_000 + 500 * minute, newest.getLong("end"))
    assertTrue(newest.getBoolean("charging"))
  }

  @Test
  fun dismissSegmentRemovesTheSpanAtAFractionalStart() {
    record(night, night + 480 * minute)
    record(night + 1_000, night + 1_000 + 480 * minute)
    // night + 0.9 matches the span starting at night, not the one at night + 1,000, so the
    // fraction is dropped before the lookup.
    assertEquals(true, settle { module.dismissSegment(night + 0.9, it) })
    assertEquals(listOf(night + 1_000), starts())
  }

  @Test
  fun anUnreadableStoreReadsEmpty() {
    prefs().edit().putString("segments", "not json").commit()
    assertEquals("[]", settle(module::readSegments))
  }

  @Test
  fun clearDropsSpansAndDisablesDetection() {
    grant()
    settle(module::start)
    record(night, night + 480 * minute)
    assertEquals(true, settle(module::clear))
    assertEquals("[]", settle(module::readSegments))
    assertFalse(enabled())
  }

  @Test
  fun screenIdleFallbackStoresOneSpanPerScreenOffWithTheChargingState() {
    grant()
    settle(module::start)
    broadcast(Intent(Intent.ACTION_SCREEN_ON))
    assertEquals(0, segments().length())
    sleep(9, BatteryManager.BATTERY_STATUS_FULL)
    // A process restart: the receiver held in memory is gone, the stored flags stay.
    SleepDetection.unregisterScreenIdleFallback(app)
    // The enabled flag alone, read from storage, must keep the next screen-off and screen-on pair
    // recorded.
    assertTrue(SleepDetection.isEnabled(app))
    sleep(8, BatteryManager.BATTERY_STATUS_DISCHARGING)
    val spans = segments()
    assertEquals(2, spans.length())
    val first = spans.getJSONObject(0)
    assertEquals("screen_idle", first.getString("kind"))
    // (end - start) / minute: 32,400,000 ms / 60,000 = 540 minutes for the nine-hour night.
    assertEquals(9 * 60L, (first.getLong("end") - first.getLong("start")) / minute)
    assertTrue(first.getBoolean("charging"))
    assertFalse(spans.getJSONObject(1).getBoolean("charging"))
  }

  @Test
  fun bootReceiverSubscribesAgainOnlyWhenDetectionWasEnabled() {
    grant()
    withPlayServices(Tasks.forResult(null)) { client ->
      broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
      // The first boot came before enabled was set; the time-changed broadcast sent straight to
      // SleepBootReceiver comes after it, and neither may touch the client.
      prefs().edit().putBoolean("enabled", true).commit()
      broadcast(Intent(app, SleepBootReceiver::class.java).setAction(Intent.ACTION_TIME_CHANGED))
      verifyNoInteractions(client)
      broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
      broadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
      // With enabled stored, boot completed and package replaced each subscribe once: two requests
      // in all.
      verify(client, times(2)).requestSleepSegmentUpdates(any(), any())
      // The receiver's pending broadcast result must be finished, so any asynchronous work it
      // began has closed it.
      val receiver = shadowOf(app).registeredReceivers.first { it.broadcastReceiver is SleepBootReceiver }
      val pending = shadowOf(receiver.broadcastReceiver).originalPendingResult
      assertTrue(Shadow.extract<ShadowBroadcastPendingResult>(pending).future.isDone)
    }
  }

  @Test
  fun segmentReceiverStoresPlayServicesEventsMergedWithScreenSpans() {
    // A screen span sharing its start with the third event below; that event replaces it, ending
    // at 31 h rather than 32 h.
    record(night + 24 * hour, night + 32 * hour)
    val events = listOf(
      SleepSegmentEvent(night, night + 7 * hour, SleepSegmentEvent.STATUS_SUCCESSFUL, 0, 0),
      SleepSegmentEvent(night + 48 * hour, night + 55 * hour, SleepSegmentEvent.STATUS_MISSING_DATA, 0, 0),
      SleepSegmentEvent(night + 24 * hour, night + 31 * hour, SleepSegmentEvent.STATUS_NOT_DETECTED, 0, 0),
    )
    val intent = Intent(app, SleepSegmentReceiver::class.java)
    // Serialized the way Play Services fills the intent, so SleepSegmentEvent.hasEvents and
    // extractEvents can read the list.
    SafeParcelableSerializer.serializeIterableToIntentExtra(
      events, intent, "com.google.android.location.internal.EXTRA_SLEEP_SEGMENT_RESULT")
    broadcast(intent)
    val spans = segments()
    // Events arrive out of order and are stored sorted by start (night, night + 24 h, night + 48
    // h), with statuses as lowercase names.
    assertEquals(listOf("successful", "not_detected", "missing_data"),
      (0 until spans.length()).map { spans.getJSONObject(it).getString("status") })
    assertEquals(night + 31 * hour, spans.getJSONObject(1).getLong("end"))
  }

  @Test
  fun startAndStopWithPlayServices() {
    grant()
    withPlayServices(Tasks.forResult(null)) { client ->
      prefs().edit().putBoolean("screen_idle_fallback", true).commit()
      assertEquals(true, settle(module::start))
      val intent = ArgumentCaptor.forClass(PendingIntent::class.java)
      verify(client).requestSleepSegmentUpdates(intent.capture(), any())
      assertEquals(SleepSegmentReceiver::class.java.name, shadowOf(intent.value).savedIntent.component?.className)
      assertFalse(prefs().getBoolean("screen_idle_fallback", true))
      assertTrue(enabled())
      assertEquals(true, settle(module::stop))
      // stop must remove updates with the same PendingIntent the start request used.
      verify(client).removeSleepSegmentUpdates(intent.value)
      assertFalse(enabled())
    }
  }

  @Test
  fun startFailuresFallBackWhenPlayServicesIsMissingElseReject() {
    grant()
    // A SERVICE_MISSING failure still resolves true and switches to the screen-idle fallback; any
    // other failure rejects with the exception's message.
    withPlayServices(Tasks.forException(ApiException(Status(ConnectionResult.SERVICE_MISSING)))) {
      assertEquals(true, settle(module::start))
      assertTrue(prefs().getBoolean("screen_idle_fallback", false))
    }
    withPlayServices(Tasks.forException(IllegalStateException("request refused"))) {
      assertEquals("SLEEP_DETECTION_FAILED: request refused", settle(module::start))
    }
  }
}
