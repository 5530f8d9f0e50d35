/*
 * React Native stand-in (stubs/react-native): records that the new architecture was loaded.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var fabricEnabled: Boolean = false
    private set

  @JvmStatic
  fun load() {
    fabricEnabled = true
  }
}
