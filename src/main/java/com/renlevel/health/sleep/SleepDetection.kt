/*
 * Turns sleep detection on or off and stores detected sleep spans as a JSON array in private
 * shared preferences. subscribe checks the activity-recognition permission, then asks Play
 * Services for sleep segment updates delivered to SleepSegmentReceiver. When Play Services is
 * missing, it turns on a screen-off/screen-on receiver whose idle spans go through
 * recordScreenIdleSpan instead. Both sources merge into one list keyed by start time, sorted, and
 * capped at the newest 60. The enabled and fallback flags persist, so isEnabled re-registers the
 * in-memory screen receiver after a process restart.
 */
package com.renlevel.health.sleep

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.SleepSegmentEvent
import com.google.android.gms.location.SleepSegmentRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Automatic sleep detection state and activity-recognition wiring.
 *
 * Primary: ActivityRecognition.requestSleepSegmentUpdates → SleepSegmentEvent
 * stored locally. Fallback (no Google Play Services / ActivityRecognition
 * unavailable): long screen-idle inference — a screen-off → screen-on span of
 * 3–14 h is treated as a sleep opportunity (with the charging state noted) and
 * stored in the same segment list.
 */
object SleepDetection {
  private const val PREFS = "samplefit_sleep_detection"
  private const val KEY_ENABLED = "enabled"
  private const val KEY_SEGMENTS = "segments"
  private const val KEY_SCREEN_OFF_AT = "screen_off_at"
  private const val KEY_FALLBACK_ACTIVE = "screen_idle_fallback"
  private const val MAX_SEGMENTS = 60
  /**
   * Idle spans are compared in whole minutes, and both bounds are inclusive, so exactly 180 or 840
   * minutes is accepted.
   */
  private const val MIN_SCREEN_IDLE_MINUTES = 180L // 3 h
  private const val MAX_SCREEN_IDLE_MINUTES = 840L // 14 h

  /**
   * Held only in memory, so it is lost when the process dies; the persisted fallback flag lets
   * isEnabled register it again.
   */
  private var screenReceiver: BroadcastReceiver? = null

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun isCharging(context: Context): Boolean {
    return try {
      // Registering a null receiver for the sticky battery intent just returns the last battery
      // broadcast without subscribing to anything.
      val battery = context.applicationContext.registerReceiver(
        null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
      )
      val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
      status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL
    } catch (_: Throwable) {
      false
    }
  }

  @Synchronized
  fun registerScreenIdleFallback(context: Context) {
    // Synchronized and guarded by this check, so repeated calls from isEnabled and subscribe
    // register at most one receiver.
    if (screenReceiver != null) return
    val appContext = context.applicationContext
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent?) {
        when (intent?.action) {
          Intent.ACTION_SCREEN_OFF -> {
            prefs(ctx).edit().putLong(KEY_SCREEN_OFF_AT, System.currentTimeMillis()).apply()
          }
          Intent.ACTION_SCREEN_ON -> {
            val offAt = prefs(ctx).getLong(KEY_SCREEN_OFF_AT, 0L)
            // Zero means no pending screen-off, such as after unsubscribe removed it, so a
            // screen-on alone records nothing.
            if (offAt > 0L) {
              // The stored time is removed before recording, so each screen-off pairs with only
              // one screen-on.
              prefs(ctx).edit().remove(KEY_SCREEN_OFF_AT).apply()
              recordScreenIdleSpan(ctx, offAt, System.currentTimeMillis(), isCharging(ctx))
            }
          }
        }
      }
    }
    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_SCREEN_OFF)
      addAction(Intent.ACTION_SCREEN_ON)
    }
    try {
      // From API 33 the exported state is passed explicitly; system screen broadcasts still reach
      // a not-exported receiver.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        appContext.registerReceiver(receiver, filter)
      }
      // Set only after registration succeeds, so a failed registration leaves the field null and a
      // later call tries again.
      screenReceiver = receiver
    } catch (_: Throwable) {
      // Keep the subscription flag; unsubscribe will no-op if never registered.
    }
  }

  @Synchronized
  fun unregisterScreenIdleFallback(context: Context) {
    val receiver = screenReceiver ?: return
    screenReceiver = null
    try {
      context.applicationContext.unregisterReceiver(receiver)
    } catch (_: Throwable) {}
  }

  /**
   * Persists both flags so a restarted process restores the screen receiver, and reports success
   * with a reason string naming the fallback.
   */
  private fun enableScreenIdleFallback(context: Context, onDone: (Boolean, String?) -> Unit) {
    prefs(context).edit()
      .putBoolean(KEY_ENABLED, true)
      .putBoolean(KEY_FALLBACK_ACTIVE, true)
      .apply()
    registerScreenIdleFallback(context)
    onDone(true, "screen_idle_fallback")
  }

  fun playServicesAvailable(context: Context): Boolean {
    return try {
      GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
        ConnectionResult.SUCCESS
    } catch (_: Throwable) {
      false
    }
  }

  fun hasPermission(context: Context): Boolean {
    // Below API 29 activity recognition is not a runtime permission, so it counts as granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
    return ContextCompat.checkSelfPermission(
      context, Manifest.permission.ACTIVITY_RECOGNITION
    ) == PackageManager.PERMISSION_GRANTED
  }

  fun isEnabled(context: Context): Boolean {
    val enabled = prefs(context).getBoolean(KEY_ENABLED, false)
    // Besides reading the flag, this restores the screen receiver when the fallback was active,
    // which is how the boot receiver brings it back.
    if (enabled && prefs(context).getBoolean(KEY_FALLBACK_ACTIVE, false)) {
      registerScreenIdleFallback(context)
    }
    return enabled
  }

  private fun pendingIntent(context: Context): PendingIntent {
    val intent = Intent(context, SleepSegmentReceiver::class.java)
    // Update-current keeps one PendingIntent whose extras are refreshed; from API 31 mutability
    // must be stated, and mutable lets the delivered broadcast carry the sleep events.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
      (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
    // Same request code and intent on every call, so unsubscribe removes the very PendingIntent
    // that subscribe registered.
    return PendingIntent.getBroadcast(context, 0, intent, flags)
  }

  fun subscribe(context: Context, onDone: (Boolean, String?) -> Unit) {
    if (!hasPermission(context)) {
      onDone(false, "permission_denied")
      return
    }
    if (!playServicesAvailable(context)) {
      enableScreenIdleFallback(context, onDone)
      return
    }
    try {
      val client = ActivityRecognition.getClient(context)
      // Results arrive through the task listeners, so onDone fires later; exceptions thrown while
      // building the request are handled synchronously below.
      client.requestSleepSegmentUpdates(pendingIntent(context), SleepSegmentRequest(SleepSegmentRequest.SEGMENT_EVENTS_ONLY))
        .addOnSuccessListener {
          prefs(context).edit()
            .putBoolean(KEY_ENABLED, true)
            .putBoolean(KEY_FALLBACK_ACTIVE, false)
            .apply()
          // A working subscription replaces the fallback, so the screen receiver is dropped and
          // its flag cleared.
          unregisterScreenIdleFallback(context)
          onDone(true, null)
        }
        .addOnFailureListener { error ->
          if (playServicesMissing(error)) {
            enableScreenIdleFallback(context, onDone)
          } else {
            onDone(false, error.message ?: "subscribe_failed")
          }
        }
    } catch (_: GooglePlayServicesNotAvailableException) {
      enableScreenIdleFallback(context, onDone)
    } catch (_: SecurityException) {
      onDone(false, "permission_denied")
    } catch (error: Throwable) {
      onDone(false, error.message ?: "subscribe_failed")
    }
  }

  private fun playServicesMissing(error: Exception): Boolean {
    val api = error as? ApiException ?: return false
    return api.statusCode == CommonStatusCodes.API_NOT_CONNECTED ||
      api.statusCode == ConnectionResult.SERVICE_MISSING ||
      api.statusCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
      api.statusCode == ConnectionResult.SERVICE_DISABLED ||
      api.statusCode == ConnectionResult.SERVICE_INVALID
  }

  fun unsubscribe(context: Context, onDone: () -> Unit) {
    // Local state is cleared first, so detection reads as disabled whatever happens to the remote
    // removal.
    unregisterScreenIdleFallback(context)
    prefs(context).edit()
      .putBoolean(KEY_ENABLED, false)
      .remove(KEY_FALLBACK_ACTIVE)
      .remove(KEY_SCREEN_OFF_AT)
      .apply()
    if (!hasPermission(context) || !playServicesAvailable(context)) {
      onDone()
      return
    }
    // Every path below ends in onDone, so the caller gets a completion even when removal throws.
    try {
      val client = ActivityRecognition.getClient(context)
      client.removeSleepSegmentUpdates(pendingIntent(context))
        .addOnCompleteListener { onDone() }
    } catch (_: GooglePlayServicesNotAvailableException) {
      onDone()
    } catch (_: SecurityException) {
      onDone()
    } catch (_: IllegalStateException) {
      onDone()
    } catch (_: Throwable) {
      onDone()
    }
  }

  @Synchronized
  fun recordScreenIdleSpan(context: Context, screenOffMillis: Long, screenOnMillis: Long, charging: Boolean) {
    // For example, off at 0 and on at 28_800_000 ms gives 480 minutes, inside 180–840, so it is
    // stored; integer division truncates, so 10_799_999 ms gives 179 and is rejected.
    val durationMinutes = (screenOnMillis - screenOffMillis) / 60_000L
    if (screenOnMillis <= screenOffMillis || durationMinutes < MIN_SCREEN_IDLE_MINUTES || durationMinutes > MAX_SCREEN_IDLE_MINUTES) {
      return
    }
    // Keyed by start time, so a span starting at the same moment as a stored one replaces it
    // instead of duplicating.
    val existing = LinkedHashMap<Long, JSONObject>()
    val array = readArray(context)
    for (i in 0 until array.length()) {
      val item = array.optJSONObject(i) ?: continue
      existing[item.optLong("start")] = item
    }
    // Screen spans are always marked successful and carry kind and charging fields that Play
    // Services segments lack.
    val segment = JSONObject()
      .put("start", screenOffMillis)
      .put("end", screenOnMillis)
      .put("status", "successful")
      .put("kind", "screen_idle")
      .put("charging", charging)
    existing[screenOffMillis] = segment
    // Sorting by start and keeping the last 60 drops the oldest entries, so 61 stored spans lose
    // the earliest one.
    val merged = existing.values.sortedBy { it.optLong("start") }.takeLast(MAX_SEGMENTS)
    prefs(context).edit().putString(KEY_SEGMENTS, JSONArray(merged).toString()).apply()
  }

  @Synchronized
  fun storeEvents(context: Context, events: List<SleepSegmentEvent>) {
    // Uses the same merge by start as recordScreenIdleSpan, so a re-delivered event with an
    // unchanged start overwrites its earlier copy.
    val existing = LinkedHashMap<Long, JSONObject>()
    val array = readArray(context)
    for (i in 0 until array.length()) {
      val item = array.optJSONObject(i) ?: continue
      existing[item.optLong("start")] = item
    }
    for (event in events) {
      val status = when (event.status) {
        SleepSegmentEvent.STATUS_SUCCESSFUL -> "successful"
        SleepSegmentEvent.STATUS_MISSING_DATA -> "missing_data"
        SleepSegmentEvent.STATUS_NOT_DETECTED -> "not_detected"
        else -> "unknown"
      }
      val segment = JSONObject()
        .put("start", event.startTimeMillis)
        .put("end", event.endTimeMillis)
        .put("status", status)
      existing[event.startTimeMillis] = segment
    }
    val merged = existing.values.sortedBy { it.optLong("start") }.takeLast(MAX_SEGMENTS)
    prefs(context).edit().putString(KEY_SEGMENTS, JSONArray(merged).toString()).apply()
  }

  /**
   * An empty or unparsable store yields an empty array string.
   */
  fun readSegments(context: Context): String {
    return readArray(context).toString()
  }

  private fun readArray(context: Context): JSONArray {
    return try {
      JSONArray(prefs(context).getString(KEY_SEGMENTS, "[]"))
    } catch (_: Exception) {
      JSONArray()
    }
  }

  @Synchronized
  fun dismissSegment(context: Context, startMillis: Long) {
    val array = readArray(context)
    val kept = ArrayList<JSONObject>(array.length())
    for (i in 0 until array.length()) {
      val item = array.optJSONObject(i) ?: continue
      if (item.optLong("start") != startMillis) {
        kept.add(item)
      }
    }
    prefs(context).edit().putString(KEY_SEGMENTS, JSONArray(kept).toString()).apply()
  }

  fun clearSegments(context: Context) {
    // Also stops the fallback receiver and clears its flag but leaves the enabled flag, so
    // isEnabled can still report true without restoring the fallback.
    unregisterScreenIdleFallback(context)
    prefs(context).edit()
      .remove(KEY_SEGMENTS)
      .remove(KEY_SCREEN_OFF_AT)
      .remove(KEY_FALLBACK_ACTIVE)
      .apply()
  }
}
