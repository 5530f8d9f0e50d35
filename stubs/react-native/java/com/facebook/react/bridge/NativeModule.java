/*
 * React Native stand-in (stubs/react-native): a module that JavaScript calls by its name.
 */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void invalidate();
}
