package com.facebook.react

import android.content.Context
import com.dorsania.khmarkdown.BuildConfig
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

/** Loads React Native for the application, as React Native's Gradle plugin generates it. */
object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load()
    }
  }
}
