/*
 * Stand-in for React Native's bridge (com.facebook.react:react-android), whose maps are native
 * code built for Android alone and can't run on the JVM: just the members this module calls.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()
}

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  fun getBoolean(key: String): Boolean = values[key] as Boolean

  override fun toString(): String = values.toString()
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String)
}

open class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext)

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
