/*
 * Runs after boot or an app update and, when sleep detection was left enabled, subscribes it
 * again, keeping the broadcast alive with goAsync until subscribe reports back.
 */
package com.renlevel.health.sleep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Re-subscribes sleep detection after reboots and app updates.
 */
class SleepBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action ?: return
    if (action != Intent.ACTION_BOOT_COMPLETED &&
      action != Intent.ACTION_MY_PACKAGE_REPLACED
    ) return
    if (!SleepDetection.isEnabled(context)) return
    val pending = goAsync()
    SleepDetection.subscribe(context.applicationContext) { _, _ -> pending.finish() }
  }
}
