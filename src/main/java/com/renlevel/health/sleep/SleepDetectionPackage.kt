/*
 * Hands SleepDetectionModule to React Native from the app's package list.
 */
package com.renlevel.health.sleep

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers a single SleepDetectionModule, built on the given React context, as this package's
 * only native module, and supplies no view managers, so React Native gets that module alone.
 */
class SleepDetectionPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(SleepDetectionModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager> =
    emptyList()
}
