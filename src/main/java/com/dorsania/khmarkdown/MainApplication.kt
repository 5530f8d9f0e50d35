/*
 * Sets up the process: builds the React host lazily with the app's own package added, gives
 * WorkManager its configuration, and on creation loads React Native and starts background sync.
 */
package com.dorsania.khmarkdown

import android.app.Application
import androidx.work.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication, Configuration.Provider {
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList = PackageList(this).packages.apply {
        // Adds the app's document package to the autolinked packages.
        add(KhmdDocumentsPackage())
      },
    )
  }

  // WorkManager starts on demand from this configuration; the manifest names no startup provider.
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
    // Sync is enqueued and a periodic schedule is set on every application start, after React
    // Native is loaded.
    KhmdSyncScheduler.enqueue(this)
    KhmdSyncScheduler.schedulePeriodic(this)
  }
}
