/*
 * Hands the React host the app's three native modules, each built on the same application context,
 * whenever the host asks this package for its modules.
 */
package com.dorsania.khmarkdown

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers the app's native modules with the React host.
 */
class KhmdDocumentsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      KhmdDocumentsModule(reactContext),
      KhmdSyncModule(reactContext),
      KhmdSoftwareUpdateModule(reactContext),
    )
}
