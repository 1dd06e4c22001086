/*
 * Exposes sleep detection to React Native JavaScript, with each bridge method forwarding to
 * SleepDetection and then settling the promise. Status, segment reads, dismissal and idle-span
 * recording resolve right after their synchronous call. Start, stop and clear resolve only when
 * the subscribe or unsubscribe callback fires.
 */
package com.renlevel.health.sleep

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * React Native bridge for sleep segment detection.
 */
class SleepDetectionModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript finds this module under this name, so renaming it breaks every caller.
     */
    override fun getName(): String = "RenlevelSleepDetection"

    /** { playServices, permission, enabled } */
    @ReactMethod
    fun getStatus(promise: Promise) {
        val map = Arguments.createMap()
        map.putBoolean("playServices", SleepDetection.playServicesAvailable(reactContext))
        map.putBoolean("permission", SleepDetection.hasPermission(reactContext))
        map.putBoolean("enabled", SleepDetection.isEnabled(reactContext))
        promise.resolve(map)
    }

    /** Subscribe to detection updates. Resolves true, or rejects with the failure message. */
    @ReactMethod
    fun start(promise: Promise) {
        // The promise settles inside the callback, and a null failure stage falls back to
        // "subscribe_failed" as the rejection message.
        SleepDetection.subscribe(reactContext.applicationContext) { ok, failureStage ->
            if (ok) promise.resolve(true)
            else promise.reject("SLEEP_DETECTION_FAILED", failureStage ?: "subscribe_failed")
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        SleepDetection.unsubscribe(reactContext.applicationContext) { promise.resolve(true) }
    }

    /** Detected segments, as returned by SleepDetection.readSegments. */
    @ReactMethod
    fun readSegments(promise: Promise) {
        promise.resolve(SleepDetection.readSegments(reactContext))
    }

    /** Mark the segment starting at startMs as dismissed. */
    @ReactMethod
    fun dismissSegment(startMs: Double, promise: Promise) {
        // JavaScript numbers arrive as Double, and toLong drops any fraction, so 1700.9 becomes
        // 1700 before it is passed on.
        SleepDetection.dismissSegment(reactContext, startMs.toLong())
        promise.resolve(true)
    }

    /**
     * Feed a completed screen-off span from JS.
     */
    @ReactMethod
    fun recordScreenIdleSpan(
        screenOffMs: Double,
        screenOnMs: Double,
        charging: Boolean,
        promise: Promise,
    ) {
        SleepDetection.recordScreenIdleSpan(
            reactContext, screenOffMs.toLong(), screenOnMs.toLong(), charging)
        promise.resolve(true)
    }

    @ReactMethod
    fun clear(promise: Promise) {
        SleepDetection.clearSegments(reactContext)
        // Stored segments are cleared before unsubscribing, and the promise resolves only once the
        // unsubscribe callback runs.
        SleepDetection.unsubscribe(reactContext.applicationContext) { promise.resolve(true) }
    }
}
