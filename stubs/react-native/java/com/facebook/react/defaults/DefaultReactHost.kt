/*
 * React Native stand-in (stubs/react-native): the default ReactHost. It builds one
 * ReactApplicationContext, creates every package's native modules, hands them the current
 * activity, and passes activity results and new intents to the registered listeners.
 */
package com.facebook.react.defaults

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

object DefaultReactHost {
  /**
   * Each call here builds a new host, unlike React Native's DefaultReactHost, which keeps the
   * first host it builds and returns it on later calls.
   */
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    StandInReactHost(context.applicationContext, packageList)

  private class StandInReactHost(
    private val context: Context,
    private val packages: List<ReactPackage>,
  ) : ReactHost {
    private var reactContext: ReactApplicationContext? = null

    @Synchronized
    override fun start() {
      if (reactContext != null) return
      val created = ReactApplicationContext(context)
      reactContext = created
      packages.flatMap { it.createNativeModules(created) }.forEach(created::registerNativeModule)
    }

    override fun getCurrentReactContext(): ReactContext? = reactContext

    override fun onHostResume(activity: Activity) {
      start()
      reactContext?.onHostResume(activity)
    }

    override fun onHostDestroy(activity: Activity) {
      reactContext?.onHostDestroy(activity)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      reactContext?.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
      reactContext?.onNewIntent(intent)
    }
  }
}
