/*
 * Receives the sleep segment updates that Play Services delivers to SleepDetection's PendingIntent
 * and stores their events.
 */
package com.renlevel.health.sleep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.SleepSegmentEvent

class SleepSegmentReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (!SleepSegmentEvent.hasEvents(intent)) return
    SleepDetection.storeEvents(context, SleepSegmentEvent.extractEvents(intent))
  }
}
