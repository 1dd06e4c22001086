/*
 * The React Native app's part, run under Robolectric as the phone: takes the module from
 * SleepDetectionPackage and calls each bridge method as JavaScript would, printing how its promise
 * settled. Run it with: mvn -B test -Dtest=SleepDetectionExample
 */
package com.renlevel.health.sleep

import android.Manifest
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SleepDetectionExample {
  private fun printed(call: String) = object : Promise {
    override fun resolve(value: Any?) = println("$call resolved $value")

    override fun reject(code: String, message: String) = println("$call rejected $code: $message")
  }

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val module = SleepDetectionPackage().createNativeModules(ReactApplicationContext(app))
      .single() as SleepDetectionModule
    val night = 1_700_000_000_000.0
    module.getStatus(printed("getStatus"))
    module.start(printed("start without permission"))
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    module.start(printed("start"))
    module.recordScreenIdleSpan(night, night + 8 * 3_600_000, true, printed("recordScreenIdleSpan 8 h"))
    module.recordScreenIdleSpan(night - 86_400_000, night - 86_400_000 + 7 * 3_600_000, false,
      printed("recordScreenIdleSpan 7 h"))
    module.readSegments(printed("readSegments"))
    module.dismissSegment(night, printed("dismissSegment"))
    module.readSegments(printed("readSegments"))
    module.stop(printed("stop"))
    module.getStatus(printed("getStatus"))
    module.clear(printed("clear"))
  }
}
