/*
 * React Native stand-in (stubs/react-native): the application side of the host. The real
 * react-android runs native code and a JavaScript bundle that cannot run on the JVM.
 */
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
