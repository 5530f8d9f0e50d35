/*
 * Hosts the React Native component KhMarkdownMobile and passes each launch or new intent to
 * KhmdShareInbox before React handles it.
 */
package com.dorsania.khmarkdown

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    runCatching { KhmdShareInbox.capture(this, intent) }
    // Capture errors are swallowed by runCatching, and the action is cleared only after capture,
    // so the intent passed to super carries no action.
    intent?.action = null
    super.onCreate(savedInstanceState)
  }

  override fun onNewIntent(intent: Intent) {
    runCatching { KhmdShareInbox.capture(this, intent) }
    intent.action = null
    super.onNewIntent(intent)
    // setIntent makes later getIntent calls return this newest intent.
    setIntent(intent)
  }

  override fun getMainComponentName(): String = "KhMarkdownMobile"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
